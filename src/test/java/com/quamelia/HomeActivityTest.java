/*
 * Robolectric tests that launch the home screen against a local stub server and check what it
 * lists, saves, requests and opens. Tests change the stub's files with write and then launch
 * again. They then compare list rows, stored preferences, started intents or the request log. Log
 * checks name a path followed by the status it got, such as a plist answered with 304.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.quamelia.storage.FileHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.AppStart.row;

public class HomeActivityTest extends ServerTestBase {

    @Test
    public void serverDownWithNothingSavedShowsErrorAndOkCloses() throws Exception {
        // With the server stopped and no saved home file there is nothing to show, so an Error
        // dialog appears and its OK button finishes the activity.
        server.stop();
        HomeActivity home = launchHome();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void firstLaunchListsAndSavesHomeThenNextLaunchKeepsSavedCopyByEtag() throws Exception {
        HomeActivity home = launchHome();

        // The setup dialog is the first one shown, and it is already dismissed once the list has
        // been filled.
        Dialog setup = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Setup", shadowOf((AlertDialog) setup).getTitle().toString());
        assertFalse(setup.isShowing());
        ListView list = home.binding.listView;
        // The five rows come from the stub home file; row 0 and row 4 are checked by their visible
        // text.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Union News"), row(list, 0));
        assertEquals(Arrays.asList("Messages"), row(list, 4));
        assertEquals("Version: 1", home.binding.txtVersion.getText().toString());
        // The first run fetches icons from the client folder and the background from another host,
        // and saves both the home and benefits plists to files.
        assertTrue(requested("apps.server.example/clients/democlient/news.png 200"));
        assertTrue(requested("apps.provider.example/clients/iatse46/DefaultBG.png 200"));
        FileHandler files = new FileHandler(home);
        assertTrue(files.fileExists("home.plist") && files.fileExists("benefits.plist"));

        // With the log cleared, the second launch is expected to get 304 for home. It keeps the
        // same five rows from the saved copy and shows no new setup dialog, so only one dialog has
        // been shown in all.
        server.requests.clear();
        home = launchHome();
        assertEquals(5, home.binding.listView.getAdapter().getCount());
        assertTrue(requested("clients/democlient/home.plist 304"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void clientSettingsAreStoredAndFlagYSwitchesPlistsAndIcons() throws Exception {
        launchHome();
        // The client-params reply is colon separated. After the next launch, its first, second and
        // fourth fields are read back as the update flag, icon colour and app version.
        write("apps.vendor.example/getclientparams.php", "Y:red:none:1\n");
        // A copy of the home file is put under plists/, so the path the Y flag switches to finds a
        // file.
        write("apps.server.example/clients/democlient/plists/home.plist", read("apps.server.example/clients/democlient/home.plist"));
        launchHome();
        assertEquals("Y", prefs.getClientUpdatesApp());
        assertEquals("red", prefs.getIconColor());
        assertEquals("1", prefs.getAppVersion());

        // On the launch after Y was stored, home comes from the plists/ folder and icons from a
        // folder named after the colour.
        server.requests.clear();
        launchHome();
        assertTrue(requested("clients/democlient/plists/home.plist"));
        assertTrue(requested("apps.server.example/newicons/red/news.png"));

        // A reply without the expected fields leaves the stored flag and version as they were.
        write("apps.vendor.example/getclientparams.php", "Not found\n");
        launchHome();
        assertEquals("Y", prefs.getClientUpdatesApp());
        assertEquals("1", prefs.getAppVersion());
    }

    @Test
    public void counterShowsSumOfCountsForLoggedInUser() throws Exception {
        prefs.updateUsernamePassword("member", "memberpass");
        HomeActivity home = launchHome();

        // With saved credentials, row 4 gains a count, and the counter request carries the
        // username and password in its query.
        assertEquals(Arrays.asList("Messages", "5"), row(home.binding.listView, 4));
        assertTrue(requested("counter.php?box=inbox&action=applogin&username=member&password=memberpass 200"));

        // A reply of "4," shows 4, so a trailing empty field does not change the total.
        write("apps.server.example/counter.php", "4,\n");
        home = launchHome();
        assertEquals(Arrays.asList("Messages", "4"), row(home.binding.listView, 4));
    }

    @Test
    public void menuAndButtonsOpenTheirPagesAndLogoutForgetsCredentials() throws Exception {
        HomeActivity home = launchHome();
        // Intents from the launch are taken here, so each later get(0) reads what the next click
        // opened.
        started();

        shadowOf(home).clickMenuItem(R.id.action_info);
        assertEquals("http://apps.provider.example/info/mobile_UAinfo.html", started().get(0).getStringExtra("url"));
        String[][] buttons = {
                {"Calendar", "https://www.local-e.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main"},
                {"Facebook", "https://www.facebook.com/ExampleUnionPage/"},
                {"Twitter", "https://twitter.com/ExampleUnionPage/"},
                {"Instagram", "https://www.instagram.com/exampleunionpage/"}};
        // Each button opens WebViewActivity with its own text as the title and its fixed address
        // as the url extra.
        for (String[] button : buttons) {
            click(home, button[0]);
            Intent page = started().get(0);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(button[0], page.getStringExtra("title"));
            assertEquals(button[1], page.getStringExtra("url"));
        }

        // Credentials are saved just before Logout so their removal and the confirming toast can
        // be seen.
        prefs.updateUsernamePassword("member", "memberpass");
        click(home, "Logout");
        assertNull(prefs.getUsername());
        assertNull(prefs.getPassword());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerPrivateAppVersionOpensDownloadOthersDoNot() throws Exception {
        // The server reports version 7 with flag N, and this launch stores 7.
        write("apps.vendor.example/getclientparams.php", "N:blue:none:7\n");
        launchHome();
        assertEquals("7", prefs.getAppVersion());
        started();
        ShadowToast.reset();

        // On the next launch a download intent for the release-7 package is started, with a toast
        // saying the installed version is not current.
        launchHome();
        List<Intent> intents = started();
        assertEquals("https://apps.provider.example/clients/iatse46/app-iatse46-release7.apk",
                intents.get(0).getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));

        // When the server and the stored version are both 1, or both 0, no activity is started.
        for (String version : new String[]{"1", "0"}) {
            write("apps.vendor.example/getclientparams.php", "N:blue:none:" + version + "\n");
            prefs.setAppVersion(version);
            launchHome();
            assertTrue(started().isEmpty());
        }
    }
}
