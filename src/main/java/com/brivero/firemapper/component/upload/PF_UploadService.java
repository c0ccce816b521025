/*
 * Keeps four queues of map features, for points, lines, areas and photos, and sends them through
 * every registered upload addon on one low-priority background thread. uploadFeatures filters and
 * queues features, then starts the thread, which calls uploadNext until all queues are empty; each
 * call sends one batch of points, else lines, else areas, else a single photo. Afterwards
 * deleteFeatures rebuilds each sent feature in its uploaded form and posts it to the map service
 * on the main thread. Progress, success and failure go to the uploading addons, and each queue is
 * guarded by locking the list itself.
 */
package com.brivero.firemapper.component.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_UploadAddon;
import com.brivero.firemapper.addons.PF_UploadingAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.photo.PF_PhotoService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;

/**
 * Queues map features and uploads them through the upload addons
 * in a background thread.
 */
public class PF_UploadService implements PF_Listener {
	private static final String TAG = "PF_UploadService";
	/**
	 * Single shared instance, created on the first getInstance call with a non-null context.
	 */
	private static PF_UploadService UPLOAD_SERVICE;

	private Context _appContext;
	final private PF_MapFeatures _points = new PF_MapFeatures();
	final private PF_MapFeatures _lines = new PF_MapFeatures();
	final private PF_MapFeatures _photos = new PF_MapFeatures();
	final private PF_MapFeatures _areas = new PF_MapFeatures();
	private Thread _thread = null;

	private static final int MAX_POINT_BATCH_SIZE = 100;
	private static final int MAX_LINE_BATCH_SIZE = 20;

	private PF_UploadService() { }

	public static PF_UploadService getInstance(Context appContext) {
		// With a null context the error is logged and the existing instance is returned as is,
		// which is still null if no earlier call created it.
		if(appContext == null) {
			PF_Log.e(PF_UploadService.class, "Context used to access PF_UploadService must not be null");
			return UPLOAD_SERVICE;
		}

		// Create instance if doesn't exist
		if(UPLOAD_SERVICE == null)
			UPLOAD_SERVICE = new PF_UploadService();

		// Each call replaces the stored context with the application context of the one passed in,
		// so the service does not hold an activity.
		UPLOAD_SERVICE._appContext = appContext.getApplicationContext();
		return UPLOAD_SERVICE;
	}
	
	/**
	 * Builds the progress title from the queue sizes: with one kind queued it names that kind, so
	 * 3 points give "Uploading 3 Points..." and 1 line gives "Uploading 1 Line...", while 2 points
	 * and 1 photo give "Uploading 3 Features..."; empty queues give "Upload Complete".
	 */
	private String getUploadTitle() {
		// Calculate how many points etc
		int p = _points.size();
		int l = _lines.size();
		int ph = _photos.size();
		int a = _areas.size();

		int c = p + l + ph + a;
		int s = 0;

		if(p > 0) s++;
		if(l > 0) s++;
		if(ph > 0) s++;
		if(a > 0) s++;

		if(s == 0)
			return "Upload Complete";
		else if(s == 1) {
			if(p > 0)
				return "Uploading " + c + (c == 1 ? " Point..." : " Points...");
			else if(l > 0)
				return "Uploading " + c + (c == 1 ? " Line..." : " Lines...");
			else if(a > 0)
				return "Uploading " + c + (c == 1 ? " Area..." : " Areas...");
			else
				return "Uploading " + c + (c == 1 ? " Photo..." : " Photos...");
		} else {
			return "Uploading " + c + " Features...";
		}
	}

	@Override
	public void onStatus(PF_Status status) {
		Log.i(TAG, status.message());

		String title = getUploadTitle();
		for(PF_UploadingAddon addon : PF_ComponentManager.getAddons(PF_UploadingAddon.class)) {
			// A failing addon is logged and skipped, so the others still receive the status.
			try {
				addon.onUploading(_appContext, status, title);
			} catch (Exception e) {
				PF_Log.e(addon, e);
			}
		}
	}

	private void onComplete() {
		for(PF_UploadingAddon addon : PF_ComponentManager.getAddons(PF_UploadingAddon.class)) {
			try {
				addon.onUploadSuccess(_appContext);
			} catch (Exception e) {
				PF_Log.e(addon, e);
			}
		}
		PF_MessageService.info("Feature Upload Complete!");
	}

	/**
	 * Called when the retry limit is passed; the error text reaches every uploading addon and the
	 * user message.
	 */
	private void onFailed(String error) {
		for(PF_UploadingAddon addon : PF_ComponentManager.getAddons(PF_UploadingAddon.class)) {
			try {
				addon.onUploadFailed(_appContext, error);
			} catch (Exception e) {
				PF_Log.e(addon, e);
			}
		}

		PF_MessageService.error("Upload Failed! " + error);
	}

	/**
	 * Each queue is locked and checked on its own, so the answer reflects each list at the moment
	 * it was checked.
	 */
	private boolean isQueued() {
		synchronized (_points) {
			if(_points.size() > 0)
				return true;
		}

		synchronized (_lines) {
			if(_lines.size() > 0)
				return true;
		}

		synchronized (_areas) {
			if(_areas.size() > 0)
				return true;
		}

		synchronized (_photos) {
			if(_photos.size() > 0)
				return true;
		}

		return false;
	}

	/**
	 * Takes a batch from the first non-empty queue in the order points, lines, areas, photos and
	 * sends only that batch, so lines wait until no points remain. Batches are copied under the
	 * lock and uploaded outside it, so uploadFeatures can keep adding in the meantime.
	 */
	private void uploadNext() throws Exception {
		PF_UploadAddon[] addons = PF_ComponentManager.getAddons(PF_UploadAddon.class);

		PF_MapFeatures points = null;
		synchronized (_points) {
			if(_points.size() > 0) {
				points = new PF_MapFeatures();
				for(PF_MapFeature f : _points) {
					points.add(f);
					// Copying stops once the batch grows past MAX_POINT_BATCH_SIZE, and the rest
					// stay queued for later passes.
					if(points.size() > MAX_POINT_BATCH_SIZE)
						break;
				}
			}
		}

		if(points != null) {
			uploadPoints(addons, points);
			return;
		}

		PF_MapFeatures lines = null;
		synchronized (_lines) {
			if(_lines.size() > 0) {
				lines = new PF_MapFeatures();
				for(PF_MapFeature f : _lines) {
					lines.add(f);
					if(lines.size() > MAX_LINE_BATCH_SIZE)
						break;
				}
			}
		}
		if(lines != null) {
			uploadLines(addons, lines);
			return;
		}

		PF_MapFeatures areas = null;
		synchronized (_areas) {
			if(_areas.size() > 0) {
				areas = new PF_MapFeatures();
				for(PF_MapFeature f : _areas) {
					areas.add(f);
					// Areas are batched with the line size limit.
					if(areas.size() > MAX_LINE_BATCH_SIZE)
						break;
				}
			}
		}
		if(areas != null) {
			uploadAreas(addons, areas);
			return;
		}

		PF_MapFeature photo = null;
		synchronized (_photos) {
			// Photos go one at a time, taken from the head of the queue.
			if(_photos.size() > 0)
				photo = _photos.get(0);
		}
		if(photo != null) {
			uploadPhoto(addons, (PF_MapPhoto)photo);
			// The photo leaves the queue only after uploadPhoto returns; if it throws, the photo
			// stays at the head and is tried again on the next pass.
			synchronized (_photos) {
				_photos.remove(photo);
			}
		}
	}

	/**
	 * Start the upload thread if it is not already running.
	 */
	private synchronized void startUploader() {
		// Synchronized so that two callers cannot both see no live thread and start two uploaders.
		if(_thread != null && _thread.isAlive())
			return;

		// Upload queued features in another thread, retrying with increasing delays on failure.
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The counter starts at 3, so retry delays run from 2^3 = 8 seconds, doubling
					// up to 1024 seconds, and the ninth failure in a run gives up; it is not reset
					// after a successful batch.
					int retryCount = 3;

					// Each pass sends one batch; the loop goes on until every queue is empty.
					while(isQueued()) {
						try {
							uploadNext();
						} catch (Exception e) {
							PF_Log.e(this, e);
							// Giving up clears the thread reference so a later uploadFeatures call
							// can start a new uploader; the queues keep their features.
							if(retryCount > 10) {
								onFailed(e.toString());
								_thread = null;
								return;
							}
							long secs = (long) Math.pow(2, retryCount);
							onStatus(PF_Status.error(e.getLocalizedMessage() + "\n(Retrying in " + secs + " seconds...)"));
							retryCount++;
							// A failed batch was not removed from its queue, so the next pass of
							// the loop retries the same batch.
							Thread.sleep(secs * 1000);
						}
					}

					onComplete();
				} catch (Exception e) {
					PF_Log.e(this, e);
				}

				Log.i(TAG, "Uploading finished");
				_thread = null;
			}
		});
		_thread.setName("PF_UploadService");
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
	}

	/**
	 * Returns true as soon as one addon accepts the features; addons that throw are logged and
	 * treated as refusing.
	 */
	public boolean canUploadFeatures(Iterable<PF_MapFeature> features) {
		for(PF_UploadAddon addon : PF_ComponentManager.getAddons(PF_UploadAddon.class)) {
			try {
				if(addon.canUploadFeatures(_appContext, features))
					return true;
			} catch (Exception e) {
				PF_Log.e(addon, e);
			}
		}

		return false;
	}

	/**
	 * Queues each uploadable feature in the list for its type, then starts the uploader; features
	 * already queued are not added twice.
	 */
	public void uploadFeatures(Iterable<PF_MapFeature> features) {
		for(PF_MapFeature f : features) {
			// Ignore features that can not be uploaded
			if(!f.canUpload() || !f.canDelete()
			|| f.deleted || f.uploaded)
				continue;

			if(f instanceof PF_MapPoint) {
				synchronized (_points) {
					if(!_points.contains(f))
						_points.add(f);
				}
				continue;
			} else if(f instanceof PF_MapLine) {
				synchronized (_lines) {
					if(!_lines.contains(f))
						_lines.add(f);
				}
				continue;
			} else if(f instanceof PF_MapPhoto) {
				// A photo whose image is not stored locally is dropped instead of queued, since
				// uploadPhoto needs the bitmap.
				if(PF_PhotoService.hasPhoto(_appContext, (PF_MapPhoto)f)) {
					synchronized (_photos) {
						if(!_photos.contains(f))
							_photos.add(f);
					}
				}
				continue;
			} else if(f instanceof PF_MapArea) {
				synchronized (_areas) {
					if(!_areas.contains(f))
						_areas.add(f);
				}
				continue;
			}

			// Any other feature type ends the whole call: features queued before it stay queued,
			// but this call does not start the uploader.
			throw new IllegalArgumentException("Unsupported Feature Type for Upload");
		}

		startUploader();
	}

	/**
	 * Every addon that accepts the batch uploads it and returns the features it sent, and
	 * deleteFeatures receives their union.
	 */
	private void uploadPoints(PF_UploadAddon[] addons, PF_MapFeatures features) throws Exception {
		PF_MapFeatures deleteList = new PF_MapFeatures();
		for(PF_UploadAddon addon : addons) {
			if(!addon.canUploadFeatures(_appContext, features))
				continue;
			deleteList.addAll(addon.uploadPoints(_appContext, features, this));
		}

		// Delete features that have been successfully uploaded
		deleteFeatures(features, deleteList);

		// Remove features from list of features to be uploaded
		synchronized (_points) {
			// Removal happens only after deleteFeatures succeeds, so a batch that throws stays
			// queued for a retry.
			_points.removeAll(features);
		}
	}

	private void uploadLines(PF_UploadAddon[] addons, PF_MapFeatures features) throws Exception {
		PF_MapFeatures deleteList = new PF_MapFeatures();

		if(features.size() > 0) {
			for(PF_UploadAddon addon : addons) {
				if(!addon.canUploadFeatures(_appContext, features))
					continue;
				deleteList.addAll(addon.uploadLines(_appContext, features, this));
			}
		}

		// Delete features that have been successfully uploaded
		deleteFeatures(features, deleteList);

		// Remove features from list of features to be uploaded
		synchronized (_lines) {
			_lines.removeAll(features);
		}
	}

	private void uploadPhoto(PF_UploadAddon[] addons, PF_MapPhoto feature) throws Exception {
		PF_MapFeatures deleteList = new PF_MapFeatures();
		Bitmap photo = PF_PhotoService.getPhoto(_appContext, feature, this);
		if(photo == null)
			throw new Exception("Photo is not available");

		// Addons receive the bitmap produced by PF_PhotoOverlay for this feature, not the stored
		// image.
		PF_PhotoOverlay overlay = new PF_PhotoOverlay(photo).feature(feature);
		photo = overlay.toBitmap();

		for(PF_UploadAddon addon : addons) {
			if(!addon.canUploadFeatures(_appContext, PF_MapFeatures.fromFeature(feature)))
				continue;
			deleteList.add(addon.uploadPhoto(_appContext, feature, photo, this));
		}

		// Delete features that have been successfully uploaded
		deleteFeatures(PF_MapFeatures.fromFeature(feature), deleteList);
	}

	private void uploadAreas(PF_UploadAddon[] addons, PF_MapFeatures features) throws Exception {
		PF_MapFeatures deleteList = new PF_MapFeatures();

		if(features.size() > 0) {
			for(PF_UploadAddon addon : addons) {
				if(!addon.canUploadFeatures(_appContext, features))
					continue;
				deleteList.addAll(addon.uploadLines(_appContext, features, this));
			}
		}

		// Delete features that have been successfully uploaded
		deleteFeatures(features, deleteList);

		// Remove features from list of features to be uploaded
		synchronized (_areas) {
			_areas.removeAll(features);
		}
	}

	/**
	 * Rebuilds every feature of the batch in its uploaded form, stamped with the current track,
	 * and posts the rebuilt list to the map service on the main thread; uploadedFeatures only
	 * decides a log line and which feature gets selected.
	 */
	private void deleteFeatures(PF_MapFeatures uploadFeatures, final PF_MapFeatures uploadedFeatures) throws Exception {
		final PF_MapFeatures deleteList = new PF_MapFeatures();
		PF_Track t = PF_MyTrackService.getInstance(_appContext).getTrack();
		for(PF_MapFeature f : uploadFeatures) {
			// A deleted or non-deletable feature aborts the whole batch before anything is posted,
			// leaving it queued.
			if(f.deleted)
				throw new Exception("Uploaded feature is already deleted");
			if(!f.canDelete())
				throw new Exception("Can not delete uploaded feature!");

			if(f instanceof PF_MapPoint) {
				PF_MapPointBuilder builder = new PF_MapPointBuilder();
				builder.uploaded((PF_MapPoint)f, t);
				deleteList.add(new PF_MapPoint(builder));
			} else if(f instanceof PF_MapLine) {
				PF_MapLineBuilder builder = new PF_MapLineBuilder();
				builder.uploaded((PF_MapLine)f, t);
				deleteList.add(new PF_MapLine(builder));
			} else if(f instanceof PF_MapPhoto) {
				PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
				builder.uploaded((PF_MapPhoto)f, t);
				deleteList.add(new PF_MapPhoto(builder));
			} else if(f instanceof PF_MapArea) {
				PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
				builder.uploaded((PF_MapArea)f, t);
				deleteList.add(new PF_MapArea(builder));
			} else {
				throw new Exception("Invalid Feature Type");
			}
		}

		if(deleteList.size() == 0)
			throw new Exception("No features to delete");
		// A shortfall is only logged, and every feature in the batch is still rebuilt and posted.
		if(uploadedFeatures.size() < deleteList.size()) {
			PF_Log.e(this, "Not all features were uploaded");
		}
		
		// Update features on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				PF_MapService.getInstance(_appContext).updateFeatures(deleteList);
				// With exactly one uploaded feature the editor selects it, using the object the
				// addon returned rather than the rebuilt one.
				if(uploadedFeatures.size() == 1)
					PF_EditorService.getInstance(_appContext).setSelectedFeature((PF_Feature)uploadedFeatures.get(0));
			}			
		});
	}
}
