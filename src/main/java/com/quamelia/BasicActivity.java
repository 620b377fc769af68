/*
 * Base screen for the app's activities: on creation it starts two background requests, one that
 * reads colon-separated client settings into AppPreferences and one that resets the server-side
 * badge count, and on each resume it clears the launcher badge and all notifications. Subclasses
 * call setupInitialData to fetch a resource with its stored ETag; a success saves the body to a
 * file, hands the resource to the subclass's setupData and then stores the new ETag. handleEvent
 * routes a tapped ScreenElement to a web view, a landing screen or a phone-number web view whose
 * OK result opens the locate screen.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public abstract class BasicActivity extends AppCompatActivity {
    private static final String TAG = "BasicActivity";
    /**
     * Request code that links the phone-number web view started in
     * launchWebViewWithUrlToScrapPhoneNumber to its result in onActivityResult.
     */
    private static final int REQUEST_SCRAP_PHONE_NUMBER = 101;

    private ProgressDialog pBar;
    
    /**
     * Each task is a field created with the activity, and onCreate executes it once; an AsyncTask
     * instance can run only once, so a second execute on the same instance would throw.
     */
    private AsyncTask<Void, Void, String> clientSettingsFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            String url;

            // Only one client name gets a fixed site id; otherwise the format call below fills the
            // client name into the placeholder. For the shown build the client is "iatse46", so
            // the request ends in "siteid=iatse46", while "upffac" has no placeholder and passes
            // through unchanged.
            if ("upffa".equalsIgnoreCase(BuildConfig.CLIENT)) {
                url = "http://apps.vendor.example/getclientparams.php?siteid=" + "upffac";
            } else {
                url = "http://apps.vendor.example/getclientparams.php?siteid=" + "%s";
            }
            String response = NetUtils.executeGetRequest(String.format(url, BuildConfig.CLIENT));

            if (response != null) {
                // Colon-separated fields: updates flag, icon color, ..., app version
                String[] chunks = response.split("\\:");
                // A reply with fewer than four fields, such as an error text, is no settings
                // reply: like no reply, it changes no preference.
                if (chunks.length < 4) {
                    return "";
                }
                // Line breaks are stripped from the first and last fields so the "Y" check and the
                // stored version compare as plain text.
                final String clientUpdatesApp = chunks[0].replace("\n", "");
                final String clientIconColor = chunks[1];
                final String clientAppVersion = chunks[3].replace("\n", "");
                AppPreferences appPreferences = new AppPreferences(BasicActivity.this);
                appPreferences.setClientUpdatesApp(clientUpdatesApp);

                // The icon color is stored only when the updates flag is exactly "Y"; otherwise
                // the earlier color stays.
                if (clientUpdatesApp.equals("Y")) {
                    appPreferences.setIconColor(clientIconColor);
                }

                if (clientAppVersion != null && !clientAppVersion.isEmpty()) {
                    appPreferences.setAppVersion(clientAppVersion);
                }
            }
            return "";
        }
    };

    private AsyncTask<Void, Void, String> ResetBadgeCountTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            // Tells the server to reset the badge for this device's stored registration id; the
            // reply is ignored.
            String url = "http://apps.vendor.example/pushmessaging/resetbadgecount.php?regid=" + new AppPreferences(BasicActivity.this).getRegId();
            NetUtils.executeGetRequest(url);
            return "";
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so the launcher badge and any shown
        // notifications are cleared whenever a screen of this kind returns to the front.
        ShortcutBadger.removeCount(this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientSettingsFetch.execute(new Void[]{null});
        ResetBadgeCountTask.execute(new Void[]{null});

        // The home screen is the one subclass without an up arrow; for all others the up button is
        // handled in onOptionsItemSelected by finishing the activity.
        if (!(this instanceof HomeActivity)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled by back or by touching outside, so it stays until
     * dismissProgressBar runs from one of the request callbacks.
     */
    private void showProgressBar() {
        pBar = new ProgressDialog(this);
        pBar.setTitle("Setup");
        pBar.setMessage("Please wait...");
        pBar.setCancelable(false);
        pBar.setCanceledOnTouchOutside(false);
        pBar.show();
    }

    private void dismissProgressBar() {
        if (pBar != null && pBar.isShowing()) {
            pBar.dismiss();
        }
    }

    protected void setupInitialData(final String resource, boolean showProgress) {
        if (showProgress) {
            showProgressBar();
        }

        AppPreferences appPreferences = new AppPreferences(this);
        ApiService serviceAdapter;
        // The flag read here was stored by the settings fetch; because that fetch runs in the
        // background, a call soon after onCreate may still see the value stored before it.
        String clientUpdatesApp = appPreferences.getClientUpdatesApp();

        if (clientUpdatesApp.equals("Y")) {
            serviceAdapter = ApiServiceAdapter.getInstance(true);
        } else {
            serviceAdapter = ApiServiceAdapter.getInstance(false);
        }

        // The stored ETag for this resource goes with the request, so the server can answer 304
        // Not Modified, which arrives in failure rather than success.
        serviceAdapter.getHomePlist(resource, appPreferences.getEtag(resource), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                AppPreferences appPreferences = new AppPreferences(BasicActivity.this);
                // On success the setup is marked done, the body is written to a file under the
                // resource name before the subclass's setupData is called with that name, and the
                // ETag is stored last.
                appPreferences.setupDone();
                dismissProgressBar();
                Log.i(TAG, "Success: " + response.getBody());
                TypedInput typedInput = response.getBody();
                saveResponse(typedInput, resource);
                setupData(resource);
                saveEtag(resource, response2.getHeaders());
            }

            @Override
            public void failure(RetrofitError error) {
                dismissProgressBar();
                try {
                    // A 304 means the copy saved earlier is still current, so no dialog is shown;
                    // any other status, or any exception while reading the status, leads to
                    // showErrorDialog.
                    if(error.getResponse().getStatus() != 304){
                        showErrorDialog();
                    }
                    Log.i(TAG, "Failure: " + error.getMessage() + " " +  error.getResponse().getStatus());
                } catch (Exception e){
                    showErrorDialog();
                }
            }
        });
    }

    private void showErrorDialog(){
        // When the subclass reports it already has data, failures stay silent and the user keeps
        // the shown content.
        if(hasData()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Sorry, something went wrong. Please try again later");
        // The only way out of the dialog is OK, which finishes the activity, since the dialog
        // cannot be cancelled.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    protected boolean isCredentialAvailable(){
        AppPreferences prefs = new AppPreferences(this);
        // Credentials count as present whenever a username has been stored, whatever its value.
        return prefs.getUsername() != null;
    }

    private void saveResponse(TypedInput typedInput, String resource) {
        FileHandler fileHandler = new FileHandler(this);
        fileHandler.saveFile(typedInput, resource);
    }

    protected void handleEvent(ScreenElement screenElement) {
        // The custom property is checked first and wins over the type: an element marked "GPS
        // Coordinates" always opens the phone-number web view. Type matching ignores case, and
        // types other than "url" and "landing" do nothing.
        if(screenElement.getCustomProperty() != null
                && screenElement.getCustomProperty().equalsIgnoreCase("GPS Coordinates")){
            openEmergencyContactScreen(screenElement);
        } else {
            if (screenElement.getType().equalsIgnoreCase("url")) {
                launchWebViewWithUrl(screenElement.getTypeExtra(),
                        screenElement.getTitle(), screenElement.isProtected());
            } else if (screenElement.getType().equalsIgnoreCase("landing")) {
                launchLandingActivity(screenElement.getTypeExtra(), screenElement.getTitle());
            }
        }
    }

    protected void launchWebViewWithUrl(String url, String title, boolean isProtected) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("protected", isProtected);

        // For this one title the web view is skipped: if the package named below is installed, its
        // deep link opens; if the lookup throws NameNotFoundException, a sign-up web page opens
        // instead.
        if(title.equals("Uber Promo Code")){
            try {
                this.getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
                Intent promoIntent = new Intent(Intent.ACTION_VIEW);
                promoIntent.setData(Uri.parse("uber://?action=applyPromo&client_id=UBER_CLIENT_ID&promo=UBER_PROMO_CODE"));
                this.startActivity(promoIntent);
            } catch (PackageManager.NameNotFoundException e) {
                Intent promoIntent = new Intent(Intent.ACTION_VIEW);
                promoIntent.setData(Uri.parse("https://m.uber.com/sign-up?client_id=UBER_CLIENT_ID"));
                this.startActivity(promoIntent);
            }
        } else {
            startActivity(intent);
        }
    }

    protected void launchWebViewWithUrlToScrapPhoneNumber(String url, String title, boolean isProtected) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("protected", isProtected);
        // The "scrap" extra asks the web view for a telephone number; the result comes back to
        // onActivityResult under REQUEST_SCRAP_PHONE_NUMBER.
        intent.putExtra("scrap", "telephone");
        startActivityForResult(intent, REQUEST_SCRAP_PHONE_NUMBER);
    }

    protected void launchLandingActivity(String url, String title) {
        Intent intent = new Intent(this, LandingActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("landing", url);
        startActivity(intent);
    }

    protected abstract void setupData(String resource);
    protected abstract boolean hasData();

    protected abstract String getBackgroundFileName();

    protected void setupBackground(final LinearLayout mainLayout) {
        String backgroundFileName = getBackgroundFileName();
        // Subclasses that return null from getBackgroundFileName keep their layout's own
        // background.
        if (backgroundFileName == null) {
            return;
        }

        if (mainLayout != null) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
        }

        // The Target is kept as the layout's tag because Picasso holds targets only weakly;
        // without this strong reference the callback could be collected before the image arrives.
        // Until loading ends, and on failure, the base background color is shown.
        mainLayout.setTag(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                mainLayout.setBackground(bitmapDrawable);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
            }
        });

        Picasso picasso = Picasso.with(this);
        picasso.setIndicatorsEnabled(false);

        // The image URL is the base URL followed by "clients", the client name and the file name,
        // for example base + "clients/iatse46/" + the subclass's file name.
        String urlString = new NetUtils().getBaseURL() + "clients" + File.separator + BuildConfig.CLIENT + File.separator +
                backgroundFileName;
        picasso.load(urlString).into((Target) mainLayout.getTag());
    }

    private void saveEtag(String resource, List<Header> headers){
        // Header names are matched without regard to case, and only the first ETag header found is
        // stored for the resource.
        for(Header header : headers){
            if(header.getName() != null && header.getName().equalsIgnoreCase("Etag")){
                String eTag = header.getValue();
                AppPreferences appPreferences = new AppPreferences(this);
                appPreferences.setEtag(resource, eTag);
                break;
            }
        }
    }

    private void openEmergencyContactScreen(ScreenElement screenElement) {
        launchWebViewWithUrlToScrapPhoneNumber(screenElement.getTypeExtra(),
                screenElement.getTitle(), screenElement.isProtected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_SCRAP_PHONE_NUMBER:
                switch (resultCode){
                    // Only an OK result from the phone-number web view opens the locate screen; a
                    // cancelled result and other request codes do nothing here.
                    case RESULT_OK:
                        startActivity(new Intent(this, LocateMeActivity.class));
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }
}
