/*
 * Flattens action groups into one list for a ListView, where each group with at least one enabled
 * action appears as a header item followed by its enabled actions. setActions rebuilds that list
 * under a lock on items, and the ListView callbacks read it back. They use each item's class to
 * choose between ActionItemView rows and ActionSectionView headers, and to make only the actions
 * clickable.
 */
package com.brivero.firemapper.component.export.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.export.fragment.view.ActionItemView;
import com.brivero.firemapper.component.export.fragment.view.ActionSectionView;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.action.PF_ActionGroup;
import com.brivero.pocketfire.action.PF_ExportAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter which enables {@link PF_ExportAction} instances to be displayed, grouped by {@link PF_ActionGroup}.
 */
public class ActionsListAdapter extends BaseAdapter
    {
    /**
     * Holds PF_ActionGroup headers and PF_ExportAction rows mixed together; every read and write
     * goes through a lock on this list.
     */
    private final List<Object> items = new ArrayList<>();
    private final Context context;
    private final PF_MapSet mapSet;

    public ActionsListAdapter(Context context, PF_MapSet mapSet)
        {
        this.context = context;
        this.mapSet = mapSet;
        }

    /**
     * Add {@link PF_ActionGroup} to the Adapter. Each {@link PF_ActionGroup} can contain {@link com.brivero.pocketfire.action.PF_ExportAction}s.
     *
     * @param actionSections One or more {@link PF_ActionGroup} instances.
     */
    public void setActions(PF_ActionGroup... actionSections)
        {
        synchronized (items)
            {
            // Example: Map Options with Email and Upload enabled but Sync disabled yields [Map
            // Options, Email, Upload]; a group whose actions are all disabled adds nothing, not
            // even its header.
            items.clear();

            // Iterate through each section, and if any are enabled, add them (and the child Actions) to the list

            for (PF_ActionGroup actionSection : actionSections)
                {
                if (actionSection == null)
                    continue;

                if (actionSection.getActionList().size() == 0)
                    continue;

                boolean addedTitle = false;

                for (PF_ExportAction action : actionSection.getActionList())
                    {
                    if (!action.isEnabled(context, mapSet))
                        continue;

                    // The header is added only just before the group's first enabled action, which
                    // is how empty groups stay hidden.
                    if (!addedTitle)
                        {
                        items.add(actionSection);
                        addedTitle = true;
                        }

                    items.add(action);
                    }
                }
            }
        // Called after the lock is released, so the ListView queries the count and items again.
        notifyDataSetChanged();
        }


    @Override
    public int getCount()
        {
        synchronized (items)
            {
            return items.size();
            }
        }


    @Override
    public boolean isEnabled(int position)
        {
        // Headers are not clickable, so ListView never reports taps on them to the item click
        // listener.
        return getItem(position) instanceof PF_ExportAction;
        }


    @Override
    public Object getItem(int position)
        {
        synchronized (items)
            {
            return items.get(position);
            }
        }


    @Override
    public long getItemId(int position)
        {
        return position;
        }


    @Override
    public boolean areAllItemsEnabled()
        {
        // Returning false makes ListView check isEnabled for each position, which keeps header
        // rows inert.
        return false;
        }


    @Override
    public int getViewTypeCount()
        {
        // Two view types, matching the 0 and 1 returned by getItemViewType, so ListView recycles
        // action rows and headers separately.
        return 2;
        }


    @Override
    public int getItemViewType(int position)
        {
        Object item = getItem(position);
        if (item instanceof PF_ExportAction)
            return 0;
        else if (item instanceof PF_ActionGroup)
            return 1;
        PF_Log.e(this, "Unexpected View Type");
        return 0;
        }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        Object item = getItem(position);
        if (item instanceof PF_ExportAction)
            {
            // The cast holds because ListView only passes a convertView of the same view type as
            // this position.
            ActionItemView aiv = (ActionItemView) convertView;
            if (aiv == null)
                aiv = new ActionItemView(context);
            aiv.setAction(context, mapSet, (PF_ExportAction) item);
            return aiv;
            }
        else if (item instanceof PF_ActionGroup)
            {
            ActionSectionView asv = (ActionSectionView) convertView;
            if (asv == null)
                asv = new ActionSectionView(context);
            asv.setGroup((PF_ActionGroup) item);
            return asv;
            }
        else
            PF_Log.e(this, "Unexpected item type");
        return null;
        }
    }
