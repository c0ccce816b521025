package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.search.PF_Status;

/**
 * Addon notified about upload progress, failure with its error message, and success.
 */
public interface PF_UploadingAddon
{
	void onUploading(Context context, PF_Status status, String title);
	void onUploadFailed(Context context, String error);
	void onUploadSuccess(Context context);
}
