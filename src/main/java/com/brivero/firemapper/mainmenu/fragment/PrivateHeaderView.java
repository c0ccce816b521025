/*
 * Header for the private map list, with a name field, a create button and a message from the
 * organisation configuration. Both the button and the keyboard's done or enter action clean the
 * typed name and pass it to the MapHeaderListener with shared set to false.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PrivateHeaderView extends LinearLayout {
	private final MapHeaderListener listener;
	private final EditText etMapName;
	private final Button bCreateMap;
	private final TextView tvMessage;

	public PrivateHeaderView(final Activity activity, MapHeaderListener listener) {
		super(activity);
		this.listener = listener;

		inflate(activity, R.layout.maps_private_header, this);

		etMapName = (EditText) findViewById(R.id.etMapName);
		bCreateMap = (Button) findViewById(R.id.bCreateMap);
		tvMessage = (TextView) findViewById(R.id.tvMessage);

		bCreateMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createPrivateMap();
			}
		});

		// The keyboard shows Create as its action label and offers the done action handled below.
		etMapName.setImeActionLabel("Create", KeyEvent.KEYCODE_ENTER);
		etMapName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etMapName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Returning false lets the keyboard carry out its default done handling. A
				// hardware enter key-down also creates a map, and an empty name is not rejected
				// here.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					createPrivateMap();
					return false;
				} else if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
					createPrivateMap();
				}
				return false;
			}
		});

		updateStatus(activity);
	}

	public void updateStatus(Context activity) {
		// Look up the latest organisation configuration.
		PF_OrganisationService service = PF_OrganisationService.getInstance(activity);
		PF_ConfigFile configFile = service.getConfigFile();

		// The message comes from configFile.message; MapsFragment's OnOrganisationChange calls
		// this again after a change.
		tvMessage.setText(configFile.message);
	}

	private String getMapName() {
		// Removes every character outside the bracketed set, then cuts the name to 50 characters.
		// For example, "Fire #2!" becomes "Fire #2".
		String mapName = etMapName.getText().toString().replaceAll("[^a-zA-Z0-9-_() #]", "");
		if (mapName.length() > 50) mapName = mapName.substring(0, 50);
		return mapName;
	}

	public void createPrivateMap() {
		final String mapName = getMapName();
		listener.onCreateMap(mapName, false);
	}
}
