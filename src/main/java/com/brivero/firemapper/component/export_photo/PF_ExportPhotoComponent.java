/*
 * Exports a single map photo feature as a JPEG image. Each registered photo add-on is asked in
 * turn for the bitmap. The photo overlay for the feature is drawn into a temporary file, EXIF data
 * for the feature is written into that file by path, and the file is then copied to the caller's
 * stream and deleted. Map sets are never exportable and getExportAction throws, so the only way
 * out is exportFeature. The export is offered only when the GPS photo feature is enabled and the
 * photo exists.
 */
package com.brivero.firemapper.component.export_photo;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.map.PF_ExifInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.photo.PF_PhotoService;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.action.PF_MessageListener;
import com.brivero.pocketfire.intent.PF_TempFile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PF_ExportPhotoComponent extends PF_Component implements PF_ExportAddon
{

	@Override
	public int priority()
	{
		return 90;
	}

	@Override
	public int getMenuDrawable(Context context)
	{
		return R.drawable.photo_menu;
	}

	@Override
	public int getFileDrawable(Context context)
	{
		return R.drawable.photo_file;
	}

	@Override
	public String getMimeType()
	{
		return "image/jpg";
	}

	@Override
	public String getFileExtension()
	{
		return "jpg";
	}

	@Override
	public String getFileType()
	{
		return "Photo";
	}

	@Override
	public String getTypeDescription()
	{
		return "Save Image File";
	}

	@Override
	public PF_ExportAction getExportAction()
	{
		throw new IllegalArgumentException("Not Supported");
	}

	@Override
	public boolean isEnabled(PF_AppFeatures appFeatures)
	{
		return appFeatures.gpsPhoto();
	}

	@Override
	public boolean canExportMapSet(Context context, PF_MapSet mapSet)
	{
		return false;
	}

	@Override
	public boolean canExportFeature(Context context, PF_MapFeature feature)
	{
		// Only map photo features qualify, and only when the photo service reports a stored photo
		// for them.
		if (! (feature instanceof PF_MapPhoto))
		{
			return false;
		}

		return PF_PhotoService.hasPhoto(context, (PF_MapPhoto) feature);
	}

	@Override
	public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception
	{
		// The cast relies on canExportFeature having passed, because any other feature type throws
		// here.
		PF_MapPhoto mapPhoto = (PF_MapPhoto) feature;
		PF_TempFile tempPhotoFile = new PF_TempFile(context, "photo", "jpg", "image/jpeg");
		Bitmap photo = null;
		// The first add-on that returns a non-null bitmap wins, in the order getAddons returns
		// them.
		for(PF_PhotoAddon photoAddon : PF_ComponentManager.getAddons(PF_PhotoAddon.class))
		{
			photo = photoAddon.getPhoto(context, mapPhoto, new PF_MessageListener());
			if (photo != null)
			{
				break;
			}
		}


		// When no add-on yields a photo, nothing is written to the caller's stream and no error is
		// raised.
		if (photo == null)
		{
			return;
		}

		FileOutputStream photoOutputStream = tempPhotoFile.getOutputStream();
		PF_PhotoOverlay overlay = new PF_PhotoOverlay(photo);
		overlay.feature(mapPhoto).toStream(photoOutputStream);
		// The JPEG stream is closed before writeExif so that the image is complete on disk when
		// the EXIF data is written into the file.
		photoOutputStream.close();
		PF_ExifInfo.writeExif(context, tempPhotoFile.getPath(), mapPhoto);

		final byte[] buffer = new byte[8192];
		InputStream inputStream = tempPhotoFile.getInputStream();
		int len;
		// Copies in 8 KB chunks until read reports no more bytes.
		while ((len = inputStream.read(buffer)) > 0)
		{
			outputStream.write(buffer, 0, len);
		}
		inputStream.close();
		// The caller's stream is left open; only the temporary file's streams are closed here.
		tempPhotoFile.delete();
	}
}
