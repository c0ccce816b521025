/*
 * Displays one base layer row with its name, its sources or download status, a download icon and a
 * progress ring. setBaseLayer binds a layer; when the layer has a folder, it recomputes the cache
 * size on a worker thread and refreshes the row on the main thread only if the row still shows
 * that layer. While attached to a window, the view is registered on the event bus and keeps the
 * latest downloader from update events for its own layer. updateView derives the whole appearance
 * from the shared fields _downloader, _downloadable and _baseLayer.
 */
package com.brivero.firemapper.layers.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.download.PF_DownloadService;
import com.brivero.firemapper.component.download.PF_Downloader;
import com.brivero.pocketfire.formatter.PF_MemoryFormat;
import com.squareup.otto.Subscribe;

public class BaseLayerItemView extends RelativeLayout {

    private final View view;
    private final ImageView ivDownload;
    private final TextView tvName, tvSources;
    private final ProgressBar pbActivity;
    /**
     * True only when the layer allows downloads and the adapter marks it as inside the map
     * extents.
     */
    private boolean _downloadable;
    private PF_BaseLayer _baseLayer;
    /**
     * The latest downloader reported for the bound layer by a bus event; it is null until an event
     * arrives, and again after the row is rebound to a different layer.
     */
    private PF_Downloader _downloader;

    public BaseLayerItemView(Context context) {
        this(context, null);
    }

    public BaseLayerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLayerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        view = this.inflate(context, R.layout.base_layer_item, this);
        tvName = view.findViewById(R.id.tvName);
        tvSources = view.findViewById(R.id.tvSources);
        ivDownload = view.findViewById(R.id.ivDownload);
        pbActivity = view.findViewById(R.id.pbActivity);
    }

    public void setBaseLayer(PF_BaseLayer baseLayer, boolean canDownload) {
        // Recycled rows receive a different layer, and clearing the downloader keeps another
        // layer's progress from showing here; rebinding the same layer keeps it.
        if (_baseLayer != baseLayer) {
            _downloader = null;
        }
        _baseLayer = baseLayer;
        _downloadable = baseLayer.isDownloadable() && canDownload;
        tvName.setText(baseLayer.getName());
        updateView();
        if (baseLayer.getFolder() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, and by the time it finishes the row may be bound
                    // to another layer; the identity checks before posting and inside the post
                    // skip the redraw in that case.
                    baseLayer.updateCacheSize();
                    // Final check this is the same layer
                    if (baseLayer != _baseLayer) return;
                    // Create a handler to render the update on the main thread
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() == null) return;
                            // Final check this is the same layer
                            if (baseLayer != _baseLayer) return;
                            updateView();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }).start();
        }
    }

    private void updateView() {
        // If a download task exists then format the view for active downloads
        if (_downloader != null) {
            this.tvSources.setText(_downloader.getStatus());
            this.tvSources.setTextColor(_downloader.getStatusColor());
            if (_downloader.isDownloading()) {
                this.ivDownload.setVisibility(View.GONE);
                this.view.setBackgroundResource(R.drawable.download_background);
                this.pbActivity.setVisibility(View.VISIBLE);
                // A percentage of 0 shows the indeterminate spinning drawable, and any other value
                // switches to the determinate ring and sets the progress. The isIndeterminate
                // checks swap drawables only when the mode changes, so repeated updates just call
                // setProgress.
                if (_downloader.getPercentage() == 0) {
                    if (!pbActivity.isIndeterminate()) {
                        pbActivity.setIndeterminateDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.circle_anim));
                        pbActivity.setBackground(null);
                        pbActivity.setIndeterminate(true);
                        pbActivity.setProgressDrawable(null);
                    }
                } else {
                    if (pbActivity.isIndeterminate()) {
                        pbActivity.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.circle_shape));
                        pbActivity.setIndeterminate(false);
                        pbActivity.setProgressDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.circular_progress_bar));
                        pbActivity.setIndeterminateDrawable(null);
                    }
                    pbActivity.setProgress(_downloader.getPercentage());
                }
            } else {
                this.pbActivity.setVisibility(View.GONE);
                // When a download is no longer running, the icon is shown again only if it was
                // cancelled and the layer is downloadable; otherwise the icon keeps its current
                // visibility.
                if (_downloadable && _downloader.isCancelled()) {
                    ivDownload.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // If downloadable then activate download view
            if (_downloadable) {
                this.ivDownload.setVisibility(View.VISIBLE);
                this.view.setBackgroundResource(R.drawable.download_background);
            } else {
                this.ivDownload.setVisibility(View.GONE);
                this.view.setBackgroundColor(Color.WHITE);
            }
            this.pbActivity.setVisibility(View.GONE);
            // Sizes of 0 or 1 show only the sources; a size of 2048, for example, adds the
            // formatted size in parentheses after them.
            if (_baseLayer.getCacheSize() > 1) {
                String sourceSize = String.format("%s (%s)",
                        _baseLayer.getSources(),
                        PF_MemoryFormat.formatBytes(_baseLayer.getCacheSize()));
                this.tvSources.setText(sourceSize);
            } else {
                this.tvSources.setText(_baseLayer.getSources());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment so detached rows receive no events, which
        // keeps register and unregister paired.
        PF_Bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PF_Bus.unregister(this);
    }

    @Subscribe
    public void onDownloadUpdateEvent(PF_DownloadService.PF_DownloadUpdateEvent event) {
        // Events are matched by reference to the bound layer, so updates for other layers are
        // ignored.
        if (event.downloader.getBaseLayer() != _baseLayer) return;
        _downloader = event.downloader;
        updateView();
    }
}
