/*
 * Detail screen for a single track. fromTrack puts the track ID in the arguments and also keeps
 * the track object; onCreateView binds the views, and onResume resolves the track through
 * getTrack, trying the tracks service first and the kept object second, then draws it with
 * loadTrack. Tapping the title bar closes the screen, and a long press on a field copies its value
 * to the clipboard.
 */
package com.brivero.firemapper.trackinfo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.fields.PF_FieldsService;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.firemapper.featureinfo.adapters.SectionListAdapter;

/**
 * Shows one track's title, icon and detail fields, in the layout of the feature info screen.
 */
public class TrackInfoFragment extends FragmentBase
{
    /**
     * Arguments key for the track ID; the arguments survive re-creation of the fragment, while
     * _track does not.
     */
    public static final String TRACK_ID = "track_id";

    private TextView tvFeatureTitle;
    private ImageView ivFeatureIcon;
    private RelativeLayout topBar;
    private SectionListAdapter adapter;
    private ListView lvFields;
    /**
     * The last track shown, or the one passed to fromTrack; getTrack returns it when the service
     * has no track for the ID.
     */
    private PF_Track _track;

    public static TrackInfoFragment fromTrack(PF_Track track)
    {
        Bundle args = new Bundle();
        TrackInfoFragment fragment = new TrackInfoFragment();
        args.putInt(TRACK_ID, track.trackID);
        fragment.setArguments(args);
        // Kept for when the tracks service no longer holds a track with this ID.
        fragment._track = track;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the feature info layout, so the view IDs below are that layout's.
        View root = inflater.inflate(R.layout.featureinfo_fragment, container, false);

        Context context = getContext();
        if(context != null)
            setupViews(context, root);

        return root;
    }

    /**
     * The track is looked up again on every resume, so the view shows its latest state.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // The activity is used as the context for the service lookup and the field sections.
        final Context context = getActivity();
        if(context == null)
            return;

        final PF_Track track = getTrack(context);
        if(track == null)
            return;

        loadTrack(context, track);
    }

    private PF_Track getTrack(Context context)
    {
        final Bundle args = getArguments();
        if(args != null)
        {
            // getInt gives 0 when the key is missing, so a fragment built without fromTrack looks
            // up ID 0.
            PF_Track track = PF_TracksService.getInstance(context).getTrackByID(args.getInt(TRACK_ID));
            if(track != null)
                return track;
        }

        // May still be null, for example after re-creation with no matching track, in which case
        // onResume shows nothing new.
        return _track;
    }

    private void setupViews(final Context context, View root)
    {
        tvFeatureTitle = root.findViewById(R.id.tvFeatureTitle);
        ivFeatureIcon = root.findViewById(R.id.ivFeatureIcon);

        lvFields = (ListView) root.findViewById(R.id.lvFields);
        adapter = new SectionListAdapter(context);
        lvFields.setAdapter(adapter);
        // Rows are not clickable; a long press copies a field value instead.
        lvFields.setClickable(false);
        lvFields.setLongClickable(true);

        topBar = root.findViewById(R.id.topBar);
        topBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        lvFields.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Only PF_Field rows are copied; section headers and any other row types are
                    // ignored.
                    Object item = parent.getItemAtPosition(position);
                    if(item instanceof PF_Field)
                    {
                        PF_Field field = ((PF_Field) item);
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if(cm != null)
                        {
                            // The field name is the clip's label and its value the copied text.
                            cm.setPrimaryClip(ClipData.newPlainText(field.name, field.value));
                            Toast.makeText(context, "COPIED TO CLIPBOARD:\n" + field.value, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    PF_ErrorDialog.show(context, "Unable to copy", e);
                }

                // Always true, so the long press is consumed even when nothing was copied.
                return true;
            }
        });
    }

    private void loadTrack(final Context context, final PF_Track track)
    {
        // Keeps the freshest track so a later resume has it to fall back on.
        _track = track;

        tvFeatureTitle.setText(track.getTitle(true));
        ivFeatureIcon.setImageResource(track.getDrawableId());
        ivFeatureIcon.setRotation(track.getRotation());

        // Same state colours as the track popup: expired, then stale, then active.
        if(track.isExpired)
        {
            topBar.setBackgroundResource(R.drawable.expired_background_selector);
            tvFeatureTitle.setTextColor(0xFFA00000);
        }
        else if(track.isStale)
        {
            topBar.setBackgroundResource(R.drawable.stale_background_selector);
            tvFeatureTitle.setTextColor(0xFF000000);
        }
        else
        {
            topBar.setBackgroundResource(R.drawable.track_background_selector);
            tvFeatureTitle.setTextColor(0xFF000000);
        }

        // Sections are rebuilt from the track on each load, so changed fields appear after a
        // resume.
        adapter.setSections(PF_FieldsService.getDetailSections(context, track));
    }
}
