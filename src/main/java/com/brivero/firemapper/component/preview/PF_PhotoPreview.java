/*
 * Shows a full-screen overlay with one map photo and buttons to step to the photo before or after
 * it in a supplied list. setFeature records the selection and asks each photo addon in turn
 * whether it has the image. It hands the first match to loadPhoto, which fetches and trims the
 * bitmap on a worker thread and posts it back to the main thread. The shared _selectedPoint works
 * as a generation marker: each background step compares it with the photo it started for and drops
 * its result once a newer selection has replaced it. setPhotoArray supplies the ordering that
 * getPrevious and getNext walk, and both setters refresh the buttons.
 */
package com.brivero.firemapper.component.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.action.PF_LabelListener;
import com.brivero.pocketfire.view.PF_Button;

import java.util.List;

public class PF_PhotoPreview extends RelativeLayout {
    private final ImageView _ivPreview;
    private final TextView _tvStatus;
    private final PF_Button _bPrevious;
    private final PF_Button _bNext;
    private final TextView _tvPrevious;
    private final TextView _tvNext;
    private final SeekBar _seekBar;
    /**
     * Current photo, compared by reference from worker threads so that stale loads can tell they
     * are out of date.
     */
    private PF_MapPhoto _selectedPoint;
    /**
     * Ordered list used for previous/next navigation; while it is null both buttons stay hidden.
     */
    private List<PF_MapPhoto> _photoArray;


    public PF_PhotoPreview(Context context) {
        super(context);
        // Stays hidden until setFeature finds an addon that has the photo.
        setVisibility(View.GONE);

        // 40 dp converted to pixels; used both for the square buttons and for the image's top
        // padding.
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());

        _seekBar = new SeekBar(context);

        // Previous / Next labels
        _tvPrevious = new TextView(context);
        _tvPrevious.setText("Previous");
        _tvPrevious.setTextColor(Color.WHITE);
        addView(_tvPrevious);

        _tvNext = new TextView(context);
        _tvNext.setText("Next");
        _tvNext.setTextColor(Color.WHITE);
        addView(_tvNext);

        // Previous Button
        _bPrevious = new PF_Button(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        _bPrevious.setLayoutParams(layoutParams);
        _bPrevious.setBackgroundResource(R.drawable.back_selector);
        _bPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPhoto();
            }
        });
        addView(_bPrevious);

        // Next Button
        _bNext = new PF_Button(context);
        layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        _bNext.setLayoutParams(layoutParams);
        _bNext.setBackgroundResource(R.drawable.next_selector);
        _bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPhoto();
            }
        });
        addView(_bNext);

        // text view
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _tvStatus = new TextView(context);
        _tvStatus.setTextColor(Color.WHITE);
        _tvStatus.setLayoutParams(layoutParams);
        _tvStatus.setGravity(Gravity.CENTER);
        addView(_tvStatus);

        // image view
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _ivPreview = new ImageView(context);
        _ivPreview.setLayoutParams(layoutParams);
        _ivPreview.setImageBitmap(null);
        _ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Translucent black behind the fitted image.
        _ivPreview.setBackgroundColor(0xBB000000);
        _ivPreview.setPadding(0, buttonSize, 0, 0);
        // Inserted at index 0 so it is drawn beneath the labels, buttons and status text added
        // earlier, which stay on top and clickable.
        addView(_ivPreview, 0);
        _ivPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the photo only hides the overlay; the selection is left unchanged.
                hidePreview();
            }
        });
    }

    public void setFeature(final PF_MapPhoto mapPhoto) {
        // Stored before any check, so loads still running for an earlier photo see the change and
        // discard their result.
        _selectedPoint = mapPhoto;
        if (_selectedPoint == null) {
            hidePreview();
            return;
        }
        // Buttons are refreshed even if no addon turns out to have the photo.
        updateButtons();

        // Addons are tried in the order getAddons returns them; the first whose hasPhoto is true
        // wins and the loop returns.
        List<PF_PhotoAddon> addons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_PhotoAddon.class));
        for (final PF_PhotoAddon photoAddon : addons) {
            try {
                // Stop if a newer selection has replaced this one since the call began.
                if (_selectedPoint != mapPhoto) return;
                if (photoAddon.hasPhoto(getContext(), mapPhoto)) {
                    showPreview();
                    loadPhoto(mapPhoto, photoAddon);
                    return;
                }
            } catch (final Exception ex) {
                // An addon error is shown in the status text through the main looper and logged,
                // and then the next addon is tried.
                if (_selectedPoint != mapPhoto) return;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _tvStatus.setText(ex.getMessage());
                    }
                });
                PF_Log.e(this, ex);
            }
        }
        // No addon had the photo, so hide the overlay, unless a newer selection now owns the view.
        if (_selectedPoint == mapPhoto) hidePreview();
    }

    public void setPhotoArray(List<PF_MapPhoto> photoArray) {
        // The reference is kept as given, not copied, so later changes to the caller's list affect
        // navigation.
        _photoArray = photoArray;
        updateButtons();
    }

    private void loadPhoto(final PF_MapPhoto mapPhoto, final PF_PhotoAddon addon) {
        // Fetching and cropping run on a worker thread; only the view updates are posted to the
        // main looper.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_selectedPoint != mapPhoto) return;
                    // The addon reports progress through this listener, which is bound to the
                    // status text.
                    PF_LabelListener labelListener = new PF_LabelListener(_tvStatus);
                    final Bitmap bitmap = addon.getPhoto(getContext(), mapPhoto, labelListener);
                    // A null bitmap is turned into an exception so that the catch block shows this
                    // message.
                    if (bitmap == null) throw new Exception("Photo Not Available");

                    if (_selectedPoint != mapPhoto) return;
                    final Bitmap cropped = cropBitmap(bitmap);

                    if (_selectedPoint != mapPhoto) return;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because the selection can change
                            // between posting and running.
                            if (_selectedPoint != mapPhoto) return;
                            _ivPreview.setImageBitmap(cropped);
                            _tvStatus.setText(null);
                        }
                    });
                } catch (final Exception ex) {
                    // Errors for a photo that is no longer selected are dropped without being
                    // logged.
                    if (_selectedPoint != mapPhoto) return;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _tvStatus.setText(ex.getMessage());
                        }
                    });
                    PF_Log.e(this, ex);
                }
            }
        });
        thread.setName("PF_PreviewComponent");
        // Runs below normal priority (3 instead of 5), so image loading yields to other threads.
        thread.setPriority(Thread.NORM_PRIORITY - 2);
        thread.start();
    }

    private void showPreview() {
        setVisibility(VISIBLE);
        // Clears the last image so the previous photo is not shown while the new one loads.
        _ivPreview.setImageBitmap(null);
    }

    private void hidePreview() {
        setVisibility(GONE);
        _ivPreview.setImageBitmap(null);
    }

    // Trims the black bands above and below the image, sampled near the right edge
    private Bitmap cropBitmap(Bitmap bitmap) {
        // For a 1000-pixel-high image whose sampled column is black except for rows 100 to 899,
        // top becomes 110 and bottom 889, so the 779 rows starting at row 110 are kept.
        int top = 0;
        int bottom = 0;
        // Samples one column two pixels in from the right edge; a pixel counts as band only if it
        // equals opaque Color.BLACK exactly.
        int x = bitmap.getWidth() - 2;
        int len = bitmap.getHeight();
        for (int i = 0; i < len; i++) {
            if (bitmap.getPixel(x, i) != Color.BLACK) {
                top = i + 10;
                break;
            }
        }
        // Scans upward but stops before row 0, so a non-black pixel only in row 0 is not found.
        for (int i = len - 1; i > 0; i--) {
            if (bitmap.getPixel(x, i) != Color.BLACK) {
                bottom = i - 10;
                break;
            }
        }

        len = bottom - top;
        // An all-black column leaves top and bottom at 0, so len is 0 and the original is
        // returned; any span under 200 rows also skips cropping.
        if (len < 200) return bitmap;

        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), len);
    }

    private PF_MapFeature getPrevious() {
        if (_photoArray == null) return null;
        // indexOf gives -1 when the selection is not in the list and 0 for the first entry; both
        // yield null.
        int index = _photoArray.indexOf(_selectedPoint);
        if (index <= 0) return null;
        return _photoArray.get(index - 1);
    }

    private PF_MapFeature getNext() {
        if (_photoArray == null) return null;
        // Adding one first turns a missing selection (-1) into 0, which is rejected; for a list of
        // 3 with the selection at index 2, index 3 is rejected too.
        int index = _photoArray.indexOf(_selectedPoint) + 1;
        if (index <= 0 || index >= _photoArray.size()) return null;
        return _photoArray.get(index);
    }

    private void previousPhoto() {
        try {
            PF_MapFeature previous = getPrevious();
            if (previous == null) return;
            // The view does not switch photos itself here; it only makes the neighbour the
            // editor's selected feature.
            PF_EditorService.getInstance(getContext()).setSelectedFeature(previous);
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
    }

    private void nextPhoto() {
        try {
            PF_MapFeature next = getNext();
            if (next == null) return;
            PF_EditorService.getInstance(getContext()).setSelectedFeature(next);
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
    }

    private void updateButtons() {
        // The seek bar is shown only with five or more photos, its range covering every index from
        // 0 to size - 1.
        if (_photoArray == null || _photoArray.size() < 5) {
            _seekBar.setVisibility(GONE);
        } else {
            _seekBar.setVisibility(VISIBLE);
            _seekBar.setMax(_photoArray.size() - 1);
            int index = _photoArray.indexOf(_selectedPoint);
            if (index >= 0) _seekBar.setProgress(index);
        }

        // Each button and its label follow getPrevious/getNext, so they hide at the list ends or
        // while no list is set.
        if (getPrevious() == null) {
            _bPrevious.setVisibility(GONE);
            _tvPrevious.setVisibility(GONE);
        } else {
            _bPrevious.setVisibility(VISIBLE);
            _tvPrevious.setVisibility(VISIBLE);
        }

        if (getNext() == null) {
            _bNext.setVisibility(GONE);
            _tvNext.setVisibility(GONE);
        } else {
            _bNext.setVisibility(VISIBLE);
            _tvNext.setVisibility(VISIBLE);
        }
    }
}
