/*
 * Uploads and fetches photo attachments for features of a feature layer, keeping a local JPEG copy
 * of each photo in a temp file named from the layer ID and localID. addPhoto caches the image,
 * then posts it to the feature's addAttachment endpoint. getPhoto tries an image URL attribute
 * first, then the cache, then lists the feature's attachments and downloads the first one. Cache
 * writes run on a background thread, so a read soon after a write may not find the file yet.
 */
package com.brivero.firemapper.component.feature_layer.geolayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.sync_layers.PF_GetRequest;
import com.brivero.firemapper.component.sync_layers.PF_PostRequest;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.intent.PF_FileName;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class PF_FeatureLayerPhoto {

	/**
	 * Being synchronized static, calls from all threads run one at a time. The upload uses JPEG
	 * quality 90, while the cached copy uses 100.
	 */
	public synchronized static void addPhoto(PF_FeatureLayer layer, Context context, long id, PF_MapPhoto photo, Bitmap image, PF_Listener callback) throws Exception {
		storeImageToCache(context, image, photo);
		PF_PostRequest post = new PF_PostRequest(layer.layerUrl);
		post.appendUrl(id + "/addAttachment");
		post.authorization(layer.authorization);
		post.token(layer.token);
		post.attempts(5);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		String fileName = PF_FileName.getFileName(photo, "") + ".jpg";
		post.attachment(stream.toByteArray(), fileName, "image/jpeg");
		JsonObject json = post.jsonResponse(context);
		// A false success flag raises an exception; the cached copy written above stays in place.
		if(!json.get("addAttachmentResult").getAsJsonObject().get("success").getAsBoolean()) {
			throw new Exception("Attachment upload failed!");
		}
	}


	/**
	 * Uses reference equality, so the photo must belong to this exact layer object. The layer must
	 * also be a photo layer with a non-empty featureIdField, because attachment requests address
	 * features by localID.
	 */
	public static boolean hasPhoto(PF_FeatureLayer layer, PF_MapPhoto photo) {
		PF_LayerInfo layerInfo = photo.getLayerInfo();
		if(layerInfo != layer) {
			return false;
		}
		if(!layer.isPhotoLayer) {
			return false;
		}
		return layer.featureIdField != null && layer.featureIdField.length() != 0;
	}


	public static Bitmap getPhoto(PF_FeatureLayer layer, Context context, PF_MapPhoto photo, PF_Listener callback) throws Exception {
		if(!hasPhoto(layer, photo)) {
			return null;
		}
		if(photo.fields != null) {
			// Photos with an image URL attribute skip the cache entirely: the result is neither
			// read from nor stored to it, and no token or authorization is attached.
			String imageUrl = photo.fields.get(layer.imageUrlField);
			if(imageUrl != null) {
				PF_GetRequest get = new PF_GetRequest(new URL(imageUrl));
				if(callback != null) callback.onStatus(PF_Status.info("Downloading Photo..."));
				return get.imageResponse(context);
			}

		}

		Bitmap alreadyCached = getImageFromCache(context, photo);
		if(alreadyCached != null) {
			return alreadyCached;
		}

		if(callback != null) callback.onStatus(PF_Status.info("Checking Attachments..."));
		long featureID = photo.localID;
		PF_GetRequest get = new PF_GetRequest(layer.layerUrl, featureID + "/attachments");
		get.token(layer.token);
		get.authorization(layer.authorization);
		JsonObject json = get.jsonResponse(context);
		JsonArray infos = json.getAsJsonArray("attachmentInfos");
		// An empty attachment list raises an exception rather than returning null.
		if(infos.size() < 1) {
			throw new Exception("No photo attachment for feature");
		}
		// Only the first attachment is considered, and it must be image/jpg or image/jpeg.
		JsonObject photoInfo = infos.get(0).getAsJsonObject();
		String contentType = photoInfo.get("contentType").getAsString();
		if(!(contentType.equals("image/jpg")) && !(contentType.equals("image/jpeg"))) {
			throw new Exception("Invalid Content type "+contentType+" for attachment");
		}
		long attachmentID = photoInfo.get("id").getAsLong();
		PF_GetRequest photoRequest = new PF_GetRequest(layer.layerUrl, featureID + "/attachments/" + attachmentID);
		photoRequest.token(layer.token);
		photoRequest.authorization(layer.authorization);
		Bitmap bitmap = photoRequest.imageResponse(context);
		// Stored after download, so the next call for this photo can be served from the cache.
		storeImageToCache(context, bitmap, photo);
		return bitmap;
	}

	/**
	 * Errors are logged and null is returned, so a cache problem falls back to downloading.
	 */
	private static Bitmap getImageFromCache(Context context, PF_MapPhoto photo) {
		try {
			File file = getCacheFile(context, photo);
			if(file.exists()) {
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} catch (Exception e) {
			PF_Log.e("PF_FeatureLayerPhoto", "Unable to download from cache", e);
		}
		return null;
	}


	/**
	 * Fire-and-forget: the caller does not wait and failures are only logged. The bitmap is
	 * compressed after the caller has returned, so it must remain usable until then.
	 */
	private static void storeImageToCache(final Context context, final Bitmap image, final PF_MapPhoto photo) {
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = getCacheFile(context, photo);
					FileOutputStream fos = new FileOutputStream(file);
					image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e) {
					PF_Log.e(this, "Unable to save to cache", e);
				}
			}
		});
		task.setName("PF_PhotoCache");
		task.setPriority(Thread.MIN_PRIORITY);
		task.start();
	}


	/**
	 * The file name is "<layerID>_<localID>"; for example, layer 3 and localID 42 give "3_42".
	 */
	private static File getCacheFile(Context context, PF_MapPhoto photo) {
		PF_TempFile tempFile = new PF_TempFile(context, photo.getLayerInfo().getLayerID() + "_" + photo.localID, "photo", "image/jpg");
		return tempFile.getFile();
	}
}
