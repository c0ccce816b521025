/*
 * Checks the main menu's help footer and the long-press dialog on the title bar, each by the
 * intent it starts or the screen it opens. Intents are caught from Robolectric's record of started
 * activities instead of being launched. Mail links are read from the EXTRA_INTENT of the started
 * intent, where a chooser carries them. Network access is blocked before each test, so no link
 * reaches a real site.
 */
package com.brivero.firemapper;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brivero.firemapper.component.profile.ProfileFragment;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** The main menu's help: support site, contact mail, the manual and the app version. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Expected as the title text on its own, and as the start of both the version label and the
     * footer's mail subject.
     */
    private static final String VERSION = "FireMapper Enterprise 1.184";

    @Before
    public void setUp() throws Exception {
        reset();
        blockInternet();
    }

    @Test
    public void footerOpensSupportSiteContactMailAndManual() throws Exception {
        // The contact_us flag is what makes the contact link visible; without it the next test
        // finds that row GONE.
        signIn("contact_us");
        MainActivity activity = start().get();
        // The version label is the version, a line break, and then a BUILD line.
        assertTrue(text(activity, R.id.tvAppVersion).startsWith(VERSION + "\nBUILD: "));

        activity.findViewById(R.id.tvSupportHubLink).performClick();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(Uri.parse("https://docs.app.example/"), support.getData());

        activity.findViewById(R.id.tvContactUsLink).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The footer's mail subject is the version followed by " - " and more text. The title
        // bar's mail subject, by contrast, is the version alone.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(VERSION + " - "));

        activity.findViewById(R.id.tvViewManualLink).performClick();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        // The manual is served through the app's file provider from its export path, and read
        // permission is granted to the viewing app.
        assertEquals("content://com.brivero.firemapper.enterprise.fileprovider/export/manual.pdf",
                manual.getData().toString());
        assertTrue((manual.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider's export/ path is filesDir/export/
        try (InputStream viewed = new FileInputStream(new File(activity.getFilesDir(), "export/manual.pdf"));
             InputStream raw = activity.getResources().openRawResource(R.raw.firemapper)) {
            // The bytes the viewer receives must equal the raw manual resource, so the copy
            // written under export must be complete.
            assertArrayEquals(IOUtils.toByteArray(raw), IOUtils.toByteArray(viewed));
        }
    }

    @Test
    public void contactLinkIsShownOnlyWithItsFeature() throws Exception {
        signIn();
        MainActivity activity = start().get();
        // Without the flag, the contact row is hidden while the support link stays visible.
        assertEquals(View.GONE, activity.findViewById(R.id.llContactUs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSupportHubLink).getVisibility());
    }

    @Test
    public void titleBarDialogShowsVersionAndOffersContactAndProfile() throws Exception {
        // No sign-in here; the title bar shows the version on its own.
        MainActivity activity = start().get();
        assertEquals(VERSION, text(activity, R.id.tvTitleText));
        activity.findViewById(R.id.titleBar).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(VERSION, shadowOf(dialog).getTitle().toString());
        // Item 2 of the dialog starts the contact mail; item 0, used below, opens the profile.
        shadowOf(dialog).clickOnItem(2);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"contact@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(VERSION, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.titleBar).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }

    /**
     * Reads a view's text by id; a view of another type throws ClassCastException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
