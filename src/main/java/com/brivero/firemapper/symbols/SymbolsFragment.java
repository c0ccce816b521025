/*
 * Lets the user choose which of the organisation's symbol sets are offered, through a
 * multiple-choice list. onCreateView wires an empty adapter and a click listener; onResume fills
 * the adapter from the config and ticks rows from the profile; each click then writes the ticked
 * names back through saveSymbolSets. A row's position is the same in the list, the adapter and the
 * filtered symbolSets list, which is what lets one index be used for all three.
 */
package com.brivero.firemapper.symbols;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.profile.PF_SymbolSet;
import com.brivero.pocketfire.view.PF_BackBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Symbology screen: lists the organisation's symbol sets and lets the user tick the ones the map
 * toolbar offers. The ticked names are saved to the profile on every change; the toolbar reads
 * them when the map is next laid out.
 */
public class SymbolsFragment extends FragmentBase {
    private PF_BackBar topBar;
    private ListView lvSymbolSets;
    private ArrayAdapter<String> _adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.symbols_fragment, container, false);

        final Context context = getContext();
        // Without a context nothing is wired and _adapter stays null, which makes onResume and
        // saveSymbolSets return early.
        if (context == null) return result;

        topBar = result.findViewById(R.id.topBar);
        lvSymbolSets = result.findViewById(R.id.lvSymbolSets);

        topBar.setTitle("Symbology");
        topBar.setOnClickListener(v -> closeDialog());

        _adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        lvSymbolSets.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvSymbolSets.setAdapter(_adapter);
        lvSymbolSets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already toggled the row, so the checked rows are the new choice.
                saveSymbolSets(context);
            }
        });

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared because the view can be destroyed while the fragment lives on; the null checks
        // in onResume and saveSymbolSets rely on this.
        topBar = null;
        lvSymbolSets = null;
        _adapter = null;
    }

    /**
     * The list is rebuilt on every resume so it follows the current organisation's config.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        if (context == null || _adapter == null) return;

        // Sets that failed to parse are left as null entries in the config and are skipped.
        final List<PF_SymbolSet> symbolSets = new ArrayList<>();
        for (PF_SymbolSet symbolSet : PF_OrganisationService.getInstance(context).getConfigFile().symbolSets.asArray()) {
            if (symbolSet != null) symbolSets.add(symbolSet);
        }

        // The adapter is refilled from scratch, and every position's tick is set again below, so
        // no tick is left over from an earlier list.
        _adapter.clear();
        for (PF_SymbolSet symbolSet : symbolSets) {
            _adapter.add(symbolSet.getName());
        }

        // Ticks what the toolbar shows: the profile's sets that the organisation has, or its
        // default sets when none of those match.
        final String[] profileSets = PF_Profile.getInstance(context).getSymbolSets();
        // A null profile value counts as an empty selection, which leads to the default ticks
        // below.
        final List<String> selected = profileSets != null ? Arrays.asList(profileSets) : new ArrayList<>();
        boolean anySelected = false;
        for (int i = 0; i < symbolSets.size(); i++) {
            // Names are matched exactly, so a profile name the organisation no longer has simply
            // ticks nothing.
            boolean checked = selected.contains(symbolSets.get(i).getName());
            lvSymbolSets.setItemChecked(i, checked);
            anySelected |= checked;
        }
        // For example, with sets A and B and a profile of A and X, only A is ticked; with a
        // profile of only X nothing matches and the defaults are ticked. Those default ticks are
        // not saved until the user taps a row.
        if (!anySelected) {
            for (int i = 0; i < symbolSets.size(); i++) {
                lvSymbolSets.setItemChecked(i, symbolSets.get(i).isDefault());
            }
        }
    }

    /**
     * Stores the ticked set names, in list order. With none ticked the toolbar falls back to the
     * organisation's default sets.
     */
    private void saveSymbolSets(Context context) {
        if (lvSymbolSets == null || _adapter == null) return;

        final List<String> names = new ArrayList<>();
        // Walks adapter positions, so the names are saved in config order, not the order they were
        // ticked.
        for (int i = 0; i < _adapter.getCount(); i++) {
            if (lvSymbolSets.isItemChecked(i)) {
                names.add(_adapter.getItem(i));
            }
        }

        final PF_Profile profile = PF_Profile.getInstance(context);
        profile.setSymbolSets(names.toArray(new String[0]));
        // Saved on every tap rather than when the screen closes, so leaving by any route keeps the
        // choice.
        profile.saveProfile();
    }
}
