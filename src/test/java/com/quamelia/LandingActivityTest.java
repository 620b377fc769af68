/*
 * Robolectric tests for what home rows open. url rows go to WebViewActivity. Landing rows go to
 * LandingActivity, whose sub-list comes from a second plist and depends on the saved security
 * level. A promo row opens a sign-up page, or an installed app when one matching package is
 * present.
 */
package com.quamelia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.AppStart.row;

public class LandingActivityTest extends ServerTestBase {

    @Test
    public void urlRowOpensPageAndLandingRowListsSubMenu() throws Exception {
        HomeActivity home = launchHome();
        ListView list = home.binding.listView;
        started();

        // Row 0 is a url row, and its intent carries the row title and the page address.
        shadowOf(list).performItemClick(0);
        Intent page = started().get(0);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Union News", page.getStringExtra("title"));
        assertEquals("https://apps.provider.example/info/news.html", page.getStringExtra("url"));

        shadowOf(list).performItemClick(1);
        // Row 1 opens a landing screen. The action bar shows the row title, tvTitle shows a
        // different heading, the list has two rows, and a banner and background are fetched.
        LandingActivity landing = (LandingActivity) start(started().get(0));
        assertEquals("Benefits", landing.getSupportActionBar().getTitle().toString());
        assertEquals("Member Benefits", landing.binding.tvTitle.getText().toString());
        assertEquals(2, landing.binding.listView.getAdapter().getCount());
        assertEquals(Arrays.asList("Health Plan"), row(landing.binding.listView, 0));
        assertTrue(requested("apps.server.example/clients/democlient/banner.png 200"));
        assertTrue(requested("apps.server.example/clients/iatse46/landing_bg.png 200"));

        // Rows on the landing list open pages in turn, and row 1 is Pension.
        shadowOf(landing.binding.listView).performItemClick(1);
        assertEquals("Pension", started().get(0).getStringExtra("title"));

        // With the server answering HTML and the saved copy deleted, no sub-list can be read, so
        // the landing list gets no adapter.
        write("apps.server.example/clients/democlient/benefits.plist", "<html>Not found</html>");
        new FileHandler(app).getFileLocation("benefits.plist").delete();
        shadowOf(list).performItemClick(1);
        landing = (LandingActivity) start(started().get(0));
        assertNull(landing.binding.listView.getAdapter());
    }

    @Test
    public void adminSeesMessagingRowMembersDoNot() throws Exception {
        HomeActivity home = launchHome();
        started();
        // The same intent started again gives a different list once the saved level changes. A
        // member sees Health Plan first, while an admin sees three rows led by the admin-only
        // messaging row.
        prefs.updateSecurityLevel("member");
        shadowOf(home.binding.listView).performItemClick(1);
        Intent benefits = started().get(0);
        LandingActivity landing = (LandingActivity) start(benefits);
        assertEquals(Arrays.asList("Health Plan"), row(landing.binding.listView, 0));

        prefs.updateSecurityLevel("admin");
        landing = (LandingActivity) start(benefits);
        assertEquals(3, landing.binding.listView.getAdapter().getCount());
        assertEquals(Arrays.asList("Messaging (Admin Only)"), row(landing.binding.listView, 0));
    }

    @Test
    public void uberPromoRowOpensUberAppOrItsSignUpPage() throws Exception {
        HomeActivity home = launchHome();
        started();
        // A hand-built url row. The address it opens differs from its typeExtra, so handleEvent
        // gives this row its own handling.
        ScreenElement uber = new ScreenElement();
        uber.setTitle("Uber Promo Code");
        uber.setType("url");
        uber.setTypeExtra("https://www.uber.com/");

        home.handleEvent(uber);
        assertEquals("https://m.uber.com/sign-up?client_id=UBER_CLIENT_ID", started().get(0).getDataString());

        PackageInfo uberApp = new PackageInfo();
        uberApp.packageName = "com.ubercab";
        // After a package with that name is installed, the same row opens an app link that applies
        // a promo instead of the sign-up page.
        shadowOf(app.getPackageManager()).installPackage(uberApp);
        home.handleEvent(uber);
        assertTrue(started().get(0).getDataString().startsWith("uber://?action=applyPromo"));
    }
}
