package com.brivero.pocketfire.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.profile.PF_Profile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An Intent subclass, so it is passed straight to startActivity. Only the base Intent state
 * survives parceling.
 */
public class PF_MapSetEmail extends Intent {


    // Context
    private Activity activity;

    /**
     * EMAIL (ACTION_SEND_MULTIPLE)
     * -----
     * EXTRA_SUBJECT The title of the MapSet
     * EXTRA_TEXT The map name, dates and notes
     * EXTRA_EMAIL Profile default emails
     * EXTRA_STREAM Attached files
     */
    private ArrayList<Uri> uris;

    /**
     * Construct an intent for emailing a map set,
     */
    public PF_MapSetEmail(PF_MapSet mapSet, Activity activity, PF_Profile profile) {
        // PASS THROUGH
        super(Intent.ACTION_SEND_MULTIPLE);
        // activity and uris are not written to the parcel, so addFile works only on an instance
        // made by this constructor.
        this.activity = activity;

        // SET DATA
        setType("text/plain");

        // SUBJECT
        putExtra(Intent.EXTRA_SUBJECT, "FireMapper - " + mapSet.getTitle());

        // Read/Write Permission
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // RECIPIENTS
        if (profile.getDefaultEmails().length > 0)
            putExtra(Intent.EXTRA_EMAIL, profile.getDefaultEmails());

        // MESSAGE
        StringBuilder message = new StringBuilder();
        // Locale.US keeps English month names whatever the device locale. The leading space and
        // the three spaces before the time appear in the message as written.
        DateFormat formatter = new SimpleDateFormat(" d MMM yyyy   HH:mm", Locale.US);

        // getMapName and getMapNotes must not be null, because their length is read. Empty ones
        // drop their line, as null dates do.
        if (mapSet.getMapName().length() > 0)
            message.append("Map Name: " + mapSet.getMapName() + "\n");
        if (mapSet.getMapUpdated() != null)
            message.append("Map Updated: " + formatter.format(mapSet.getMapUpdated()) + "\n");
        if (mapSet.getMapCreated() != null)
            message.append("Map Created: " + formatter.format(mapSet.getMapCreated()) + "\n");
        if (mapSet.getMapNotes().length() > 0)
            message.append("Map Notes: " + mapSet.getMapNotes() + "\n");
        putExtra(Intent.EXTRA_TEXT, message.toString());

        // URIS (Remember empty)
        uris = new ArrayList<>();
    }

    // Add a file
    public void addFile(PF_TempFile file) {
        uris.add(file.getFileUri(activity));
        // Re-putting the whole list after each add keeps EXTRA_STREAM holding every file added so
        // far.
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }




    // /////////////////////////////////////////////////////////////////
    //
    //
    // M E T H O D S   P A R C E L / S E R I A L I Z A T I O N
    //
    //
    //////////////////////////////////////////////////////////////////


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * activity and uris stay null here. The rebuilt state comes only from the Intent parcel data.
     */
    protected PF_MapSetEmail(Parcel in) {
        readFromParcel(in);
    }

    // Method to recreate a PF_MapSetEmail from a Parcel
    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
    }

    public static final Parcelable.Creator<PF_MapSetEmail> CREATOR = new Parcelable.Creator<PF_MapSetEmail>() {
        public PF_MapSetEmail createFromParcel(Parcel in) {
            return new PF_MapSetEmail(in);
        }

        public PF_MapSetEmail[] newArray(int size) {
            return new PF_MapSetEmail[size];
        }
    };


}
