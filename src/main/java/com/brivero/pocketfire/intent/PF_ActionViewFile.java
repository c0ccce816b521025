/*
 * Builds an ACTION_VIEW intent for one temporary file, granting read and write access to its URI
 * and typing it with the file's MIME type.
 */
package com.brivero.pocketfire.intent;

import android.content.Context;
import android.content.Intent;

public class PF_ActionViewFile extends Intent {
    public PF_ActionViewFile(Context context, PF_TempFile file) {
        super(Intent.ACTION_VIEW);
        // Grant access to the file URI
        this.addFlags(FLAG_GRANT_READ_URI_PERMISSION);
        this.addFlags(FLAG_GRANT_WRITE_URI_PERMISSION);
        this.setDataAndType(file.getFileUri(context), file.getMimeType());
    }
}
