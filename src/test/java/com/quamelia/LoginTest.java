/*
 * Robolectric tests of the members-only login flow against a stub server. answer fills and submits
 * the login dialog, and tapRow opens a home row's web page. loginParameters builds the query
 * suffix the app is expected to append, with the password as an MD5 hash and the push id last. The
 * tests cover saved credentials, security levels, repeated failures, a login asked for at start,
 * and the GPS row that stores an emergency number before LocateMeActivity sends a location.
 */
package com.quamelia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends ServerTestBase {
    /**
     * The members page address; the login suffix is appended after its existing query.
     */
    private static final String MEMBERS = "http://www.union-site.example/members.cfm?zone=members";

    /** Answers the latest "Members Only Area" dialog and lets the check finish. */
    private AlertDialog answer(String username, String password) throws Exception {
        // Takes the newest dialog, so each call answers whichever prompt appeared last, and the
        // title check fails if that is not the login dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    private WebViewActivity tapRow(HomeActivity home, int position) throws Exception {
        // Called before the click, so get(0) afterwards refers to the page this row opened.
        started();
        shadowOf(home.binding.listView).performItemClick(position);
        return (WebViewActivity) start(started().get(0));
    }

    private static String loginParameters(String username, String password, String regId) {
        // For example, member, memberpass and token1 give username=member, then the password as 32
        // hex digits, then deviceID=token1. The username is not encoded, and an unset push id
        // shows up as the text null.
        return "&action=applogin&username=" + username + "&password=" + StringUtils.getMD5(password) + "&deviceID=" + regId;
    }

    @Test
    public void savedCredentialsAreAddedToMembersPage() throws Exception {
        prefs.updateUsernamePassword("member", "memberpass");
        prefs.setRegId("token1");
        // With credentials already saved, no dialog is shown and the members row loads its page
        // with the suffix at once.
        WebViewActivity web = tapRow(launchHome(), 2);

        assertEquals(MEMBERS + loginParameters("member", "memberpass", "token1"),
                shadowOf(web.binding.webview).getLastLoadedUrl());
    }

    @Test
    public void membersOnlyDialogChecksCredentialsAndSavesLevel() throws Exception {
        prefs.setRegId("token1");
        HomeActivity home = launchHome();
        WebViewActivity web = tapRow(home, 2);

        // A wrong password shows a toast, opens a new dialog and saves nothing.
        AlertDialog first = answer("member", "wrong");
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowAlertDialog.getLatestDialog());
        assertNull(prefs.getUsername());
        // A correct answer stores the username, the password as typed and the level the server
        // reports, then loads the page with the suffix.
        answer("admin", "adminpass");
        assertEquals("admin", prefs.getUsername());
        assertEquals("adminpass", prefs.getPassword());
        assertEquals("admin", prefs.getSecurityLevel());
        assertEquals(MEMBERS + loginParameters("admin", "adminpass", "token1"),
                shadowOf(web.binding.webview).getLastLoadedUrl());

        // After the credentials are removed the row asks again, and a member login stores level
        // member.
        prefs.removeLoginCredential();
        tapRow(home, 2);
        answer("member", "memberpass");
        assertEquals("member", prefs.getSecurityLevel());
    }

    @Test
    public void secondFailureOpensForgotPasswordNoAnswerAsksAgainCancelCloses() throws Exception {
        HomeActivity home = launchHome();
        WebViewActivity web = tapRow(home, 2);
        // A second failure, here an empty username, sends the web view to the forgot-password page
        // instead of asking again.
        answer("member", "wrong");
        answer("", "memberpass");
        assertEquals("http://www.union-site.example/forgot.cfm?zone=password",
                shadowOf(web.binding.webview).getLastLoadedUrl());

        // For a protected page the server has no answer for, even correct credentials give Could
        // not authenticate and a new dialog, and Cancel finishes the activity.
        web = (WebViewActivity) start(new Intent(app, WebViewActivity.class).putExtra("title", "Gone")
                .putExtra("url", "http://www.union-site.example/gone.cfm?zone=x").putExtra("protected", true));
        AlertDialog first = answer("member", "memberpass");
        assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void homeLoginAsksAtStartWhenSettingsSayHomepage() throws Exception {
        String home = "apps.server.example/clients/democlient/home.plist";
        // Changing login=menu to login=homepage in the home file makes the login dialog appear at
        // launch, without tapping a row.
        write(home, read(home).replace("login=menu", "login=homepage"));
        launchHome();
        launchHome();

        answer("member", "wrong");
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getUsername());
        answer("member", "memberpass");
        assertEquals("member", prefs.getUsername());
        // No push id is set in this test, so the start-up login request ends in deviceID=null.
        assertTrue(requested("index.cfm?zone=/app/login.cfm" + loginParameters("member", "memberpass", "null") + " 200"));
    }

    @Test
    public void gpsRowReadsEmergencyNumberThenLocateMeSendsLocation() throws Exception {
        prefs.updateUsernamePassword("member", "memberpass");
        HomeActivity home = launchHome();
        // Row 3 is started for a result. Its page stores the emergency number and finishes with
        // RESULT_OK, and passing that result back makes home start LocateMeActivity.
        shadowOf(home.binding.listView).performItemClick(3);
        Intent page = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity web = start(page);

        assertEquals("5550100", prefs.getEmergencyContactNumber());
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        started();
        shadowOf(home).receiveResult(page, Activity.RESULT_OK, null);
        Intent locate = started().get(0);
        assertEquals(LocateMeActivity.class.getName(), locate.getComponent().getClassName());

        // With permission granted but no location known, the screen shows the unavailable text.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity noFix = start(locate);
        assertEquals("Your location is not available.", ((TextView) noFix.findViewById(R.id.tvLocation)).getText().toString());

        // After a GPS fix is simulated, a new activity prints it. Send my location then builds an
        // SMS to the stored number with the coordinates in the body.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.75);
        here.setLongitude(-73.99);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity located = start(locate);
        assertEquals("Latitude: 40.75\nLongitude: -73.99", ((TextView) located.findViewById(R.id.tvLocation)).getText().toString());
        started();
        click(located, "Send my location");
        Intent sms = started().get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("40.75,-73.99"));
    }
}
