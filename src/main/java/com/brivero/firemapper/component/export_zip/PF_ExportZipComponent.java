/*
 * Packs a map set's whole folder into a zip archive written to the caller's stream. The export
 * action finds the map folder and walks it recursively. Each regular file becomes an entry named
 * by its path relative to the folder's parent, so every entry name begins with the map folder's
 * own name. Directories get no entries of their own, so empty folders do not appear in the
 * archive. Single-feature export always throws, as does the menu drawable, and the add-on is
 * enabled by the exportZip feature flag.
 */
package com.brivero.firemapper.component.export_zip;

import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PF_ExportZipComponent extends PF_Component implements PF_ExportAddon
{

	@Override
	public int priority()
	{
		return 80;
	}

	@Override
	public int getMenuDrawable(Context context)
	{
		throw new IllegalStateException("Not Supported");
	}

	@Override
	public int getFileDrawable(Context context)
	{
		return R.drawable.zip_folder;
	}

	@Override
	public String getMimeType()
	{
		return "application/zip";
	}

	@Override
	public String getFileExtension()
	{
		return "zip";
	}

	@Override
	public String getFileType()
	{
		return "ZIP Folder";
	}

	@Override
	public String getTypeDescription()
	{
		return "Save all the map data in a compressed zip file.";
	}

	@Override
	public PF_ExportAction getExportAction()
	{
		// The anonymous action ties the export back to this add-on and performs the whole map set
		// export.
		return new PF_ExportFileAction()
		{

			@Override
			public PF_ExportAddon getExportAddon()
			{
				return PF_ExportZipComponent.this;
			}

			@Override
			public void exportMapSet(Context context, PF_MapSet mapSet, OutputStream os, PF_Listener listener) throws Exception
			{
				listener.onStatus(PF_Status.info("Generating Compressed FireMap file..."));
				// The status message is sent before any data is written, and the buffered wrapper
				// sits between the zip stream and the caller's stream.
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(os));
				PF_Folder folder = mapSet.getMapID().getFolder(context);
				if (! folder.exists())
				{
					throw new IOException("Map folder is empty.");
				}
				File file = folder.toFile();
				String parent = file.getParent();
				if (parent == null)
				{
					throw new IOException("No Parent Folder!");
				}
				// Adding one drops the separator after the parent path. For example, folder
				// /data/maps/M1 has parent /data/maps (10 characters), so prefixLen is 11 and
				// /data/maps/M1/a.json is stored as "M1/a.json".
				zipSubFolder(out, file, parent.length() + 1);

				// finish writes the zip central directory, and closing the zip stream also closes
				// the caller's stream through the buffered wrapper.
				out.finish();
				out.flush();
				out.close();
			}
		};
	}

	@Override
	public boolean isEnabled(PF_AppFeatures appFeatures)
	{
		return appFeatures.exportZip();
	}

	@Override
	public boolean canExportMapSet(Context context, PF_MapSet mapSet)
	{
		return true;
	}

	@Override
	public boolean canExportFeature(Context context, PF_MapFeature feature)
	{
		return false;
	}

	@Override
	public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception
	{
		throw new Exception("Not Supported!");
	}

	/**
	 * Recurses into subfolders with the same prefixLen, so nested files keep their full path below
	 * the parent.
	 */
	private void zipSubFolder(ZipOutputStream out, File folder, int prefixLen) throws IOException
	{
		File[] files = folder.listFiles();
		// listFiles gives null for a non-directory or a read failure, and both cases are treated
		// like an empty folder.
		if (files == null || files.length == 0)
		{
			return;
		}

		// One 2 KB buffer is reused for every file at this level, and each recursive call
		// allocates its own.
		int BUFFER = 2048;
		byte data[] = new byte[BUFFER];

		for (File file : files)
		{
			if (! file.isDirectory())
			{
				String path = file.getPath();
				String zipPath = path.substring(prefixLen);
				FileInputStream fi = new FileInputStream(path);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(zipPath);
				// Each entry keeps the file's last-modified time.
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0,	BUFFER)) != - 1)
				{
					out.write(data, 0, count);
				}
				origin.close();
				out.closeEntry();
			}
			else
			{
				zipSubFolder(out, file, prefixLen);
			}
		}
	}
}
