/*
 * Inflates the revoked_fragment layout and wires its logout button to the organisation service's
 * logout, keeping no state of its own.
 */
package com.brivero.firemapper.component.license;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PF_RevokedFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.revoked_fragment, container, false);

        Button bLogout = view.findViewById(R.id.bLogout);
        bLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same logout call as the expired-code screen, reaching the service instance
                // through the fragment's context.
                PF_OrganisationService.getInstance(getContext()).logout();
            }
        });

        return view;
    }
}
