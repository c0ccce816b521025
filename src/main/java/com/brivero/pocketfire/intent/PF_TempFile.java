package com.brivero.pocketfire.intent;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brivero.firemapper.PF_Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

/**
 * A file under filesDir/export/ that is shared through FileProvider. The same sanitized name and
 * extension always give the same path, so a later writer overwrites an earlier one.
 */
public class PF_TempFile {

    // Mime Type
    private final String _extension;
    private final String _mimeType;

    // Write Cache
    private final File _outputFile;

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    //
    // C O N S T R U C T O R
    //
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    public PF_TempFile(Context context, String filename, String extension, String mimeType) {

        // OUTPUT DIRECTORY
        File filesDir = context.getFilesDir();
        File exportDir = new File(filesDir.getAbsolutePath() + "/export/");
        if (!exportDir.exists()) {
            // mkdir creates only the last level. A failure is logged and construction carries on.
            if (!exportDir.mkdir()) {
                PF_Log.e(this, "Unable to create export file");
            }
        }

        // Ensure Temporary Files and not increasing (remove files older than 92 hours)
        long ninety_two_hours = 92 * 60 * 60 * 1000;
        // 92 * 60 * 60 * 1000 = 331,200,000 ms, which fits in an int before widening to long.
        long currentTime = new Date().getTime();

        // Cleanup runs on every construction and removes any entry older than 92 hours, including
        // a stale file with this same name. listFiles returns null when the directory is missing
        // or unreadable.
        File[] files = exportDir.listFiles();
        if (files != null)
            for (File file : files) {
                if (currentTime - file.lastModified() > ninety_two_hours) {
                    if (!file.delete()) {
                        PF_Log.e(this, "Unable to delete file");
                    }
                }
            }

        // REGEX to filter non default name
        // @[^\w\s()-]+
        String safeFileName = filename.replaceAll("[^\\w\\s()-]+", "-");

        // Crop to 30 chars
        int whenToCut = 30;
        // Runs of other characters collapse into one "-", e.g. "Fire/Map: A" becomes "Fire-Map-
        // A". Names over 30 characters keep their first 29.
        if (safeFileName.length() > whenToCut)
            safeFileName = safeFileName.substring(0, whenToCut - 1);

        // Ensure filename, with a random integer
        if (safeFileName.isEmpty()) {
            // Sanitizing never empties a non-empty name, so this only fires for an empty input.
            // nextInt may be negative, giving e.g. "file-42".
            Random rand = new Random();
            safeFileName = "file" + rand.nextInt();
        }

        // Output File
        _extension = extension;
        _mimeType = mimeType;
        // extension is given without a leading dot, and one is added here.
        _outputFile = new File(exportDir.getAbsolutePath() + "/" + safeFileName + "." + extension);
    }

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    //
    // M E T H O D S
    //
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Get file
     */
    public File getFile() {
        return _outputFile;
    }

    /**
     * Get file path
     */
    public String getPath() {
        return _outputFile.getPath();
    }

    /**
     * Get File Extension (Eg jpg)
     */
    public String getExtension() {
        return _extension;
    }

    /**
     * Get Mime Type (Eg image/jpeg)
     */
    public String getMimeType() {
        return _mimeType;
    }

    /**
     * Delete Files
     */
    public void delete() {
        if (!_outputFile.delete()) {
            PF_Log.e(this, "Unable to delete file. " + _outputFile.getAbsolutePath());
        }
    }

    /**
     * Get File Outputstream
     */
    public FileOutputStream getOutputStream() throws IOException {
        return new FileOutputStream(_outputFile);
    }

    /**
     * Get File Inputstream
     */
    public FileInputStream getInputStream() throws IOException {
        return new FileInputStream(_outputFile);
    }

    public Uri getFileUri(Context context) {
        // getUriForFile throws IllegalArgumentException when no provider matches the authority or
        // the file lies outside its configured paths.
        return FileProvider.getUriForFile(
                context,
                "com.brivero.firemapper.enterprise.fileprovider",
                _outputFile);
    }
}
