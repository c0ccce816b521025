/*
 * Upload contract in which canUploadFeatures decides for a whole batch whether upload is possible.
 * uploadPhoto turns a photo and its bitmap into a PF_MapFeature, while uploadLines and
 * uploadPoints take and return PF_MapFeatures. Each upload call takes a PF_Listener and may throw
 * any Exception.
 */
package com.brivero.firemapper.addons;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.action.PF_Listener;

public interface PF_UploadAddon
{
	boolean canUploadFeatures(Context context, Iterable<PF_MapFeature> features);

	PF_MapFeature uploadPhoto(Context context, PF_MapPhoto photo, Bitmap bmp, PF_Listener listener) throws Exception;

	PF_MapFeatures uploadLines(Context context, PF_MapFeatures features, PF_Listener listener) throws Exception;

	PF_MapFeatures uploadPoints(Context context, PF_MapFeatures features, PF_Listener listener) throws Exception;
}
