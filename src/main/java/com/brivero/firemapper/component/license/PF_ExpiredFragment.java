/*
 * Shows the expiry message for the organisation's config file and offers a logout button. The
 * message pairs a relative phrase from PF_IntervalFormat with an absolute timestamp, both taken
 * from the config file's expires Date.
 */
package com.brivero.firemapper.component.license;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PF_ExpiredFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expired_fragment, container, false);
        // The fixed pattern and Locale.US keep the bracketed timestamp in the same digits and
        // layout whatever the device language is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        Date expires = PF_OrganisationService.getInstance(getApplication()).getConfigFile().expires;
        tvMessage.setText("The access code for this account has expired " + PF_IntervalFormat.format(expires) + "\n(" + df.format(expires) + ")");

        Button bLogout = view.findViewById(R.id.bLogout);
        bLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging out is left entirely to the organisation service; this fragment keeps no
                // state of its own.
                PF_OrganisationService.getInstance(getContext()).logout();
            }
        });

        return view;
    }
}
