/*
 * Reaches the sign-in by each entry point (a typed code, a pasted link, the profile's code field,
 * a QR scan, VIEW intents and a managed restriction) and checks that each is refused. Every
 * refusal carries the message a rejected server list gives, and no request leaves the machine.
 * setUp resets the app and blocks internet access. OFF_HOST collects the attempts that were
 * blocked, and most tests require it to be empty. assertLoginRefused polls the shown dialogs for
 * an AlertDialog with a given title and checks that its message is REFUSED.
 */
package com.brivero.firemapper;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Every way in to the sign-in reaches it, and it refuses with the code's own message. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** What the sign-in says when its server list (the unsigned placeholder) is rejected. */
    private static final String REFUSED = "Unable to load configuration. Unexpected Error";

    @Before
    public void setUp() throws Exception {
        reset();
        blockInternet();
    }

    @Test
    public void typedCodeIsRefusedWithTheSignInMessage() throws Exception {
        MainActivity activity = start().get();
        EditText code = activity.findViewById(R.id.etAccessCode);
        code.setText("ABCD1234");
        // The keyboard's done action submits the code, as the login button would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertLoginRefused("Unable to Login");
        assertEquals(REFUSED, text(activity, R.id.tvStatus));
        // After the refusal the field is open again and a licence is still required.
        assertTrue(code.isEnabled());
        assertTrue(PF_OrganisationService.getInstance(app()).isLicenseRequired());
        assertTrue(OFF_HOST.isEmpty());
    }

    @Test
    public void pastedLinkGivesItsCodeToTheSignIn() throws Exception {
        MainActivity activity = start().get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has spaces around a link, and the field is expected to hold just the code, so
        // the paste trims the text and takes the code from the link.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " https://qr.mapapp.example/?ABCD1234 "));
        activity.findViewById(R.id.bPasteCode).performClick();

        assertLoginRefused("Unable to Login");
        assertEquals("ABCD1234", text(activity, R.id.etAccessCode));
        assertTrue(OFF_HOST.isEmpty());
    }

    @Test
    public void codeTypedInProfileIsRefusedWithTheSignInMessage() throws Exception {
        MainActivity activity = start().get();
        // Item 0 of the title bar's long-click menu opens the profile with its own code field.
        // There the refusal text goes to tvOrganisation instead of tvStatus.
        activity.findViewById(R.id.titleBar).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        EditText code = activity.findViewById(R.id.etAccessCode);
        code.setText("ABCD1234");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertLoginRefused("Unable to Login");
        assertEquals(REFUSED, text(activity, R.id.tvOrganisation));
        assertTrue(code.isShown());
        assertTrue(OFF_HOST.isEmpty());
    }

    @Test
    public void invalidCodesAreRefusedBeforeAnyRequest() throws Exception {
        MainActivity activity = start().get();
        EditText code = activity.findViewById(R.id.etAccessCode);
        // Each case holds a code and its message: four characters are too short, lowercase letters
        // are refused, and a link to an unknown host is refused. All of them fail before any
        // lookup starts.
        String[][] cases = {
                {"AB12", "Access Code is too short!"},
                {"abcd1234", "Invalid Characters in Access Code!"},
                {"HTTPS://QR.OTHER.EXAMPLE/?ABCD", "Unrecognised URL!"},
        };
        for (String[] c : cases) {
            code.setText(c[0]);
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Unable to Login", shadowOf(dialog).getTitle().toString());
            assertEquals(c[1], shadowOf(dialog).getMessage().toString());
            assertEquals(c[1], text(activity, R.id.tvStatus));
            // the field stays open: no lookup was started
            assertTrue(code.isEnabled());
            // Dismissing each dialog lets getLatestDialog return the next case's dialog.
            dialog.dismiss();
        }
        assertTrue(OFF_HOST.isEmpty());
    }

    @Test
    public void scannedQrCodeGoesToTheSignIn() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every media source gets a default MediaInfo so a player can be prepared under
        // Robolectric, and each created player's shadow is kept so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // The camera permission is granted so the scan button opens the scanner view.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start().get();
        activity.findViewById(R.id.bScanCode).performClick();
        idle();

        // No camera frame can be had: the scanner view hands its reading to the app's handler.
        LinearLayout scanner = activity.findViewById(R.id.llScanner);
        ZXingScannerView view = (ZXingScannerView) scanner.getChildAt(0);
        // The private result handler is read through reflection and given a QR result holding the
        // link, with null raw bytes and result points.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(view))
                .handleResult(new Result("firemapper://qr?ABCD1234", null, null, BarcodeFormat.QR_CODE));

        // After a reading the scanner view is removed from llScanner, and the first player created
        // has been started.
        assertEquals(0, scanner.getChildCount());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        // The scan and link paths title their refusal "Unable to Login!", with an exclamation mark
        // that the typed-code paths lack.
        assertLoginRefused("Unable to Login!");
        assertTrue(OFF_HOST.isEmpty());
    }

    @Test
    public void linksDeliveredToMainActivityGoToTheSignIn() throws Exception {
        String[] links = {"firemapper://qr?ABCD1234", "firemapper-e://qr?ABCD1234",
                "firemapper-s://qr?ABCD1234", "https://qr.mapapp.example/?ABCD1234"};
        ActivityController<MainActivity> controller = null;
        for (String link : links) {
            // BROWSABLE marks the intent as a link opened from outside the app, such as from a
            // browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // Android hands the link to MainActivity, as the manifest asks
            assertEquals(MainActivity.class.getName(),
                    app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            // Clears earlier dialogs so the refusal found is this link's.
            ShadowDialog.reset();
            // The first link launches the activity; later ones arrive through newIntent on the
            // same activity.
            if (controller == null) {
                controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
            } else {
                controller.newIntent(intent);
            }
            assertLoginRefused("Unable to Login!");
        }
        // The importer also takes the https link and tries to fetch it as a map file, on its own
        // thread: refused here by blockInternet(), so nothing leaves the machine.
        waitFor("the importer's fetch refused", () -> OFF_HOST.toString().contains("qr.mapapp.example"));
    }

    @Test
    public void managedAccessCodeIsRefusedQuietly() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("access_code", "MANAGED1234");
        RestrictionsManager manager = (RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE);
        // The restriction is set before the activity starts, so startup reads the code from it.
        shadowOf(manager).setApplicationRestrictions(restrictions);
        MainActivity activity = start().get();

        // the sign-in refuses the managed code quietly: the licence page stays
        PF_Profile profile = PF_Profile.getInstance(app());
        // The profile keeps the managed code and marks it as managed, but the visible field stays
        // empty and no refusal dialog is awaited.
        assertEquals("MANAGED1234", profile.getAccessCode());
        assertTrue(profile.isManaged());
        assertTrue(PF_OrganisationService.getInstance(app()).isLicenseRequired());
        assertEquals("", text(activity, R.id.etAccessCode));
        assertTrue(OFF_HOST.isEmpty());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the sign-in's refusal dialog and checks it carries the sign-in's message. */
    private static void assertLoginRefused(String title) throws InterruptedException {
        // Polls until a matching dialog is showing, then looks it up again to check its message.
        waitFor("the sign-in to refuse", () -> refusal(title) != null);
        assertEquals(REFUSED, shadowOf(refusal(title)).getMessage().toString());
    }

    private static AlertDialog refusal(String title) {
        // Shown dialogs include dismissed ones, hence the isShowing check. String.valueOf turns a
        // null title into "null", so a dialog without a title never matches. The title must match
        // exactly: "Unable to Login!" does not match "Unable to Login".
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
