/*
 * Tests WebViewActivity by starting it with title, url and protected extras and then driving its
 * WebView through Robolectric's shadow. The checks cover the URL loaded for pages and documents,
 * the WebViewClient's link handling and SSL-error dialog, the WebChromeClient's file chooser, and
 * the Back and Print buttons. Assertions reach the WebView through the activity's binding field.
 * One test installs a shadow PrintManager that only records the job name it is given.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends ServerTestBase {

    /**
     * Each call starts a new activity and waits for the server to go quiet before returning.
     */
    private WebViewActivity open(String url) throws Exception {
        return (WebViewActivity) start(new Intent(app, WebViewActivity.class)
                .putExtra("title", "Page").putExtra("url", url).putExtra("protected", false));
    }

    @Test
    public void pagesLoadAsGivenAndDocumentsThroughViewers() throws Exception {
        String news = "https://apps.provider.example/info/news.html";
        // An HTML page must be loaded exactly as given.
        assertEquals(news, shadowOf(open(news).binding.webview).getLastLoadedUrl());
        assertEquals("Page", open(news).getSupportActionBar().getTitle().toString());

        String pdf = "https://apps.provider.example/info/health-plan.pdf";
        // A PDF link is wrapped in an online viewer URL, with the document URL escaped by
        // Uri.encode so that its ":" and "/" become %3A and %2F.
        assertEquals("https://drive.google.com/viewer?url=" + Uri.encode(pdf),
                shadowOf(open(pdf).binding.webview).getLastLoadedUrl());
        String doc = "https://apps.provider.example/info/form.docx";
        // Office documents such as .docx go to a different viewer URL that also carries
        // embedded=true.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(doc),
                shadowOf(open(doc).binding.webview).getLastLoadedUrl());
    }

    @Test
    public void inPageLinksGoToMailDialerViewerBrowserOrStayInPage() throws Exception {
        WebViewActivity web = open("https://apps.provider.example/info/news.html");
        WebView view = web.binding.webview;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The start queue is emptied here, so each started().get(0) below is the intent from the
        // link just followed.
        started();

        // A true result means the WebView does not load the link itself; mailto: links must start
        // ACTION_SENDTO and tel: links ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:office@union.example"));
        assertEquals(Intent.ACTION_SENDTO, started().get(0).getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, started().get(0).getAction());
        // A meeting link must start an intent bound to one fixed browser package.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://zoom.us/j/123"));
        assertEquals("com.android.chrome", started().get(0).getPackage());

        // Back starts invisible; the test expects both Back and Print to show once a document is
        // opened inside the view.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.back).getVisibility());
        String xls = "https://apps.provider.example/info/dues.xls";
        // An .xls link is kept in this WebView, loaded through the embedded viewer URL.
        assertTrue(client.shouldOverrideUrlLoading(view, xls));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(xls),
                shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.print).getVisibility());

        // A plain http link is expected to return true and still be loaded in this same view.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.union-site.example/index.cfm"));
        assertEquals("http://www.union-site.example/index.cfm", shadowOf(view).getLastLoadedUrl());

        // With checkActivities on, starting an intent no activity resolves throws
        // ActivityNotFoundException, so the app-scheme link below fails and its web fallback can
        // be checked.
        shadowOf(app).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=42"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the fallback https URL only, so only that intent can start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        assertTrue(client.shouldOverrideUrlLoading(view, "fb://profile/42"));
        // The started intent must carry the web URL that matches the app-scheme link.
        assertEquals(fallback.getData(), started().get(0).getData());
    }

    /** Records what is handed to the print service. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Robolectric creates the shadow instance itself, so the name is kept in a static the test
         * can read; it is never reset between tests.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void backWalksHistoryThenClosesAndPrintPrints() throws Exception {
        WebViewActivity web = open("https://apps.provider.example/info/news.html");
        ShadowWebView view = shadowOf(web.binding.webview);
        // Three history entries give two steps back before the first page.
        view.pushEntryToHistory("https://apps.provider.example/info/news.html");
        view.pushEntryToHistory("https://apps.provider.example/info/pension.html");
        view.pushEntryToHistory("https://apps.provider.example/info/health.html");

        // The Back button and one back press must each call goBack, for two calls in total, and
        // neither may close the activity.
        click(web, "Back");
        web.onBackPressed();
        assertEquals(2, view.getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With no history left, the next back press is expected to finish the activity.
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // A new activity is opened because the previous one is finishing.
        web = open("https://apps.provider.example/info/news.html");
        click(web, "Print");
        // Print must pass a fixed job name to the print service.
        assertEquals("iatse46 Document", RecordingPrintManager.jobName);
    }

    @Test
    public void fileInputGetsTheChosenImage() throws Exception {
        WebViewActivity web = open("https://apps.provider.example/info/news.html");
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // chosen::set is the ValueCallback that receives the picked files; the FileChooserParams
        // argument is null.
        shadowOf(web.binding.webview).getWebChromeClient()
                .onShowFileChooser(web.binding.webview, chosen::set, null);

        // The chooser must be started for a result, so the reply can come back through
        // onActivityResult.
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an inner intent whose type limits the pick to images.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri photo = Uri.parse("content://media/photo/1");
        // receiveResult delivers the reply under the same request code the activity used.
        shadowOf(web).receiveResult(chooser, WebViewActivity.RESULT_OK, new Intent().setData(photo));
        // The callback must get a one-element array holding the chosen URI.
        assertArrayEquals(new Uri[]{photo}, chosen.get());
    }

    @Test
    public void sslErrorAsksContinueOrCancel() throws Exception {
        WebViewActivity web = open("https://apps.provider.example/info/news.html");
        AtomicReference<String> answer = new AtomicReference<>();
        // The handler records which answer the activity gives.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer.set("proceed"); }
            @Override public void cancel() { answer.set("cancel"); }
        };
        // The certificate is null; only the error type is given.
        shadowOf(web.binding.webview).getWebViewClient().onReceivedSslError(web.binding.webview, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("SSL Certificate Error", shadowOf(dialog).getTitle().toString());
        // Matching window tokens show that the dialog belongs to this activity's window.
        assertEquals(web.getWindow().getAttributes().token, dialog.getWindow().getAttributes().token);
        // No answer may be given before the user chooses.
        assertFalse(answer.get() != null);
        // The positive button must proceed; settle runs any work the click posted before the
        // answer is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("proceed", answer.get());
    }
}
