/*
 * Drives the app's home screen: it inflates the layout, loads a per-client background image over
 * the network, and fills a list from the locally saved home page description, recursively caching
 * every landing page that page links to. Depending on build-time client settings it asks for
 * member credentials, checks them against a login URL on a background thread, and reports the
 * outcome to the main thread through a Handler using message codes 1 to 3. Member numbers and
 * session IDs are fetched in AsyncTasks and shown as the action bar subtitle. On start it also
 * obtains the push token and registers it with the backend when it changed, requests notification
 * permission on newer Android, shows any push title as an alert, and may open a browser to
 * download a newer build.
 */
package com.quamelia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

public class HomeActivity extends BasicActivity {
    public String versionfetched = "N";
    private static final String TAG = "HomeActivity";
    ActivityHomeBinding binding;
    private ScreenAdapter adapter;
    /**
     * Names of pages already visited by cachePage; created lazily and kept for the life of this
     * activity instance, so repeated or cyclic links are not walked twice.
     */
    private Set<String> pages;
    private int nbrAttempts;
    private String url;
    /**
     * Release number that getVersionNumber puts into the download URL.
     */
    public int versionNumberfromDB;
    public String externalRegistrationId;
    /**
     * Request code sent with the notification-permission request so its result can be matched to
     * it.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;
    /**
     * Built during field initialisation on the main thread, so its messages are handled there; the
     * login thread posts 1 for success, 2 for rejected credentials and 3 when no response came
     * back, which keeps the toasts and dialogs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated before setContentView and before the helpers below, which
        // reach their views through it.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(binding.getRoot());
        loadClientBackground();
        // Pushes the list 250dp down from its layout position; dp shows the pixel rounding.
        moveListViewDown();

        AppPreferences preferences = new AppPreferences(this);
        String pageName = "home.plist";
        // With setup already done, the saved home page is shown at once and setupInitialData then
        // runs with false; on first run it runs with true and only the background is prepared
        // here.
        if (preferences.isSetupDone()) {
            setupData(pageName);
            setupInitialData(pageName, false);
        } else {
            setupInitialData(pageName, true);
            setupBackground(binding.mainLayout);
        }

        // check if it came via a push
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("title")) {
            // The title extra of the launching notification is shown as a non-cancelable alert;
            // onNewIntent does the same for pushes that arrive while this activity already exists.
            String pushMessage = getIntent().getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: "+pushMessage);
            promptAlert(pushMessage);
        }

        // check if this is an AMFA client app. If so, show the member number
        String clientname = BuildConfig.CLIENT;
        // Any client name containing this text, in any case, reaches checkForMemberNumber, which
        // then acts only for the exact names it lists.
        if (clientname.toLowerCase().contains("amfa")) {
            checkForMemberNumber();
        }
        // For a fixed list of client builds the credential dialog opens whenever no credential is
        // stored; the check below does the same for any build whose screen data marks the login
        // page as the home page, and the two checks are independent.
        if (BuildConfig.CLIENT.equalsIgnoreCase("gojetibt618") ||
                BuildConfig.CLIENT.equalsIgnoreCase("dcsea") ||
                BuildConfig.CLIENT.equalsIgnoreCase("ibewlocal531") ||
                BuildConfig.CLIENT.equalsIgnoreCase("testsite016")) {
            // check if we have the credential maintained.
            boolean loginCheck = isCredentialAvailable();
            if (!loginCheck) {
                // prompt user for credentials
                promptForCredentials();
            }
        }
        String loginpage = Screen.getLoginPage();
        if (loginpage != null && loginpage.equals("login=homepage")) {
            // check if we have the credential maintained.
            boolean loginCheck = isCredentialAvailable();
            if (!loginCheck) {
                // prompt user for credentials
                promptForCredentials();

            }
        }



        /*
           Get FCM token via device to be able to send push notification.
         */
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed or empty token result only prints the exception, if there is one,
                    // and skips registration.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Exception e = task.getException();
                        if (e != null) e.printStackTrace();
                        return;
                    }
                    String token = task.getResult();
                    sendRegistrationIdToBackend(token);
                });


        /*
           Android 13+ requires runtime permission for notifications.
         */
        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission from API 33; the request is made only
            // while it is not granted and the system reports that no rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // check if it came via a push
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("title")) {
            String pushMessage = intent.getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: "+pushMessage);

            promptAlert(pushMessage);
        }
    }

    @Override
    protected boolean hasData() {
        // Setup completion stored in preferences is what counts as having data.
        AppPreferences appPreferences = new AppPreferences(this);
        return appPreferences.isSetupDone();
    }

    @Override
    protected String getBackgroundFileName() {
        // Returns null rather than a file name; the visible background image is loaded from the
        // network by loadClientBackground.
        return null;
    }

    private void setupUI() {
        // we will prepopulate table with whats saved
        FileHandler fileHandler = new FileHandler(this);
        // Precondition: the home page must already be saved, since its elements are read straight
        // away to build the adapter.
        Screen screen = fileHandler.getScreen("home.plist");
        adapter = new ScreenAdapter(this, screen.getScreenElements());

        String clientname = BuildConfig.CLIENT;
        // For one client build, entries whose title matches a specific convention are removed by
        // index from the screen's element list, depending on whether a member-number preference is
        // stored and what it holds; elemNum follows the current position and removeNum the index
        // to drop on a later match.
        if (clientname.equalsIgnoreCase("brs2023")) {
            List<ScreenElement> screenElements = screen.getScreenElements();
            int elemNum = 0;
            int removeNum = 0;
            for (ScreenElement element : screenElements) {
                String title = element.getTitle();
                if (title.equalsIgnoreCase("54th Regular Convention")) {
                    String memberNo = new AppPreferences(this).getMemberNumber();
                    if (memberNo != null && !memberNo.isEmpty()) {
                        if (memberNo.equalsIgnoreCase("2026 Convention Delegates")) {
                            removeNum = 0;
                        } else {
                            screenElements.remove(removeNum);
                        }
                    } else {
                        screenElements.remove(elemNum);
                        removeNum = elemNum;
                    }
                }
                elemNum = elemNum + 1;
            }
        }

        binding.listView.setAdapter(adapter);
        // Each tap takes the element at that position from the adapter and passes it to
        // handleEvent.
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // handle the event of the tapped list element
                ScreenElement item = (ScreenElement) adapter.getItem(position);
                handleEvent(item);
            }
        });

        // Only one client build shows the banner; it is loaded into the web view and made visible,
        // otherwise the view keeps its layout visibility.
        if (BuildConfig.CLIENT.equalsIgnoreCase("stancodsa")) {
            binding.bannerWebView.loadUrl("http://apps.provider.example/clients/stancodsa/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setupData(String pageName) {
        // The background is set for every page, but only the home page rebuilds the list.
        setupBackground(binding.mainLayout);
        if (pageName.equals("home.plist")) {
            setupUI();
        }

        // cache this page and the landing pages it links to
        cachePage(pageName);

        // The update check runs only for private apps and needs the stored app version to be
        // numeric; the installed version label is shown whenever the app type is known, e.g.
        // versionCode 27 shows "Version: 27".
        String appType = Screen.getAppType();
        if (appType != null) {
            // we only want to check with Private apps.
            if (appType.equals("private")) {
                AppPreferences preferences = new AppPreferences(this);
                String appVersion = preferences.getAppVersion();
                checkForAppUpdate(appVersion);
            }
            // Show the installed app version
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                int version = pInfo.versionCode;
                String versionText = "Version: " + version;
                binding.txtVersion.setText(versionText);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Depth-first walk over linked pages: a page is handled only when add succeeds, so duplicates
     * and cycles end the recursion. A saved page is scanned for elements of type landing and each
     * typeExtra is walked as a page name; a page not on disk is handed to setupInitialData, and
     * its links are not followed in this pass.
     */
    private void cachePage(String pageName) {
        if (pages == null) {
            pages = new HashSet<>();
        }

        if (pages.add(pageName)) {
            FileHandler fileHandler = new FileHandler(this);
            Screen screen = fileHandler.getScreen(pageName);
            if (screen == null) {
                setupInitialData(pageName, false);
            } else {
                List<ScreenElement> screenElements = screen.getScreenElements();
                for (ScreenElement element : screenElements) {
                    if (element.getType().equals("landing")) {
                        String targetPage = element.getTypeExtra();
                        cachePage(targetPage);
                    }
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_info) {
            showInfoScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        String url = "http://apps.provider.example/info/mobile_UAinfo.html";
        launchWebViewWithUrl(url, "Info", false);
    }


    // This method will use preferences and populate Member Number
    private void checkForMemberNumber() {
        AppPreferences preferences = new AppPreferences(this);
        // Acts only for these four exact client names and only once a username is stored. A cached
        // member number is shown directly; a missing or empty one starts memberNumberFetch, which
        // saves and shows it when done.
        if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA") || BuildConfig.CLIENT.equalsIgnoreCase("AMFA32") || BuildConfig.CLIENT.equalsIgnoreCase("AMFA14") || BuildConfig.CLIENT.equalsIgnoreCase("brs2023")) {
            // check if username is available
            if (preferences.getUsername() != null && !preferences.getUsername().isEmpty()) {
                String memberNumber = preferences.getMemberNumber();
                if (memberNumber == null || memberNumber.isEmpty()) {
                    // fetch the member Number
                    memberNumberFetch.execute((Void) null);
                } else {
                    getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());
                }
            }
        }

    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user either submits or
     * presses Cancel, which finishes the activity. Submitting leads to checkForAuthentication; a
     * rejected or unanswered attempt reopens this dialog from the handler callbacks, repeating
     * until success or Cancel.
     */
    private void promptForCredentials() {
        // get username and password from EditText Boxes
        final AppPreferences preferences = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");

// Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(view);

        // Get the edit text views
        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Authentication Logic here
                String regID = preferences.getRegId();
                String username = etUsername.getText().toString();
                // Spaces become %20 because both values are concatenated straight into a query
                // string.
                username = username.replaceAll(" ", "%20");
                String password = etPassword.getText().toString();
                password = password.replaceAll(" ", "%20");
                checkForAuthentication(username, password, regID);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close this screen
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();

    }

    /**
     * The request runs on a plain thread because Android forbids network access on the main
     * thread; the result is reported only through handler messages.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceId) {
        final AppPreferences preferences = new AppPreferences(this);
        // use new thread and call server to check for authentication
        // parse the result and do something if there is an error text.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String passwordParam = "";
                String loginUrl = Screen.getLoginUrl();
                // One client build sends the password as typed; all others send its MD5 hash from
                // StringUtils.
                if (BuildConfig.CLIENT.equalsIgnoreCase("ibewlocal531")) {
                    passwordParam = password;
                }
                else {
                    passwordParam = StringUtils.getMD5(password);
                }
                // Example: loginUrl L, user "ann" and password "p w" give
                // L&action=applogin&username=ann&password=<MD5 of "p%20w">&deviceID=<regId>,
                // because the hash is taken after spaces were encoded.
                String tempUrl = loginUrl + "&action=applogin&username=" + username.trim() + "&password=" + passwordParam.trim() + "&deviceID=" + deviceId;

                Log.i(TAG, "Login URL: " + loginUrl);

                // For that same build a session-ID fetch is started first; execute returns at once
                // and the fetch runs on its own task. When the login URL carries an SID=
                // parameter, the request URL becomes the login URL followed by the SID held in
                // preferences at that moment.
                if (BuildConfig.CLIENT.equalsIgnoreCase("ibewlocal531")) {
                    String SIDFullUrl = "https://www.local-d.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                        SIDFetch.execute(SIDFullUrl);
                        // append the SID to the URL
                        if (loginUrl.contains("SID=")) {
                            tempUrl = loginUrl + preferences.getSID();
                        }

                }
                // Execute it.
                String response = NetUtils.executeGetRequest(tempUrl);
                // handle errors
                String errorInfo = Screen.getIncorrectText();
                if (errorInfo.length() < 1) {
                    if (BuildConfig.CLIENT.equalsIgnoreCase("dcsea") || BuildConfig.CLIENT.equalsIgnoreCase("tcslea")) {
                        errorInfo = "Incorrect";
                    } else {
                        errorInfo = "<b>Incorrect";
                    }
                }

                // Rejection needs both "errortext" and the error marker in the body; any other
                // non-null body counts as success and stores the credentials, while a null
                // response sends code 3.
                if (response != null) {
                    if (response.contains("errortext") && response.contains(errorInfo)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // success update the preferences
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        appPreferences.updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    // error
                    handler.sendEmptyMessage(3);
                }

            }
        }.start();

    }

    private void authenticationOK() {
        AppPreferences preferences = new AppPreferences(this);
        String username = preferences.getUsername();
        String password = preferences.getPassword();
    }

    /**
     * Both failure paths show a long toast and reopen the credential dialog.
     */
    private void authenticationFailed() {
        // Toast to show auth failed and prompt for credentials again
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }


    /**
     * One AsyncTask instance kept in a field; an AsyncTask can run only once, so this serves a
     * single fetch per activity instance. It logs in with the stored username and the MD5 of the
     * stored password through a per-client URL template, then cuts the member number out of the
     * reply.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {

            AppPreferences preferences = new AppPreferences(getApplicationContext());
            String loginUrl = "";
            if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA")) {
                loginUrl = "https://www.national-union.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA32")) {
                loginUrl = "https://www.local-a.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA14")) {
                loginUrl = "https://www.local-b.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (BuildConfig.CLIENT.equalsIgnoreCase("brs2023")) {
                loginUrl = "https://www.local-c.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }

            String username = preferences.getUsername();
            String password = preferences.getPassword();
            String hashpassword = StringUtils.getMD5(password);
            // String.format fills the two %s slots in order: username first, then the hash.
            String fullUrl = String.format(loginUrl, username, hashpassword);
            String memberNumber = null;
            // fetch memberNumber via network
            String response = NetUtils.executeGetRequest(fullUrl);
            // A null response leaves memberNumber null, which onPostExecute still stores; a reply
            // for a client with no matching branch yields an empty string.
            if (response != null) {
                //we are good
                memberNumber = "";
                if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA")) {
                    // response sample would be Last, First,12345
                    // strip before the comma
                    memberNumber = response.substring(response.lastIndexOf(',') + 1);
                }
                if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA32")) {
                    // response sample would be Last, First,1234|56
                    // strip before the comma and after the |
                    int beginIndex = response.lastIndexOf(',') + 1;
                    // Example "Smith, Ann,1234|56": the last comma is at index 10, so beginIndex
                    // is 11, and the bar is at 15, giving "1234". With no bar, lastIndexOf returns
                    // -1 and everything after the comma is kept.
                    int finalIndex = response.lastIndexOf('|');
                    if (finalIndex > 0) {
                        // we are good
                        memberNumber = response.substring(beginIndex, finalIndex);
                    } else {
                        //lets get everything after the coma
                        memberNumber = response.substring(beginIndex);
                    }

                }

                // Same cutting as above; the replace drops any further bar characters left between
                // the comma and the last bar, e.g. "Doe, Jo,12|34|5" gives "12|34" and then
                // "1234".
                if (BuildConfig.CLIENT.equalsIgnoreCase("AMFA14")) {
                    // response sample would be Last, First,123456|7
                    // strip before the comma and after the |
                    int beginIndex = response.lastIndexOf(',') + 1;
                    int finalIndex = response.lastIndexOf('|');
                    if (finalIndex > 0) {
                        // we are good
                        memberNumber = response.substring(beginIndex, finalIndex);
                        memberNumber = memberNumber.replace("|", "");
                    } else {
                        //lets get everything after the coma
                        memberNumber = response.substring(beginIndex);
                    }

                }

                // Parsing identical to the previous branch.
                if (BuildConfig.CLIENT.equalsIgnoreCase("brs2023")) {
                    // response sample would be Last, First,123456|7
                    // strip before the comma and after the |
                    int beginIndex = response.lastIndexOf(',') + 1;
                    int finalIndex = response.lastIndexOf('|');
                    if (finalIndex > 0) {
                        // we are good
                        memberNumber = response.substring(beginIndex, finalIndex);
                        memberNumber = memberNumber.replace("|", "");
                    } else {
                        //lets get everything after the coma
                        memberNumber = response.substring(beginIndex);
                    }

                }


            }
            return memberNumber;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread, so the action bar can be updated from here.
            super.onPostExecute(s);
            // update the SubTitle in Action Bar, update shared preference so we do not need to reconnect
            updateMemberNumber(s);
        }
    };

    /**
     * The value is saved first and then read back for the subtitle, so the subtitle shows what
     * preferences now hold, e.g. "Member#: 12345".
     */
    private void updateMemberNumber(String memberNumber) {
        // update shared pref and also update subtitle
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        preferences.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());

    }

    /**
     * appVersionString must parse as an int or parseInt throws. Both numbers must be positive;
     * example: installed versionCode 12 against server value 14 shows a toast and opens the
     * browser on the release-14 download link, while 14 against 14 does nothing.
     */
    private void checkForAppUpdate(String appVersionString) {
        // get version code
        int apiVersion = Integer.parseInt(appVersionString);
        int version = 0;
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (version > 0 && apiVersion > 0) {
            if (version < apiVersion) {
                // If we get here then we need to update the app.
                Log.i(TAG, "Need to Update App");

                String url = String.format("https://apps.provider.example/clients/%s/app-%s-release%d.apk", BuildConfig.CLIENT, BuildConfig.CLIENT, apiVersion);
                Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

            }
        }


    }

    private void getVersionNumber(String flagUpdateVersion){
        // Acts only when the flag passed in is "Y", opening the download link for
        // versionNumberfromDB.
        if(flagUpdateVersion  == "Y"){
            // If we get here then we need to update the app.
            String url = String.format("https://apps.provider.example/clients/%s/app-%s-release%d.apk", BuildConfig.CLIENT, BuildConfig.CLIENT, versionNumberfromDB);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * Fetches a session ID from the URL given to execute and saves the whole response body as the
     * SID; every failure path logs and returns null, so nothing is saved or shown then.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... urls) {
            String sidUrl = null;
            if (urls != null && urls.length > 0) {
                sidUrl = urls[0];
            }

        // Guard: empty URL
        if (sidUrl == null || sidUrl.trim().isEmpty()) {
            return null;
        }

        // Optional: check connectivity quickly (lightweight)
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Skips the request when the platform reports no active connected network; if the
            // check itself throws, the request is still attempted.
            NetworkInfo active = (cm != null) ? cm.getActiveNetworkInfo() : null;
            if (active == null || !active.isConnected()) {
                Log.w("SIDFetch", "No network connection");
                return null;
            }
        } catch (Exception ignore) {
            // If check fails, continue; request will throw if offline
        }

        // Fixed limits: 10 seconds to connect and 15 seconds to read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(sidUrl)
                .build();

            // try-with-resources closes the response on every path; only 2xx codes with a body go
            // on to be saved.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code());
                    return null;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body");
                    return null;
                }
                String sid = body.string();
                // Save it
                AppPreferences preferences = new AppPreferences(getApplicationContext());
                preferences.setSID(sid);
                return sid;
            } catch (UnknownHostException e) {
                Log.e("SIDFetch", "DNS failed", e);
            } catch (SSLException e) {
                Log.e("SIDFetch", "SSL error", e);
            } catch (IOException e) {
                Log.e("SIDFetch", "Network IO error", e);
            } catch (Exception e) {
                Log.e("SIDFetch", "Unexpected error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            if (sid != null) {
                // show the SID in the action bar
                getSupportActionBar().setSubtitle("SID: " + sid);
            }
        }
    };

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String registrationId) {
            super.onPostExecute(registrationId);
        }
    };

    /**
     * The OK button has no listener, so it only closes the alert.
     */
    private void promptAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null);
        builder.create().show();
    }


    /**
     * Registers only when preferences do not mark the device as registered or the stored ID
     * differs from this token, e.g. a refreshed token triggers a new registration.
     */
    private void sendRegistrationIdToBackend(String registrationId) {

        Log.i(TAG, "Token: " + registrationId);

        AppPreferences prefs = new AppPreferences(this);
        if (prefs.isDeviceRegistered() && prefs.getRegId().equals(registrationId)) {
            Log.i(TAG, "Device already registered");
        } else {
            Log.i(TAG, "Need to register device");

            ApiService apiService = ApiServiceAdapter.getInstanceWithoutClient();

            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sends the token, package name, installed long version code and stored device ID;
            // both callbacks are empty, so preferences are not updated here whatever the result.
            apiService.registerDevice(registrationId,
                    this.getPackageName(),
                    String.valueOf(packageInfo.getLongVersionCode()),
                    prefs.getDeviceId(),
                    new retrofit.Callback<retrofit.client.Response>() {
                        @Override
                        public void success(retrofit.client.Response response, retrofit.client.Response response2) {
                            // do nothing. Successfully saved on server
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // ignored
                        }
                    });
        }
    }

    // LOGOUT
    public void onLogout(View view) {
        // Only removes the stored credential; the current screen stays as it is.
        AppPreferences preferences = new AppPreferences(this);
        preferences.removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    /*** Calendar button events ***/
    public void onCalendar(View view) {
        // Opens a fixed page in the in-app web view under the given title; the button handlers
        // below follow the same pattern.
        String url = "https://www.local-e.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main";
        launchWebViewWithUrl(url, "Calendar", false);
    }

    /*** Facebook button event ***/
    public void onFacebook(View view) {
        String url = "https://www.facebook.com/ExampleUnionPage/";
        launchWebViewWithUrl(url, "Facebook", false);
    }

    public void onTwitter(View view) {
        String url = "https://twitter.com/ExampleUnionPage/";
        launchWebViewWithUrl(url, "Twitter", false);
    }

    public void onInstgram(View view) {
        String url = "https://www.instagram.com/exampleunionpage/";
        launchWebViewWithUrl(url, "Instagram", false);
    }

    private void loadClientBackground() {
        // url looks like this - https://apps.provider.example/clients/<client>/DefaultBG.png
        String clientname = BuildConfig.CLIENT;
        // The client name is lowercased for the path, e.g. a client "Abc" loads
        // clients/abc/DefaultBG.png.
        String urlText = "https://apps.provider.example/clients/" + clientname.toLowerCase() + "/DefaultBG.png";

        // DATA caches the downloaded source bytes on disk, and dontTransform shows the image
        // without Glide's fit or crop.
        Glide.with(this)
                .load(urlText)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    // dp to pixels helper
    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 250dp at density 1.5 gives
        // 375.5 + 0.5 = 376, and at density 2.0 gives 500.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Move the ListView down by 250dp on homepage
    private void moveListViewDown() {
        // The cast needs the list's parent to supply margin-capable layout params; setLayoutParams
        // is needed for the new margin to take effect.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        lp.topMargin = dp(250);
        binding.listView.setLayoutParams(lp);
    }

}
