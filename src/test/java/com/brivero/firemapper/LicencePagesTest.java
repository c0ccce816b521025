/*
 * Drives MainActivity under Robolectric to check which licence page the main menu's pager shows
 * for a revoked or an expired access code, and that each sign-out leads back to the licence page.
 * Each test first shapes the account config that signIn is given, then starts the activity and
 * finds the visible page with page(), which looks through the child fragments of whatever fragment
 * fills content_frame. The managed-code test also sets an app restriction before sign-in. The
 * profile test goes through a confirmation dialog before the sign-out takes effect.
 */
package com.brivero.firemapper;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivero.firemapper.component.license.PF_ExpiredFragment;
import com.brivero.firemapper.component.license.PF_LicenseFragment;
import com.brivero.firemapper.component.license.PF_RevokedFragment;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.profile.ProfileFragment;
import com.brivero.firemapper.mainmenu.fragment.MainMenuFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Revoked and expired access codes, and signing out from them and from the profile. */
@RunWith(RobolectricTestRunner.class)
public class LicencePagesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and the reset comes first, so each test starts from the same app
        // state whatever the test before it signed in to.
        reset();
        blockInternet();
    }

    @Test
    public void revokedCodeShowsRevokedPageWhoseSignOutReturnsToLicencePage() throws Exception {
        JsonObject config = defaultConfig();
        // The flag has to be on the config before signIn receives it, so that the activity started
        // afterwards opens on the revoked page.
        config.addProperty("revoked", true);
        signIn(config);
        MainActivity activity = start().get();
        assertTrue(page(activity) instanceof PF_RevokedFragment);

        activity.findViewById(R.id.bLogout).performClick();
        // idle() lets the fragment change set off by the click run before the page is checked
        // again.
        idle();
        assertTrue(page(activity) instanceof PF_LicenseFragment);
        // Besides the page shown, the organisation service must now report that a licence is
        // needed.
        assertTrue(PF_OrganisationService.getInstance(app()).isLicenseRequired());
    }

    @Test
    public void expiredCodeShowsWhenItExpiredAndSignOutReturnsToLicencePage() throws Exception {
        // Three days in milliseconds: 3 * 24 * 3600 = 259,200 as an int, then times 1000L gives
        // 259,200,000 as a long, so the product cannot overflow.
        Date expires = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        JsonObject config = defaultConfig();
        // The expiry is written as "/Date(" plus the milliseconds plus ")/", built from the same
        // Date that the assertions below format.
        config.addProperty("expires", "/Date(" + expires.getTime() + ")/");
        signIn(config);
        MainActivity activity = start().get();
        assertTrue(page(activity) instanceof PF_ExpiredFragment);
        String message = ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
        // The message is checked at both ends: the age in days at the start, and the exact time at
        // the end in yyyy-MM-dd HH:mm:ss with Locale.US, so the expected digits do not depend on
        // the device's default locale.
        assertTrue(message, message.startsWith("The access code for this account has expired 3 days ago"));
        assertTrue(message, message.endsWith("(" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(expires) + ")"));

        activity.findViewById(R.id.bLogout).performClick();
        idle();
        assertTrue(page(activity) instanceof PF_LicenseFragment);
    }

    @Test
    public void managedCodeCannotBeSignedOut() throws Exception {
        Bundle restrictions = new Bundle();
        // An access_code restriction, set on the shadow RestrictionsManager before sign-in and
        // start, is what marks the code as managed here.
        restrictions.putString("access_code", "MANAGED1234");
        RestrictionsManager manager = (RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        JsonObject config = defaultConfig();
        config.addProperty("revoked", true);
        signIn(config);
        MainActivity activity = start().get();

        activity.findViewById(R.id.bLogout).performClick();
        idle();
        // The sign-out is refused with a toast, and the revoked page stays where it was.
        assertEquals("Unable to leave organisation. This setting is managed by your administrator",
                ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity) instanceof PF_RevokedFragment);
    }

    @Test
    public void signOutFromProfileReturnsToLicencePage() throws Exception {
        signIn();
        MainActivity activity = start().get();
        activity.findViewById(R.id.tvUserProfileLink).performClick();
        idle();
        // The profile replaces the main menu as the fragment in content_frame, so screen() is
        // checked here rather than page().
        assertTrue(screen(activity) instanceof ProfileFragment);

        activity.findViewById(R.id.bRemoveSharing).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to sign out of No Organisation?", shadowOf(dialog).getMessage().toString());
        // Only the positive button confirms the sign-out; nothing changes until it is clicked and
        // the looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After confirming, content_frame holds the main menu again, and its pager must be showing
        // the licence page.
        assertTrue(screen(activity) instanceof MainMenuFragment);
        assertTrue(page(activity) instanceof PF_LicenseFragment);
    }

    private static Fragment screen(MainActivity activity) {
        // Returns the top-level fragment in content_frame, or null when there is none, which
        // page() would then fail on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The main menu's page on screen (laid out by the pager). */
    private static Fragment page(MainActivity activity) {
        // Pages next to the current one may stay attached, so a fragment counts as shown only if
        // its view exists, is shown and has been laid out with a width above zero. The assertion
        // fails the test if two pages qualify. When none qualifies the result is null, which makes
        // every instanceof check fail.
        Fragment shown = null;
        for (Fragment fragment : screen(activity).getChildFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().isShown() && fragment.getView().getWidth() > 0) {
                assertEquals("one page", null, shown);
                shown = fragment;
            }
        }
        return shown;
    }
}
