/*
 * Photo storage contract that lists stored photos as PF_File entries and checks for, reads and
 * adds a PF_MapPhoto's bitmap. Listing throws only IOException, while the other three calls may
 * throw any Exception.
 */
package com.brivero.firemapper.addons;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.IOException;

public interface PF_PhotoAddon
{
	PF_File[] getPhotos(Context context) throws IOException;

	/**
	 * The returned bitmap and the listener may both be null, so callers must check the result
	 * before using it.
	 */
	@Nullable
	Bitmap getPhoto(Context context, PF_MapPhoto photo, @Nullable PF_Listener listener) throws Exception;

	void addPhoto(Context context, PF_MapPhoto photo, Bitmap bitmap) throws Exception;

	boolean hasPhoto(Context context, PF_MapPhoto photo) throws Exception;
}
