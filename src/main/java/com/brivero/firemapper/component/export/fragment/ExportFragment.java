/*
 * Shows the export options for the current map set and drives an export from them. onCreateView
 * binds the views and an ActionsListAdapter over the map set, and onResume fills the adapter with
 * three action groups. A click on an enabled action hides the list, shows an exporting status and
 * hands the action to PF_ExportService. Progress arrives as ExportStatusEvent posts, which either
 * show the running action's icon and status message or, when the event carries no action, bring
 * the list back.
 */
package com.brivero.firemapper.component.export.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.export.PF_ExportService;
import com.brivero.firemapper.component.export.events.ExportStatusEvent;
import com.brivero.firemapper.component.export.fragment.adapter.ActionsListAdapter;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.action.PF_ActionGroup;
import com.brivero.pocketfire.action.PF_EmailAction;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportPhotoAction;
import com.brivero.pocketfire.action.PF_SyncMapAction;
import com.brivero.pocketfire.action.PF_UploadAction;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_BackBar;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides a list of export actions
 */
public class ExportFragment extends FragmentBase
    {
    private ListView lvActionList;
    private TextView tvExportStatus;
    private TextView tvExportAction;
    private PF_BackBar topbar;
    private TextView tvInvestigation;
    private ImageView ivExportIcon;
    private ActionsListAdapter actionsListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View view = inflater.inflate(R.layout.export_fragment, container, false);

        final Context context = getContext();
        // Without a context or a current map set, the inflated layout is returned unbound, and the
        // view fields and adapter stay null.
        if (context == null)
            return view;
        final PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return view;

        topbar = (PF_BackBar) view.findViewById(R.id.topBar);
        lvActionList = (ListView) view.findViewById(R.id.lvActionList);
        tvExportStatus = (TextView) view.findViewById(R.id.tvExportStatus);
        ivExportIcon = (ImageView) view.findViewById(R.id.ivExportIcon);
        tvExportAction = (TextView) view.findViewById(R.id.tvExportAction);
        tvInvestigation = (TextView) view.findViewById(R.id.tvInvestigation);
        // The adapter keeps this map set so it can test each action's isEnabled and render it.
        actionsListAdapter = new ActionsListAdapter(context, mapSet);

        lvActionList.setAdapter(actionsListAdapter);
        lvActionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            Object item = actionsListAdapter.getItem(position);

            // Section headers are PF_ActionGroup items in the same list, so only PF_ExportAction
            // rows start an export.
            if (!(item instanceof PF_ExportAction))
                return;

            PF_ExportAction action = (PF_ExportAction) item;

            // Check again that the action is still enabled
            if (!action.isEnabled(context, mapSet))
                return;

            // The list is hidden and disabled before the export starts, so a second tap cannot
            // launch another action while this one is shown as running.
            tvExportStatus.setVisibility(View.VISIBLE);
            lvActionList.setVisibility(View.INVISIBLE);
            lvActionList.setEnabled(false);
            tvExportStatus.setText("Exporting...");
            tvExportAction.setText(action.getName(context, mapSet));

            PF_MapService mapService = PF_MapService.getInstance(context);
            PF_ExportService exportService = PF_ExportService.getInstance(getActivity());

            if (mapService == null || exportService == null)
                return;

            exportService.performExport(action, mapSet, ExportFragment.this);
            }
        });
        return view;
        }


    @Override
    public void onResume()
        {
        super.onResume();
        Context context = getContext();

        if (context == null)
            return;

        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();

        if (mapSet == null)
            return;

        // Both status labels take the organisation config's theme colour; onExportStatusEvent
        // later replaces the tvExportStatus colours according to each status level.
        PF_ConfigFile config = PF_OrganisationService.getInstance(context).getConfigFile();

        tvExportAction.setTextColor(config.themeColor);
        tvExportStatus.setTextColor(config.themeColor);

        final boolean investigation = mapSet.isInvestigation();

        // The investigation banner is shown only for investigation map sets and is removed from
        // the layout (GONE) otherwise.
        tvInvestigation.setVisibility(investigation ? View.VISIBLE : View.GONE);

        // The title reflects whether the map set is shared, and onExportStatusEvent resets it the
        // same way when the list is restored.
        topbar.setTitle(mapSet.isSharing() ? "Export Shared Map" : "Export Private Map");
        topbar.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {
            hideKeyboard();
            closeDialog();
            }
        });

        PF_Profile profile = PF_Profile.getInstance(context);

        // The groups are rebuilt on every resume, so action enablement and add-on availability are
        // checked again each time the fragment returns.
        PF_ActionGroup actionsSection = new PF_ActionGroup("Map Options");
        actionsSection.addAction(new PF_EmailAction(profile));
        actionsSection.addAction(new PF_SyncMapAction());
        actionsSection.addAction(new PF_UploadAction());

        // Arrays.asList wraps the add-on array, so the sort below reorders that array in place.
        List<PF_ExportAddon> exportAddons = Arrays.asList(PF_ComponentManager.getAddons(PF_ExportAddon.class));

        // Sort by priority

        Collections.sort(exportAddons, new Comparator<PF_ExportAddon>()
        {
        @Override
        public int compare(PF_ExportAddon o1, PF_ExportAddon o2)
            {
            final int p1 = o1.priority();
            final int p2 = o2.priority();
            // Sorts by ascending priority: for priorities 1 and 3, 1 - 3 = -2 places the
            // priority-1 add-on first, so lower values appear higher in the Export As File group.
            return p1 - p2;
            }
        });

        PF_ActionGroup exportSection = new PF_ActionGroup("Export As File");

        for (PF_ExportAddon exportModule : exportAddons)
            {
            // Add-ons that cannot export this map set contribute no action; if none can, the
            // adapter drops the whole empty group.
            if (!exportModule.canExportMapSet(context, mapSet))
                continue;
            exportSection.addAction(exportModule.getExportAction());
            }

        PF_ActionGroup exportPhotosSection = new PF_ActionGroup("Export Photos");
        exportPhotosSection.addAction(new PF_ExportPhotoAction());

        // The group order here is the display order: Map Options, then Export As File, then Export
        // Photos, each shown only if it holds an enabled action.
        actionsListAdapter.setActions(actionsSection, exportSection, exportPhotosSection);
        }

    /**
     * Receives ExportStatusEvent posts from the Otto bus. An event with a null action restores the
     * action list and title, and any other event shows that action's icon and status message.
     */
    @Subscribe
    public void onExportStatusEvent(ExportStatusEvent event)
        {
        Context context = getContext();
        // Events that arrive while the fragment has no context are ignored.
        if (context == null)
            return;

        if (event.getAction() == null)
            {
            lvActionList.setEnabled(true);
            tvExportStatus.setVisibility(View.INVISIBLE);
            ivExportIcon.setVisibility(View.INVISIBLE);
            tvExportAction.setVisibility(View.INVISIBLE);
            lvActionList.setVisibility(View.VISIBLE);
            PF_MapSet mapset = PF_MapService.getInstance(context).getMapSet();
            if (mapset != null)
                topbar.setTitle(mapset.isSharing() ? "Export Shared Map" : "Export Private Map");
            return;
            }

        lvActionList.setEnabled(false);
        tvExportStatus.setVisibility(View.VISIBLE);
        ivExportIcon.setVisibility(View.VISIBLE);
        lvActionList.setVisibility(View.INVISIBLE);
        ivExportIcon.setImageDrawable(event.getAction().getIcon(context));
        tvExportAction.setVisibility(View.VISIBLE);

        // The status level chooses both the text and background colours, replacing the theme
        // colour set in onResume.
        PF_Status status = event.getStatus();
        PF_StatusLevel level = status.level();

        tvExportStatus.setTextColor(level.foreColor());
        tvExportStatus.setBackgroundColor(level.backColor());
        tvExportStatus.setText(status.message());
        }
    }
