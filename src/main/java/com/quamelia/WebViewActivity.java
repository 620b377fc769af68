/*
 * Hosts a WebView that shows the page passed in the launching intent's "url" extra, optionally
 * behind a member login. onCreate reads the extras and sets up the WebView and its link handler.
 * It then either loads the URL directly, turning PDF and Word links into hosted-viewer URLs, or,
 * for a "protected" page, appends login parameters built from stored credentials or asks for them
 * in a dialog. Login checks and page scraping run on worker threads and report back through a
 * main-thread Handler whose message codes route to the success, failure or finish paths. Many
 * steps branch on the build's client ID, so one class serves many client builds.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.quamelia.databinding.ActivityWebviewBinding;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WebViewActivity extends BasicActivity {

    private static final String TAG = "WebViewActivity";
    /**
     * Build-time client ID; every per-client branch below compares it case-insensitively against
     * fixed IDs, and the final else of each chain is the default for all other clients.
     */
    private static final String PROJECT_ID = BuildConfig.CLIENT;
    /**
     * Request code that ties the file-chooser result in onActivityResult to the chooser started by
     * the chrome client.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Count of failed credential checks in this activity instance; authenticationFailed re-prompts
     * after the first failure and switches to the forgot-password page from the second on.
     */
    private int nbrAttempts;
    /**
     * Set when the intent carries a "scrap" key, whatever its value; the authenticated URL is then
     * scraped for a phone number instead of being shown.
     */
    private boolean shouldScrapForPhone;
    /**
     * Target page: starts as the "url" extra, is extended with login parameters or rewritten into
     * a viewer URL during onCreate, and is replaced by the forgot-password page after repeated
     * failures.
     */
    private String url;
    private String regID;
    ActivityWebviewBinding binding;
    /**
     * setRegid requests exactly this URL, so it must be assigned before that task runs; both
     * callers set it just before execute.
     */
    public String authenticatedUrlforOneSignal;

    /**
     * Answers the page's file-input requests by opening a system chooser limited to images.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Completes any earlier pending request with null before keeping the new callback, so
            // the page's earlier file input is not left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // Empty array: the chooser offers only the apps that handle the content intent.
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // The picked item comes back in onActivityResult under INPUT_FILE_REQUEST_CODE;
            // returning true tells the WebView the request is being handled.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

    }

    /**
     * Pending file-chooser callback; set in onShowFileChooser and cleared once onActivityResult
     * delivers a value.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Read only in onActivityResult, when a successful result carries no Intent.
     */
    private String				 mCameraPhotoPath;


    /**
     * Created during construction on the main thread, so messages sent from the worker threads
     * below are handled there, where views may be touched. Every message hides the progress bar
     * first; codes 1, 2 and 3 come from checkForAuthentication, 100 and 200 from scrapForPhone,
     * and any other code only hides the bar.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            binding.pBar.setVisibility(View.GONE);

            if(msg.what == 3){
                //failure
                couldNotAuthenticate();
            }else if(msg.what == 2){
                //failed
                authenticationFailed();
            }else if(msg.what == 1){
                //success
                authenticationOK();
            }else if(msg.what == 100){
                //scrapped for phone success
                phoneNumberScraped();
            }else if(msg.what == 200){
                //no phone number: back to the caller, which does nothing on a cancel
                finish();
            }
        }
    };

    /**
     * Fetches the member record with the stored username and the MD5 of the stored password, and
     * keeps the text from the last '|' on. Example: a response "x|y|Executive Board" yields
     * "|Executive Board", which openDriveIfExecutive then checks.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            AppPreferences preferences = new AppPreferences(getApplicationContext());
            String strUrl = String.format(
                    "https://www.union-portal.example/app/user.cfm?action=applogin&username=%s&password=%s",
                    preferences.getUsername(),
                    StringUtils.getMD5(preferences.getPassword()));
            String response = NetUtils.executeGetRequest(strUrl);
            int last = response.lastIndexOf('|');
            // substring keeps the '|' itself at index 0, which is why openDriveIfExecutive can
            // test for a match at an index greater than zero.
            response = response.substring(last);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the main thread, so the WebView can be driven from here.
            openDriveIfExecutive(s);
        }
    };

    /**
     * Sends a GET to authenticatedUrlforOneSignal, whose deviceID parameter is what the server
     * receives; returns that URL, or null on any exception.
     */
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(authenticatedUrlforOneSignal)
                        .build();

                // close() releases the connection; the response body is never read.
                client.newCall(request).execute().close();

                if(regID.length() > 0 && !regID.isEmpty()){
                    //does nothing
                }

                return authenticatedUrlforOneSignal;
            } catch (Exception e) {
                e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    };

    /**
     * Takes the SID URL as its only parameter, stores the whole response body as the SID in
     * preferences, and shows it as the action bar subtitle. Any exception yields null and leaves
     * the stored SID and the subtitle unchanged.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... params) {
            AppPreferences preferences = new AppPreferences(getApplicationContext());
            try {
                String strUrl = params[0];
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(strUrl).build();
                Response response = client.newCall(request).execute();
                String responseData = response.body().string();
                preferences.setSID(responseData);
                return responseData;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null) getSupportActionBar().setSubtitle("SID: " + result);
        }
    };

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected void setupData(String data) {

    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding's root must be the content view before the WebView and progress bar are
        // touched below.
        binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Extras may be absent; each read below is guarded, so missing extras give an empty title,
        // an empty URL and an unprotected page.
        Bundle bundle = getIntent().getExtras();

        String title = "";

        if (bundle != null) {
            title = bundle.getString("title", "");
        }

        if (bundle != null) {
            url = bundle.getString("url", "");
        } else {
            url = "";
        }

        // Both buttons stay hidden until a document link is opened in a viewer by the link
        // handler.
        Button buttonBack  = findViewById(R.id.back);
        Button buttonPrint = findViewById(R.id.print);

        // Default placement puts both buttons 190 pixels left of the screen's right edge, with
        // print 200 pixels below back; on a 1080-pixel-wide screen x is 890. The client checks
        // below override this.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width  = size.x;


        float buttonPositionY = buttonBack.getY();
        float buttonPositionX = width-190F;
        buttonBack.setX(buttonPositionX);
        buttonPrint.setX(buttonPositionX);
        buttonPrint.setY(buttonPositionY+200F);

        // These two clients put both buttons at the left edge instead.
        if (PROJECT_ID.equalsIgnoreCase("ibewlocal531") || PROJECT_ID.equalsIgnoreCase("iueclocal3")) {
            buttonBack.setX(10F);
            buttonPrint.setX(10F);
        }

        // Fixed layout for this client: 450 pixels left of the right edge, with back at y 90 and
        // print at y 290.
        if(PROJECT_ID.equalsIgnoreCase("BMWED")){
            buttonPositionX = width - 450F;
            buttonBack.setX(buttonPositionX);
            buttonPrint.setX(buttonPositionX);
            buttonBack.setY(90);
            buttonPrint.setY(290);
        }

        // Hidden until shouldOverrideUrlLoading opens a PDF, Word or Excel link.
        buttonBack.setVisibility(View.INVISIBLE);
        buttonPrint.setVisibility(View.INVISIBLE);

        AppPreferences preferences = new AppPreferences(this);
        regID = preferences.getRegId();

        boolean isProtected = false;
        if (bundle != null) {
            isProtected = bundle.getBoolean("protected");
        }

        // Only the key's presence counts; the extra's value is ignored.
        if (bundle != null && bundle.containsKey("scrap")) {
            shouldScrapForPhone = true;
        }

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
        }


        // JavaScript and DOM storage are enabled for the loaded pages; zoom works by pinch, as the
        // on-screen zoom buttons are hidden.
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setDomStorageEnabled(true);
        binding.webview.setWebChromeClient(new RegistrationWebChromeClient());
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setDisplayZoomControls(false);
        binding.webview.getSettings().setSupportZoom(true);
        binding.webview.setWebViewClient(new WebViewClient() {
            // Hides the bar shown in onPageStarted; the cache clear that follows runs after every
            // finished page, viewer pages included.
            public void onPageFinished(WebView view, String url) {
                binding.pBar.setVisibility(View.GONE);
                // Clear the Cache
                view.clearCache(true);
                super.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the app has dealt with the lost renderer; the
                // dead view is detached from its parent and destroyed, as it can't render again.
                if (view != null) {
                    ViewGroup parent = (ViewGroup)view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                    view.destroy();
                }

                return true; // Prevent the app from crashing
            }

            //for API level 24 and above
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegates to the String overload so both API paths share one set of rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            //for below API level 24
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Checks run in order and the first match wins: mail, phone, PDF, Word, Excel,
                // links containing "zoom", one client's members page, plain web links, then other
                // schemes handed to external apps. Returning true means the app handled the link;
                // false lets the WebView load it itself. Prefix tests mean any URL starting with
                // "mailto" or "tel" counts.
                if (url.startsWith("mailto")) {
                    startEmail(url);
                    return true;
                }

                if (url.startsWith("tel")) {
                    callPhone(url);
                    return true;
                }

                // Suffix tests use the lowercased URL, so ".PDF" matches too; a PDF link is
                // wrapped by getEncodedUrl into a viewer URL and shown with the back and print
                // buttons. If anything throws, false lets the WebView load the original link.
                if (url.toLowerCase().endsWith("pdf")) {
                    try {
                        String loaderURL = getEncodedUrl(url);
                        Log.i("info",loaderURL);
                        buttonBack.setVisibility(View.VISIBLE);
                        buttonPrint.setVisibility(View.VISIBLE);

                        // Clear the Cache
                        view.clearCache(true);
                        view.clearHistory();

                        WebSettings webSettings = view.getSettings();
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(false);

                        view.loadUrl(loaderURL);
                        return true;
                    } catch (Exception e) {
                        Log.e("error", "Error loading PDF", e);
                        return false;
                    }

                }///PDF

                // endsWith("doc") and endsWith("xls") also cover the longer suffixes; both kinds
                // go to the same hosted viewer with the link encoded as one parameter.
                if (url.toLowerCase().endsWith("docx") || url.toLowerCase().endsWith("doc")) {
                    try {
                        String loaderURL = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                        buttonBack.setVisibility(View.VISIBLE);
                        buttonPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(loaderURL);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }

                }///DOCX

                if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
                    try {
                        String loaderURL = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                        buttonBack.setVisibility(View.VISIBLE);
                        buttonPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(loaderURL);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Any URL containing "zoom" anywhere is sent out of the app, first to one named
                // browser package. When that package is missing the intent is retried with no
                // package, and false then also lets the WebView load the link.
                if (url.toLowerCase().contains("zoom")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not the
                    // activity, starts it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        getApplicationContext().startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed
                        // Try with the default browser
                        intent.setPackage(null);
                        getApplicationContext().startActivity(intent);
                        return false;
                    }
                }

				// For this client only, members.dll pages load with wide viewport and overview
				// mode off, text zoom at 100 percent and initial scale 100; these settings stay on
				// the WebView for the pages loaded after it.
				if (PROJECT_ID.equalsIgnoreCase("local134v24")) {
					if (url.contains("members.dll")) {
						WebSettings webSettings = binding.webview.getSettings();
						webSettings.setUseWideViewPort(false);
						webSettings.setLoadWithOverviewMode(false);
						webSettings.setTextZoom(100);
						webSettings.setLoadWithOverviewMode(false);
						binding.webview.setInitialScale(100);
						view.loadUrl(url);
						return true;
					}
				}

                // Ordinary web links are loaded explicitly and reported as handled.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                // Any other scheme, such as an app deep link, goes to an external app; when none
                // takes it and no fallback applies, false lets the WebView try it.
                return openExternallyOrFallback(view, url);
            }

            // Leaves each certificate error to the user: the dialog names the primary error, or
            // gives a general message for any other code, and the handler proceeds or cancels
            // according to the button pressed.
            public void onReceivedSslError (WebView view, final SslErrorHandler sslHandler, SslError
                    error) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this) ;
                String message = "SSL Certificate error." ;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted." ;
                        break;
                    case SslError.SSL_EXPIRED :
                        message = "The certificate has expired." ;
                        break;
                    case SslError.SSL_IDMISMATCH :
                        message = "The certificate Hostname mismatch." ;
                        break;
                    case SslError.SSL_NOTYETVALID :
                        message = "The certificate is not yet valid." ;
                        break;
                }
                message += " Do you want to continue anyway?" ;
                builder.setTitle("SSL Certificate Error" ) ;
                builder.setMessage( message) ;
                builder.setPositiveButton( "continue" , new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sslHandler.proceed() ;
                            }
                        }) ;
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslHandler.cancel() ;
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show() ;
            }
        });


        // Protected pages need stored credentials; without them the login dialog is shown and
        // loading waits for checkForAuthentication.
        if (isProtected) {

            if (isCredentialAvailable()) {

                String username = preferences.getUsername();
                String regid = preferences.getRegId();
                String password;

                // For this client no parameters are appended; a Google Drive link starts
                // getMemberInfo, whose result later reloads the URL or replaces it. The URL is
                // still loaded right away below.
                if (PROJECT_ID.equalsIgnoreCase("aeu")) {

                    //only members of the executive board may open the Google Drive link
                    int driveIndex = url.indexOf("drive.google.com");
                    //if google drive, then get info
                    if (driveIndex > 0) {
                        getMemberInfo.execute(new Void[]{null});
                    }
                } else if (PROJECT_ID.equalsIgnoreCase("PIIERS")) {
                    // This client's parameters open the query with '?', and the client value
                    // depends on the title: "WSCFF Users" gives client=wscff, any other title
                    // client=other.
                    if (title.equals("WSCFF Users")) {
                        password = preferences.getPassword();
                        url += "?action=applogin&username=" + username + "&password=" + password + "&client=wscff";
                    } else {
                        password = preferences.getPassword();
                        url += "?action=applogin&username=" + username + "&password=" + password + "&client=other";
                    }
                } else if (PROJECT_ID.equalsIgnoreCase("ibew8")) {
                    password = preferences.getPassword();
                    url += "&action=applogin&username=" + username + "&password=" + password;
                } else if (PROJECT_ID.equalsIgnoreCase("ibew465")) {
                    password = preferences.getPassword();
                    url += "&action=applogin&username=" + username + "&password=" + password;
                } else if (PROJECT_ID.equalsIgnoreCase("ibewlocal531")) {
                    // If the URL already carries an SID parameter, the stored SID is appended as
                    // its value; otherwise the login parameters, trimmed username and device ID
                    // are added.
                    if (url.contains("SID=")) {
                        url += preferences.getSID();
                    } else {
                        password = preferences.getPassword();
                        url += "&action=applogin&username=" + username.trim() + "&password=" + password + "&deviceID=" + regid;
                    }
                } else {
                    String md5 = StringUtils.getMD5(preferences.getPassword());
                    String querySeparator = url.indexOf("grievtrac") > 0 ? "?" : "&";
                    url += querySeparator + "action=applogin&username=" + username + "&password=" + md5 + "&deviceID=" + regid;
                    if (url.indexOf("grievtrac") > 0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }

                // In scrap mode nothing is shown; scrapForPhone fetches the URL and the activity
                // finishes with its result.
                if (shouldScrapForPhone) {
                    scrapForPhone(url);
                } else {
                    // A URL carrying a deviceID parameter is also requested in the background by
                    // setRegid, besides being loaded in the WebView.
                    if (url.contains("deviceID")) {
                        this.authenticatedUrlforOneSignal = url;
                        setRegid.execute(new Void[]{null});
                    }

                    // Web URLs go straight to the WebView; anything else is offered to an external
                    // app first and falls back to the WebView when no app takes it.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        binding.webview.loadUrl(url);
                    } else if (!openExternallyOrFallback(binding.webview, url)) {
                        binding.webview.loadUrl(url);
                    }
                }

            } else {//no credentials
                promptForCredentials();
            }

        } else {
            // Unprotected pages: document links are rewritten before the first load. These suffix
            // checks are case-sensitive and match only the listed spellings, unlike the lowercased
            // checks in the link handler.
            if (url.endsWith("pdf") || url.endsWith("PDF") ||url.endsWith("Pdf")) {
                try {
                    url = getEncodedUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing PDF URL", e);
                }
            }

            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing document URL", e);
                }
            }

            if (url.startsWith("http://") || url.startsWith("https://")) {
                binding.webview.loadUrl(url);
            } else if (!openExternallyOrFallback(binding.webview, url)) {
                binding.webview.loadUrl(url);
            }
            binding.webview.getSettings().setBuiltInZoomControls(true);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the file-chooser result while a callback is pending; other results go to
        // the superclass. A cancelled pick or an empty result delivers null, which still completes
        // the page's request.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;

            if (resultCode == RESULT_OK) {
                if (data == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            // Cleared so the next onShowFileChooser doesn't complete a request already answered.
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shows a non-cancelable login dialog: OK sends the typed credentials to
     * checkForAuthentication and Cancel closes the activity, so the dialog can't be left without
     * one of the two.
     */
    private void promptForCredentials() {
        final AppPreferences preferences = new AppPreferences(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(view);

        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String regid = preferences.getRegId();

                // Spaces become %20 before the values are put into query strings and, after a
                // successful check, into stored preferences.
                String username = etUsername.getText().toString().replaceAll(" ", "%20");
                String password = etPassword.getText().toString().replaceAll(" ", "%20");

                checkForAuthentication(username, password, regid);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when an app accepted the URL or its browser fallback, false when neither did;
     * callers then load the URL in the WebView. Only ActivityNotFoundException is caught.
     */
    private boolean openExternallyOrFallback(WebView view, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A fallback is tried only when getBrowserFallbackUrl rewrote the URL; the unchanged
            // URL would fail the same way.
            String fallbackUrl = getBrowserFallbackUrl(url);
            if (!fallbackUrl.equals(url)) {
                try {
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    view.getContext().startActivity(fallbackIntent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    return false;
                }
            }
            return false;
        }
    }

    private String getBrowserFallbackUrl(String url) {
        if (url == null) {
            return "";
        }

        if (url.startsWith("fb://profile/")) {
            String profileId = url.substring("fb://profile/".length());
            int queryIndex = profileId.indexOf('?');
            if (queryIndex >= 0) {
                profileId = profileId.substring(0, queryIndex);
            }
            return "https://www.facebook.com/profile.php?id=" + profileId;
        }

        if (url.startsWith("fb://")) {
            return "https://www.facebook.com/" + url.substring("fb://".length());
        }

        return url;
    }

    /**
     * Builds the login URL from the given credentials with per-client rules like those in
     * onCreate, then scrapes or loads it. authenticationOK calls it with the credentials
     * checkForAuthentication has just stored. Here the default branch always uses '&' and never
     * sets landscape.
     */
    private void tryLoadingUrl(String username, String password) {
        String md5, strUrl, regid;
        AppPreferences preferences = new AppPreferences(this);

        if (PROJECT_ID.equalsIgnoreCase("PIIERS")) {
            String client;
            if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
                client = "wscff";
            } else {
                client = "other";
            }

            strUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + client.trim();
        } else if (PROJECT_ID.equalsIgnoreCase("ibew8")) {
            strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if (PROJECT_ID.equalsIgnoreCase("ibew465")) {
            strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if (PROJECT_ID.equalsIgnoreCase("ibewlocal531")) {
            // Reads the SID that SIDFetch has stored so far.
            if (url.contains("SID=")) {
                strUrl = url + preferences.getSID();
            } else {
                strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
            }
        } else {
            md5 = StringUtils.getMD5(password);
            regid = preferences.getRegId();
            strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + md5.trim() + "&deviceID=" + regid;
        }

        if (shouldScrapForPhone) {
            scrapForPhone(strUrl);
        } else {
            if (strUrl.contains("deviceID")) {
                this.authenticatedUrlforOneSignal = strUrl;
                setRegid.execute(new Void[]{null});
            }
            binding.webview.loadUrl(strUrl);
        }
    }

    //checks the credentials entered in the prompt against the server
    private void checkForAuthentication(final String username, final String password, final String deviceID) {

        // The progress bar stays visible until the handler receives the result code.
        binding.pBar.setVisibility(View.VISIBLE);

        final AppPreferences preferences = new AppPreferences(this);
        // Network work runs on a new thread; the result comes back only as handler message 1
        // (accepted), 2 (rejected) or 3 (no response).
        new Thread(){
            @Override
            public void run() {
                super.run();
                // md5 holds the password value reused in the security-level request; it stays
                // empty in branches that don't set it.
                String strUrl, md5 = "";
                if (PROJECT_ID.equalsIgnoreCase("PIIERS")) {

                    if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
                        strUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=wscff";
                    } else {
                        strUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=other";
                    }

                } else if (PROJECT_ID.equalsIgnoreCase("ibew8")) {
                    // These two clients send the password as typed, not hashed, together with the
                    // device ID.
                    md5 = password;
                    strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + md5.trim() + "&deviceID=" + deviceID;
                } else if (PROJECT_ID.equalsIgnoreCase("ibew465")) {
                    md5 = password;
                    strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + md5.trim() + "&deviceID=" + deviceID;
                } else if (PROJECT_ID.equalsIgnoreCase("ibewlocal531")) {
                    // Besides the login URL, this client starts SIDFetch for the session ID. That
                    // fetch runs asynchronously, so the SID appended just below is whatever
                    // preferences hold at that moment.
                    strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceID;
                    String sidUrl = "https://www.local-portal.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                    SIDFetch.execute(sidUrl);
                    if (url.contains("SID=")) {
                        strUrl = url + preferences.getSID();
                    }
                } else {
                    md5 = StringUtils.getMD5(password);
                    strUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + md5.trim() + "&deviceID=" + deviceID;
                }

                String responseStr = NetUtils.executeGetRequest(strUrl);

                // A response counts as a rejection only when it contains both "errortext" and the
                // incorrect-credentials marker. The marker comes from Screen; when that is empty
                // it is "Incorrect" for two clients and "<b>Incorrect" for the rest.
                String errorText = Screen.getIncorrectText();
                if (errorText.length() < 1) {
                    if (PROJECT_ID.equalsIgnoreCase("dcsea") ||
                            PROJECT_ID.equalsIgnoreCase("tcslea")) {
                        errorText = "Incorrect";
                    } else {
                        errorText = "<b>Incorrect";
                    }
                }

                if(responseStr!=null){
                    if(responseStr.contains("errortext") && responseStr.contains(errorText)){
                        handler.sendEmptyMessage(2);
                    }else{
                        // Accepted: the credentials are stored, then the member's security level
                        // is fetched from the site root.
                        AppPreferences preferences = new AppPreferences(getApplicationContext());
                        preferences.updateUsernamePassword(username, password);

                        //get security level for this member
                        String loginUrl = Screen.getLoginUrl();

                        String httpsSiteUrl;
                        String siteUrl = loginUrl;

                        //keep the part of the login URL before "/index.cfm?"
                        if (!PROJECT_ID.equalsIgnoreCase("PIIERS")) {
                            int pathIndex = loginUrl.indexOf("/index.cfm?");
                            siteUrl = loginUrl.substring(0,pathIndex);
                        }

                        //check if it is http and convert it to https
                        if(!siteUrl.contains("https")){
                            httpsSiteUrl = siteUrl.replace("http", "https");
                        }else{
                            httpsSiteUrl = siteUrl;
                        }

                        String targetUrl = httpsSiteUrl +  "/app/user.cfm?action=applogin&username=" + username.trim() + "&password=" + md5.trim();

                        responseStr = NetUtils.executeGetRequest(targetUrl);

                        // A response containing "|3.0" stores admin; any other non-null response
                        // stores member, and a null response leaves the stored level as it was.
                        // Message 1 is sent in every case.
                        if (responseStr != null) {
                            if (responseStr.contains("|3.0"))
                                preferences.updateSecurityLevel("admin");
                            else
                                preferences.updateSecurityLevel("member");

                        }
                        handler.sendEmptyMessage(1);
                    }

                }else{
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }



    /**
     * Reloads the credentials saved by checkForAuthentication and builds the page URL from them.
     */
    private void authenticationOK(){
        AppPreferences prefUtils = new AppPreferences(this);
        tryLoadingUrl(prefUtils.getUsername(), prefUtils.getPassword());
    }

    /**
     * Example: the first failure takes nbrAttempts from 0 to 1 and re-prompts; the second takes it
     * to 2, and since 2 > 1 the forgot-password page replaces the target URL.
     */
    private void authenticationFailed(){
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        nbrAttempts++;
        if (nbrAttempts > 1) {
            url = Screen.getForgotPasswordUrl();
            binding.webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    /**
     * A missing response doesn't count as an attempt, so this path always re-prompts.
     */
    private void couldNotAuthenticate(){
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * If no app handles the mailto URI, startActivity throws and the toast is shown instead.
     */
    private void startEmail(String url) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(url));
            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it doesn't place the call.
     */
    private void callPhone(String url) {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse(url));
            startActivity(phoneIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the page with Jsoup on a new thread, takes the inner HTML of the first h1, drops its
     * first four characters and stores the rest as the emergency contact number. Any exception,
     * including a page with no h1 or a heading shorter than four characters, sends 200 instead of
     * 100.
     */
    private void scrapForPhone(final String url) {
        new Thread() {
            public void run() {
                super.run();
                try {
                    Document doc = Jsoup.connect(url).get();
                    Elements elements = doc.select("h1");
                    String text = elements.get(0).html();
                    AppPreferences preferences = new AppPreferences(WebViewActivity.this);
                    preferences.setEmergencyContactNumber(text.substring(4));
                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            };
        }.start();
    }


    /**
     * RESULT_OK tells the caller a number was stored; the 200 path finishes without setting a
     * result, so the caller receives RESULT_CANCELED.
     */
    private void phoneNumberScraped(){
        setResult(RESULT_OK);
        finish();
    }


    /**
     * The View parameter fits a click handler; unlike onBackPressed, this also empties the cache
     * after going back, and it finishes directly when there is no history.
     */
    public void onBack(View view) {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            binding.webview.clearCache(true);
        } else {
            finish();
        }
    }

    /**
     * Prints whatever the WebView currently shows through the system print service with default
     * attributes; the job is named from the project_id string.
     */
    public void onPrint(View view) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = binding.webview.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.project_id) + " Document";
        printManager.print( jobName, printAdapter, new PrintAttributes.Builder().build());

    }

    /**
     * Receives getMemberInfo's tail, which starts with '|'. An "executive" found after that
     * separator loads the Drive URL again; anything else shows a toast and loads the member main
     * page with stored credentials. Example: "|Executive Board" gives index 1, so the Drive page
     * loads.
     */
    private void openDriveIfExecutive(String memberInfo) {

        if (memberInfo.toLowerCase().indexOf("executive") > 0) {
            binding.webview.loadUrl(url);
        } else {
            Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();

            AppPreferences preferences = new AppPreferences(getApplicationContext());
            String strUrl = String.format(
                    "https://www.union-portal.example/index_app.cfm/zone=/quamelia/member_main.cfm?action=applogin&username=%s&password=%s",
                    preferences.getUsername(),
                    StringUtils.getMD5(preferences.getPassword()));
            binding.webview.loadUrl(strUrl);
        }

    }


    @NonNull
    private String encodeUrlComponent(@NonNull String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode URL component", e);
            return value;
        }
    }

    /**
     * Wraps a link in the Drive viewer URL, with the whole link encoded as its url parameter.
     */
    @NonNull
    private String getEncodedUrl(@NonNull String url) {
        String encodedUrl = encodeUrlComponent(url);
        return "https://drive.google.com/viewer?url=" + encodedUrl;
    }
}
