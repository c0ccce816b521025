/*
 * Shows the details of one map feature: a top bar with its title and icon, an editor header and a
 * sectioned list of fields. fromMapFeature packs the feature's local ID, layer ID and kind into
 * the fragment arguments. onResume reads them back through getFeature, which asks each registered
 * addon of that kind for the feature, and then loadFeature fills the views. setupViews, called
 * from onCreateView, creates the views and adapter that loadFeature writes to.
 * onUpdateFeatureEvent reloads the view when an update event carries the feature currently shown,
 * which is held in _feature.
 */
package com.brivero.firemapper.featureinfo.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.fields.PF_FieldsService;
import com.brivero.firemapper.component.map.event.PF_UpdateFeatureEvent;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.featureinfo.adapters.SectionListAdapter;
import com.brivero.firemapper.featureinfo.views.FeatureEditorView;
import com.squareup.otto.Subscribe;

public class FeatureInfoFragment extends FragmentBase
{
    /**
     * Feature-kind values stored under FEATURE_TYPE; getFeature compares the stored value against
     * these to choose which addon type to query.
     */
    public static final String POINT_FEATURE = "point";
    public static final String PHOTO_FEATURE = "photo";
    public static final String LINE_FEATURE = "line";
    public static final String AREA_FEATURE = "area";
    /**
     * Argument keys written by fromMapFeature and read back by getFeature.
     */
    public static final String FEATURE_TYPE   = "feature_type";
    public static final String FEATURE_ID     = "feature_id";
    public static final String LAYER_ID       = "layer_id";

    private TextView tvFeatureTitle;
    private ImageView ivFeatureIcon;
    private RelativeLayout topBar;
    private SectionListAdapter adapter;
    private ListView lvFields;
    private FeatureEditorView evFeatureEditor;
    /**
     * The feature last passed to loadFeature, which update events are matched against; it is null
     * until the first load.
     */
    private PF_MapFeature _feature;

    /**
     * Returns null when the feature has no layer info or is not a point, line, photo or area, so
     * callers must check the result before showing it.
     */
    public static FeatureInfoFragment fromMapFeature(PF_MapFeature feature)
    {
        Bundle args = new Bundle();
        FeatureInfoFragment fragment = new FeatureInfoFragment();
        // The layer ID is stored alongside the local ID because getFeature rejects any addon
        // result that sits in a different layer.
        args.putLong(FEATURE_ID, feature.localID);
        PF_LayerInfo layerInfo = feature.getLayerInfo();
        if(layerInfo == null)
        {
            PF_Log.e("FeatureInfoFragment", "No Layer Info");
            return null;
        }
        args.putLong(LAYER_ID, layerInfo.getLayerID());

        if(feature instanceof PF_MapPoint)
        {
            args.putString(FEATURE_TYPE, POINT_FEATURE);
        }
        else if(feature instanceof PF_MapLine)
        {
            args.putString(FEATURE_TYPE, LINE_FEATURE);
        }
        else if(feature instanceof PF_MapPhoto)
        {
            args.putString(FEATURE_TYPE, PHOTO_FEATURE);
        }
        else if(feature instanceof PF_MapArea)
        {
            args.putString(FEATURE_TYPE, AREA_FEATURE);
        }
        else
        {
            PF_Log.e("FeatureInfoFragment", "Unsupported Feature Type");
            return null;
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.featureinfo_fragment, container, false);

        Context context = getContext();
        // When the fragment has no context, the views are not looked up and the fields stay null.
        if(context != null)
            setupViews(context, root);

        return root;
    }

    @Override
    public void onResume()
    {
        // The feature is fetched again on every resume, so changes made while the fragment was in
        // the background are shown.
        super.onResume();

        final Context context = getActivity();
        if(context == null)
            return;

        final PF_MapFeature feature = getFeature(context);
        if(feature == null)
            return;

        loadFeature(context, feature);
    }

    /**
     * Queries each addon of the requested kind in turn and returns the first non-null result whose
     * layer matches. An addon that throws is logged and the next one is tried; null comes back
     * when none match. A missing or unknown type (getString gives null) falls through to the
     * exception at the end, and missing IDs read as 0.
     */
    private PF_MapFeature getFeature(Context context)
    {
        final Bundle args = getArguments();
        if(args == null)
            return null;

        final long featureID = args.getLong(FEATURE_ID);
        final String featureType = args.getString(FEATURE_TYPE);
        final long layerID = args.getLong(LAYER_ID);

        if(POINT_FEATURE.equals(featureType))
        {
            PF_MapPointAddon[] addons = PF_ComponentManager.getAddons(PF_MapPointAddon.class);
            for(PF_MapPointAddon addon : addons)
            {
                try
                {
                    PF_MapPoint point = addon.getPointByID(context, featureID);
                    if(point == null)
                        continue;

                    PF_LayerInfo info = point.getLayerInfo();
                    // A result with no layer info is accepted whatever layer ID was requested.
                    if(info != null && info.getLayerID() != layerID)
                        continue;

                    return point;
                }
                catch(Exception e)
                {
                    PF_Log.e(this, e);
                }
            }

            PF_Log.e(this, "Unable to get point by ID: " + featureID);
            return null;
        }

        if(LINE_FEATURE.equals(featureType))
        {
            PF_MapLineAddon[] addons = PF_ComponentManager.getAddons(PF_MapLineAddon.class);
            for(PF_MapLineAddon addon : addons)
            {
                try
                {
                    PF_MapLine line = addon.getLineByID(context, featureID);
                    if(line == null)
                        continue;

                    PF_LayerInfo info = line.getLayerInfo();
                    if(info != null && info.getLayerID() != layerID)
                        continue;

                    return line;
                }
                catch(Exception e)
                {
                    PF_Log.e(this, e);
                }
            }

            PF_Log.e(this, "Unable to get line by ID: " + featureID);
            return null;
        }

        if(PHOTO_FEATURE.equals(featureType))
        {
            PF_MapPhotoAddon[] addons = PF_ComponentManager.getAddons(PF_MapPhotoAddon.class);
            for(PF_MapPhotoAddon addon : addons)
            {
                try
                {
                    PF_MapPhoto photo = addon.getPhotoByID(context, featureID);
                    if(photo == null)
                        continue;

                    PF_LayerInfo info = photo.getLayerInfo();
                    if(info != null && info.getLayerID() != layerID)
                        continue;

                    return photo;
                }
                catch(Exception e)
                {
                    PF_Log.e(this, e);
                }
            }

            PF_Log.e(this, "Unable to get photo by ID: " + featureID);
            return null;
        }

        if(AREA_FEATURE.equals(featureType))
        {
            PF_MapAreaAddon[] addons = PF_ComponentManager.getAddons(PF_MapAreaAddon.class);
            for(PF_MapAreaAddon addon : addons)
            {
                try
                {
                    PF_MapArea area = addon.getAreaByID(context, featureID);
                    if(area == null)
                        continue;

                    PF_LayerInfo info = area.getLayerInfo();
                    if(info != null && info.getLayerID() != layerID)
                        continue;

                    return area;
                }
                catch(Exception e)
                {
                    PF_Log.e(this, e);
                }
            }

            PF_Log.e(this, "Unable to get area by ID: " + featureID);
            return null;
        }

        // Reached only when FEATURE_TYPE matches none of the four kinds.
        throw new IllegalStateException("Invalid Feature Type!");
    }

    private void setupViews(final Context context, View root)
    {
        tvFeatureTitle = root.findViewById(R.id.tvFeatureTitle);
        ivFeatureIcon = root.findViewById(R.id.ivFeatureIcon);

        lvFields = (ListView) root.findViewById(R.id.lvFields);
        adapter = new SectionListAdapter(context);
        lvFields.setAdapter(adapter);
        // Rows are not clickable but can be long-pressed, which is the copy gesture set up below.
        lvFields.setClickable(false);
        lvFields.setLongClickable(true);

        topBar = root.findViewById(R.id.topBar);
        topBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before the dialog closes, so it does not stay on screen
                // after the fragment is gone.
                hideKeyboard();
                closeDialog();
            }
        });

        // Hides the soft keyboard whenever the list is touched; returning false lets the same
        // touch go on to scroll the list or trigger a long press.
        lvFields.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        lvFields.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    Object item = parent.getItemAtPosition(position);
                    // Only field rows are copied; long presses on section headers and on the
                    // editor header view are ignored.
                    if(item instanceof PF_Field)
                    {
                        PF_Field field = ((PF_Field) item);
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if(cm != null)
                        {
                            // The field name becomes the clip label and the field value the copied
                            // text.
                            cm.setPrimaryClip(ClipData.newPlainText(field.name, field.value));
                            Toast.makeText(context, "COPIED TO CLIPBOARD:\n" + field.value, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    PF_ErrorDialog.show(context, "Unable to copy", e);
                }

                // The long press is always consumed, even when nothing was copied.
                return true;
            }
        });
    }

    private void loadFeature(final Context context, final PF_MapFeature feature)
    {
        // Stored first so that onUpdateFeatureEvent can match later updates against this feature.
        _feature = feature;

        tvFeatureTitle.setText(feature.getTitle(false));
        // Both branches set the title color and icon alpha, because loadFeature runs again on the
        // same views after an update and must undo a previous dimmed state.
        if(feature.deleted)
        {
            tvFeatureTitle.setTextColor(0xFF999999);
            ivFeatureIcon.setAlpha(0.5f);
        }
        else
        {
            tvFeatureTitle.setTextColor(0XFF000000);
            ivFeatureIcon.setAlpha(1.0f);
        }

        ivFeatureIcon.setImageBitmap(feature.getBitmap(context));

        topBar.setBackground(feature.getBackground());
        // Each load replaces the previous touch listener. The 15 ms vibration fires on touch-down,
        // and returning false lets the click listener from setupViews still close the dialog.
        topBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if(vibrator != null)
                        vibrator.vibrate(15);
                }

                return false;
            }
        });



        // loadFeature runs on every resume and update event; this check adds the editor header
        // once and reuses it afterwards instead of stacking more headers.
        if(lvFields.getHeaderViewsCount() == 0)
        {
            evFeatureEditor = new FeatureEditorView(context);
            lvFields.addHeaderView(evFeatureEditor);
        }

        evFeatureEditor.setFeature(feature);

        // The field sections are rebuilt from the feature on every load, replacing the adapter's
        // previous rows.
        adapter.setSections(PF_FieldsService.getDetailSections(context, feature));
    }

    @Subscribe
    public void onUpdateFeatureEvent(PF_UpdateFeatureEvent e)
    {
        PF_MapFeature feature = _feature;
        if(feature == null)
            return;

        Context context = getContext();
        if(context == null)
            return;

        for(PF_MapFeature f : e.getFeatures())
        {
            // A match needs the same local ID, the same layer info instance (compared by
            // reference, not equals) and exactly the same class. For example, an updated point
            // with localID 7 reloads the view only if it is a point, not a subclass, and shares
            // the shown point's layer info object.
            if(f.localID == feature.localID &&
                f.getLayerInfo() == feature.getLayerInfo() &&
                f.getClass() == feature.getClass())
            {
                loadFeature(context, f);
                // Only the first matching feature in the event is loaded.
                break;
            }
        }
    }
}
