/*
 * Header for the shared map list, with a status area fed by map add-ons, a name field and a create
 * button. The typed name is cleaned and shown back in the field. If at least 5 characters remain,
 * it goes to the MapHeaderListener with shared set to true; shorter names get an explanatory
 * dialog.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

public class SharedHeaderView extends LinearLayout {
	private final MapHeaderListener listener;
	private final PF_MapListStatusView ssMapListStatus;
	private final EditText etMapName;
	private final Button bCreateMap;

	public SharedHeaderView(final Activity activity, MapHeaderListener listener) {
		super(activity);
		this.listener = listener;

		inflate(getContext(), R.layout.maps_shared_header, this);

		ssMapListStatus = (PF_MapListStatusView) findViewById(R.id.ssMapListStatus);
		etMapName = (EditText) findViewById(R.id.etMapName);
		bCreateMap = (Button) findViewById(R.id.bCreateMap);

		bCreateMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createSharedMap();
			}
		});

		etMapName.setImeActionLabel("Create", KeyEvent.KEYCODE_ENTER);
		etMapName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etMapName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard paths check the raw text length first, so four or fewer typed
					// characters do nothing and show no dialog. Longer raw text still goes through
					// the check on the cleaned name in createSharedMap; for example, "ab!!!"
					// passes here with 5 characters but cleans to "ab" and gets the length dialog.
					if (etMapName.getText().length() > 4) {
						createSharedMap();
					}
					return false;
				} else if (keyEvent != null) {
					if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
						if (etMapName.getText().length() > 4) {
							createSharedMap();
						}
					}
				}
				return false;
			}
		});

		updateStatus();
	}

	public void updateStatus() {
		// Rebuilds the add-on status rows; MapsFragment calls this on each list refresh and on
		// each organisation change.
		ssMapListStatus.updateStatus();
	}

	private String getMapName() {
		// Uses the same cleaning as the private header: disallowed characters are removed, then
		// the name is cut to 50 characters.
		String mapName = etMapName.getText().toString().replaceAll("[^a-zA-Z0-9-_() #]", "");
		if (mapName.length() > 50) mapName = mapName.substring(0, 50);
		return mapName;
	}

	private void createSharedMap() {
		final String mapName = getMapName();
		// Writes the cleaned name back so the user sees the name that will be used.
		etMapName.setText(mapName);
		// An empty name and a short name get different messages, and only names of 5 or more
		// characters create a map.
		if (mapName.length() == 0) {
			new AlertDialog.Builder(getContext())
					.setTitle("Unable to Create Map")
					.setMessage("Map Name is required to create shared map!")
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		} else if (mapName.length() <= 4) {
			new AlertDialog.Builder(getContext())
					.setTitle("Unable to Create Map")
					.setMessage("Shared Map Name must be at least 5 characters long!")
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		} else {
			listener.onCreateMap(mapName, true);
		}
	}
}
