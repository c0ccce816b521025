/*
 * Builds an ACTION_SEND intent that shares one temporary file. The file name becomes the subject,
 * and the profile's default addresses are added only when there are any. The intent grants read
 * and write access to the file's URI and sets that URI both as data and as EXTRA_STREAM.
 */
package com.brivero.pocketfire.intent;

import android.content.Context;
import android.content.Intent;

import com.brivero.pocketfire.profile.PF_Profile;

public class PF_ActionSendFile extends Intent {

    public PF_ActionSendFile(Context context, PF_TempFile file) {
        super(Intent.ACTION_SEND);

        // Build Email Subject
        this.putExtra(Intent.EXTRA_SUBJECT, file.getFile().getName());

        // Setup Default Email Address
        PF_Profile profile = PF_Profile.getInstance(context);
        String [] emailsDefault = profile.getDefaultEmails();
        if (emailsDefault.length > 0)
            this.putExtra(Intent.EXTRA_EMAIL, emailsDefault);

        // Grant access to the file URI and attach it
        this.addFlags(FLAG_GRANT_READ_URI_PERMISSION);
        this.addFlags(FLAG_GRANT_WRITE_URI_PERMISSION);
        this.setDataAndType(file.getFileUri(context), file.getMimeType());
        this.putExtra(Intent.EXTRA_STREAM, file.getFileUri(context));
    }
}
