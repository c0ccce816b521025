/*
 * Appends text records of feature updates and upload progress to log files kept per map, when the
 * organisation settings turn logging on. onMapSetChange controls the writers: a null map set
 * closes them, while a new map set closes the old ones and, if logging is enabled, opens three
 * writers in that map's folder for points, lines and uploads. Each event callback writes only to a
 * writer that is open, so with logging off, or after a failed open, its output is dropped. Write
 * errors are logged, not thrown.
 */
package com.brivero.firemapper.component.log;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_UploadingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.search.PF_Status;

import java.io.Writer;

public class PF_LogComponent extends PF_Component implements PF_FeatureUpdateAddon, PF_MapSetAddon, PF_OrganisationAddon, PF_UploadingAddon
{
	/**
	 * Read only when a map set opens, so a settings change takes effect at the next map set
	 * change.
	 */
	private boolean enabled;
	private Writer pointLog;
	private Writer lineLog;
	private Writer uploadLog;

	@Override
	public void onOrganisationChanged(Context context, PF_ConfigFile config)
	{
		enabled = config.appFeatures.logging();
	}

	@Override
	public void onUploading(Context context, PF_Status status, String title)
	{
		try
		{
			if(uploadLog != null)
			{
				// Upload records are written with no separator, unlike feature records, which each
				// end in a comma and newline.
				uploadLog.write(status.toString());
			}
		} catch(Exception e)
		{
			PF_Log.e(this, e);
		}
	}

	@Override
	public void onUploadSuccess(Context context)
	{
		try
		{
			if(uploadLog != null)
			{
				uploadLog.write("Upload Complete");
			}
		} catch(Exception e)
		{
			PF_Log.e(this, e);
		}
	}

	@Override
	public void onUploadFailed(Context context, String error)
	{
		try
		{
			if(uploadLog != null)
			{
				uploadLog.write("Upload Failed");
			}
		} catch(Exception e)
		{
			PF_Log.e(this, e);
		}
	}

	@Override
	public void onFeatureUpdate(Context context, PF_MapFeatures mapFeatures)
	{
		try
		{
			for(PF_MapFeature feature : mapFeatures)
			{
				// Features that are neither points nor lines are not logged.
				if(feature instanceof PF_MapPoint)
				{
					if(pointLog != null)
					{
						pointLog.write(feature.toString());
						pointLog.write(",\n");
					}
				} else if(feature instanceof PF_MapLine)
				{
					if(lineLog != null)
					{
						lineLog.write(feature.toString());
						lineLog.write(",\n");
					}
				}
			}
		} catch(Exception e)
		{
			PF_Log.e(this, e);
		}
	}

	@Override
	public void onMapSetChange(Context context, PF_MapSet mapSet)
	{
		if(mapSet == null)
		{
			closeLogs();
		} else
		{
			openLogs(context, mapSet.getMapID());
		}
	}

	/**
	 * Synchronized with closeLogs, so opening and closing writers cannot interleave.
	 */
	private synchronized void openLogs(Context context, PF_MapID mapID)
	{
		if(!enabled)
		{
			closeLogs();
			return;
		}

		// Writers from a previous map set are closed first, so each map writes to its own files.
		closeLogs();
		if(pointLog == null)
		{
			try
			{
				// Each writer opens in its own try block, so one failed file leaves only that
				// writer null while the others still open.
				pointLog = mapID.getFolder(context).getFile("logs/points").writer(true);
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
		}

		if(lineLog == null)
		{
			try
			{
				lineLog = mapID.getFolder(context).getFile("logs/lines").writer(true);
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
		}

		if(uploadLog == null)
		{
			try
			{
				uploadLog = mapID.getFolder(context).getFile("logs/upload").writer(true);
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
		}
	}

	private synchronized void closeLogs()
	{
		if(pointLog != null)
		{
			try
			{
				// A writer that fails to close is still set to null, so it is never written to
				// again.
				pointLog.close();
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
			pointLog = null;
		}
		if(lineLog != null)
		{
			try
			{
				lineLog.close();
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
			lineLog = null;
		}
		if(uploadLog != null)
		{
			try
			{
				uploadLog.close();
			} catch(Exception e)
			{
				PF_Log.e(this, e);
			}
			uploadLog = null;
		}
	}
}
