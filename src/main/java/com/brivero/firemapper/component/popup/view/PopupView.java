/*
 * Shows a popup card for the selected map feature or tracked device: title, icon, time since last
 * update, distance and bearing from the user, sync status and a grid of summary fields. setFeature
 * stores the feature at once, starts or stops a one-second timer that refreshes the elapsed time,
 * and posts the work of filling the views to the main looper. A null feature hides the card.
 * setUserLocation passes new user positions to updateDistance, which needs the target location
 * stored while the views are filled. setFragment wires taps to the matching info dialog.
 */
package com.brivero.firemapper.component.popup.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.fields.PF_FieldsService;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.object.PF_Bearing;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.photo.PF_PhotoService;
import com.brivero.firemapper.featureinfo.fragment.FeatureInfoFragment;
import com.brivero.firemapper.trackinfo.TrackInfoFragment;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.BoundedGridView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PopupView extends RelativeLayout {

    /**
     * Field initializers run after the super constructor, so getContext() is already valid here,
     * and the flag is set before the constructor body uses it to pick the layout and configure the
     * adapter.
     */
    boolean isLargeMode = PF_Profile.getInstance(getContext()).isLargeDisplay();

    private final RelativeLayout popupBackground;
    private final TextView tvTitle;
    private final TextView tvTime;
    private final TextView tvDistance;
    private final BoundedGridView gvFields;
    private final ImageView ivIcon;
    private final ImageView ivSyncIcon;
    private final TextView tvStatus;
    /**
     * Rows for gvFields; refilled each time a non-null feature is shown.
     */
    private final PopupFieldAdapter _listAdapter;
    /**
     * Feature currently shown; read by the timer ticks and by showInfoDialog at tap time.
     */
    private PF_Feature _feature;
    /**
     * Position of the shown feature that distance is measured to; null means no distance is shown.
     */
    private PF_Location _location;
    /**
     * Exists only while a non-null feature is set; cancelled when the feature is cleared, the text
     * view is gone, or the view is detached.
     */
    private Timer _timer;

    public PopupView(Context context) {
        this(context, null);
    }

    public PopupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopupView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating into this view makes the children reachable through findViewById below.
        inflate(getContext(), isLargeMode ? R.layout.large_popupview : R.layout.normal_popupview, this);

        popupBackground = findViewById(R.id.popupBackground);
        tvTitle = findViewById(R.id.tvTitle);
        tvTime = findViewById(R.id.tvTime);
        tvDistance = findViewById(R.id.tvDistance);
        gvFields = findViewById(R.id.gvFields);
        ivIcon = findViewById(R.id.ivIcon);
        ivSyncIcon = findViewById(R.id.ivSyncIcon);
        tvStatus = findViewById(R.id.tvStatus);

        _listAdapter = new PopupFieldAdapter(getContext(), isLargeMode);

        // The grid only displays values: no choice mode and a transparent selector, so rows never
        // show a selection highlight.
        gvFields.setChoiceMode(ListView.CHOICE_MODE_NONE);
        gvFields.setSelector(new ColorDrawable(0));
        gvFields.setAdapter(_listAdapter);
        gvFields.setEnabled(false);
        gvFields.setClickable(false);
        gvFields.setOnTouchListener((v, event) -> false);

        // Gives a 15 ms vibration on touch down; returning false leaves the event unconsumed, so
        // the click listener set in setFragment still fires.
        popupBackground.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(15);
                }
            }
            return false;
        });

        // Stays hidden until setFeature supplies a non-null feature.
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the refresh ticks so they no longer post updates for a view that has left its
        // window.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Measures from the user position passed in to _location. With no target it returns and leaves
     * the text unchanged; with no user position it shows "NO GPS"; otherwise it shows the bearing
     * as three lines, in metric or imperial units according to the profile.
     */
    private void updateDistance(PF_Location location) {

        if (_location == null) {
            return;
        }

        if (location == null) {
            tvDistance.setText("NO GPS");
            return;
        }

        boolean useMetricUnits = PF_Profile.getInstance(getContext()).getUseMetricUnits();
        PF_Bearing bearing = location.bearingTo(_location);
        tvDistance.setText(bearing.getThreeLineString(useMetricUnits));
    }

    public synchronized void setFeature(final Context context, final PF_Feature feature) {

        // Set before the posted UI work runs, so getFeature and the timer ticks see the new
        // feature at once.
        _feature = feature;

        if (feature == null) {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        } else if (_timer == null) {
            _timer = new Timer();

            // TimerTask runs on a background thread, so each tick posts its view update to the
            // main looper.
            final Handler handler = new Handler(Looper.getMainLooper());
            // When the weakly held text view is no longer reachable, the next tick cancels the
            // timer.
            final WeakReference<TextView> weakTextView = new WeakReference<>(tvTime);
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The feature may be cleared between scheduling and running a
                                // tick; in that case the timer stops itself.
                                if (_feature == null) {
                                    _timer.cancel();
                                    _timer = null;
                                } else {
                                    TextView textView = weakTextView.get();
                                    if (textView == null) {
                                        _timer.cancel();
                                        _timer = null;
                                    } else if (_feature == null) {
                                        tvTime.setText(null);
                                    } else {
                                        // Replaces the time text with the interval since the
                                        // feature's update time. The schedule uses no initial
                                        // delay and a 1000 ms period.
                                        tvTime.setText(PF_IntervalFormat.format(_feature.getUpdated()));
                                    }
                                }
                            } catch (Exception error) {
                                PF_Log.e(this, error);
                            }
                        }
                    });
                }
            }, 0, 1000);
        }

        // This needs to happen on the UI thread...
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again here because this runnable runs after the method returns.
                    // Clearing stops the timer and hides the card.
                    if (feature == null) {
                        if (_timer != null) {
                            _timer.cancel();
                            _timer = null;
                        }

                        PopupView.this.setVisibility(View.INVISIBLE);
                        return;
                    }

                    if (feature instanceof PF_MapFeature) {
                        PF_MapFeature mapFeature = (PF_MapFeature) feature;

                        popupBackground.setBackground(mapFeature.getBackground());

                        tvTitle.setTextColor(mapFeature.getTextColor());
                        tvDistance.setTextColor(mapFeature.getTextColor());
                        tvTime.setTextColor(mapFeature.getTextColor());

                        tvTitle.setText(mapFeature.getTitle(false));

                        tvTime.setText(mapFeature.getIntervalString());
                        ivIcon.setImageBitmap(mapFeature.getBitmap(context));
                        ivIcon.setRotation(0f);

                        // Must be set before updateDistance, which returns early while _location
                        // is null.
                        PopupView.this._location = mapFeature.getLocation();

                        PF_Location location = PF_LocationService.getInstance(context).getLocation();
                        updateDistance(location);

                        // Only the first matching status is shown, in this order: sync error, sync
                        // required, shared, then private for a feature whose layer is a PF_MapSet.
                        // A feature with both a sync error and sync required shows "Sync Error".
                        if (mapFeature.syncError != null) {
                            ivSyncIcon.setImageResource(R.drawable.sync_failed);
                            tvStatus.setText("Sync Error");
                            tvStatus.setTextColor(0xFFCC0000);
                        } else if (mapFeature.syncRequired) {
                            ivSyncIcon.setImageResource(R.drawable.sync_required);
                            tvStatus.setText("Sync Required");
                            tvStatus.setTextColor(0xFFE65100);
                        } else if (mapFeature.shared) {
                            ivSyncIcon.setImageResource(R.drawable.sync_completed);
                            tvStatus.setText("Shared");
                            tvStatus.setTextColor(0xFF33691E);
                        } else if (mapFeature.layerInfo.get() instanceof PF_MapSet) {
                            ivSyncIcon.setImageResource(R.drawable.private_feature);
                            tvStatus.setText("Private");
                            tvStatus.setTextColor(0xFF666666);
                        } else {
                            tvStatus.setText(null);
                            ivSyncIcon.setImageResource(0);
                        }
                    } else if (feature instanceof PF_Track) {
                        PF_Track track = (PF_Track) feature;

                        tvStatus.setText(null);

                        // Expired is checked before stale, so a track that is both gets the red
                        // expired styling.
                        if (track.isExpired) {
                            popupBackground.setBackgroundResource(R.drawable.expired_background_selector);
                            tvDistance.setTextColor(0xFFA00000);
                            tvTitle.setTextColor(0xFFA00000);
                            tvTime.setTextColor(0xFFA00000);
                        } else if (track.isStale) {
                            popupBackground.setBackgroundResource(R.drawable.stale_background_selector);
                            tvDistance.setTextColor(0xFF904000);
                            tvTitle.setTextColor(0xFF000000);
                            tvTime.setTextColor(0xFF000000);
                        } else {
                            popupBackground.setBackgroundResource(R.drawable.track_background_selector);
                            tvDistance.setTextColor(0xFF000000);
                            tvTitle.setTextColor(0xFF000000);
                            tvTime.setTextColor(0xFF000000);
                        }

                        ivSyncIcon.setImageResource(0);

                        // For this device's own track the card shows "My Location" with no
                        // distance. Clearing _location also makes later setUserLocation calls
                        // leave the distance blank.
                        if (track.deviceID == PF_Device.getDeviceID(context)) {
                            tvTitle.setText("My Location");
                            tvDistance.setText("");
                            PopupView.this._location = null;
                        } else {
                            tvTitle.setText(track.getTitle(true));
                            PopupView.this._location = track.getLocation();

                            PF_Location location = PF_LocationService.getInstance(context).getLocation();

                            updateDistance(location);
                        }

                        int drawableId = track.getDrawableId();

                        // For these two active icons the animated versions are shown instead; they
                        // are started below once they are known to be AnimationDrawables.
                        if (drawableId == R.drawable.top_skycrane_active) {
                            drawableId = R.drawable.top_skycrane_anim;
                        } else if (drawableId == R.drawable.top_rotarywing_active) {
                            drawableId = R.drawable.top_rotarywing_anim;
                        }

                        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

                        ivIcon.setImageDrawable(drawable);

                        // The icon points along the track's bearing only while the track is
                        // moving.
                        if (track.isMoving()) {
                            ivIcon.setRotation(track.bearing);
                        } else {
                            ivIcon.setRotation(0f);
                        }

                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).start();
                        }

                        // Fills the time at once; the timer then overwrites it each second using
                        // _feature.getUpdated().
                        tvTime.setText(PF_IntervalFormat.format(track.updatedTime));
                    }

                    // Shows eight summary fields, or six for a map photo that has a stored photo.
                    int fieldCount = 8;

                    if ((feature instanceof PF_MapPhoto) && PF_PhotoService.hasPhoto(context, (PF_MapPhoto) feature)) {
                        fieldCount = 6;
                    }

                    // Clearing first keeps fields from the previous feature from remaining in the
                    // grid.
                    _listAdapter.clear();
                    _listAdapter.addAll(PF_FieldsService.getSummaryFields(context, feature, fieldCount));

                    PopupView.this.setVisibility(View.VISIBLE);
                } catch (Exception error) {
                    // An exception is logged and the remaining steps, including making the card
                    // visible, are skipped.
                    PF_Log.e(this, error);
                }
            }
        });
    }

    /**
     * Has an effect only when a target location is set; for your own track or a hidden card,
     * nothing changes.
     */
    public void setUserLocation(PF_Location location) {
        updateDistance(location);
    }

    /**
     * Returns the feature most recently passed to setFeature, even if its posted view update has
     * not run yet.
     */
    public PF_Feature getFeature() {
        return _feature;
    }

    public void setFragment(final FragmentBase fragment) {
        // A tap on the card or on a field row opens the same info dialog.
        setOnClickListener(view -> showInfoDialog(fragment));
        gvFields.setOnItemClickListener((adapterView, view, i, l) -> showInfoDialog(fragment));
    }

    /**
     * Chooses the dialog from the type of _feature at tap time. Nothing opens when _feature is
     * null, or when the map feature factory returns null. Any error is shown in an error dialog
     * instead of propagating.
     */
    private void showInfoDialog(FragmentBase fragment) {
        try {
            if (_feature instanceof PF_MapFeature) {
                FeatureInfoFragment featureInfoFragment = FeatureInfoFragment.fromMapFeature((PF_MapFeature) _feature);
                if (featureInfoFragment != null) {
                    fragment.showDialog(featureInfoFragment);
                }
            }

            if (_feature instanceof PF_Track) {
                TrackInfoFragment trackInfoFragment = TrackInfoFragment.fromTrack((PF_Track) _feature);

                fragment.showDialog(trackInfoFragment);
            }
        } catch (Exception error) {
            PF_ErrorDialog.show(getContext(), "Feature Dialog Error", error);
        }
    }
}
