/*
 * Collects the activities that can handle given intents and feeds them to a list. addIntent
 * queries the PackageManager, filters and deduplicates the matches, and records each kept
 * ResolveInfo with the Intent that found it, in two parallel lists at the same index. getView
 * renders each entry with ApplicationItemView, and getIntent builds an explicit intent for a
 * chosen position.
 */
package com.brivero.firemapper.component.export.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PF_ApplicationsListAdapter extends BaseAdapter
    {
    /**
     * _infos and _intents stay index-aligned, and _activities holds the processName+label key of
     * every entry already added.
     */
    private List<ResolveInfo> _infos = new ArrayList<>();
    private List<Intent> _intents = new ArrayList<>();
    private Set<String> _activities = new HashSet<>();
    private Context _context;

    public PF_ApplicationsListAdapter(Context ctx)
        {
        _context = ctx;
        }

    public void addIntent(PackageManager pm, Intent intent)
        {
        final List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for (final ResolveInfo info : infos)
            {
            // Exclude ourselves (by label)
            final String label = info.loadLabel(pm).toString();
            // Any activity whose label contains FireMapper is skipped, so the app does not list
            // itself.
            if (label.contains("FireMapper"))
                continue;

            // Check if we've already added this activity
            if (_activities.contains(info.activityInfo.processName + label))
                continue;

            // The key joins process name and label, so an activity that a second intent resolves
            // to again, with the same process and label, is not listed twice.
            _activities.add(info.activityInfo.processName + label);
            _infos.add(info);
            _intents.add(intent);
            }
        notifyDataSetChanged();
        }

    @Override
    public int getCount()
        {
        return _infos.size();
        }

    @Override
    public ResolveInfo getItem(int position)
        {
        return _infos.get(position);
        }

    @Override
    public long getItemId(int position)
        {
        return position;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        final ResolveInfo item = getItem(position);
        ApplicationItemView aiv = (ApplicationItemView) convertView;
        if (aiv == null)
            aiv = new ApplicationItemView(_context);
        aiv.setInfo(item);
        return aiv;
        }

    public Intent getIntent(int position)
        {
        final Intent out = _intents.get(position);
        final ActivityInfo info = _infos.get(position).activityInfo;
        // Points the stored intent explicitly at the package and class of the activity resolved
        // for this position.
        out.setClassName(info.applicationInfo.packageName, info.name);
        return out;
        }
    }
