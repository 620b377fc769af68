/*
 * Displays the device's last cached position and hands it to an SMS app. onCreate asks for
 * fine-location permission when it is missing. When the permission is already granted, onCreate
 * calls showLocation directly. Otherwise onRequestPermissionsResult calls it once the user grants.
 * showLocation stores the fix in the location field and prints it, and onSendLocation reads that
 * same field. So a message is only composed after showLocation has found a fix, addressed to the
 * number AppPreferences holds.
 */
package com.quamelia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quamelia.storage.AppPreferences;

/**
 * Shows where the phone is and sends that by text message to the emergency contact number
 * read from the "GPS Coordinates" page.
 */
public class LocateMeActivity extends BasicActivity {
    /**
     * Passed to requestPermissions and compared again in onRequestPermissionsResult, so a result
     * carrying any other request code falls into the denied branch.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 102;

    private TextView tvLocation;
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_me);
        tvLocation = findViewById(R.id.tvLocation);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            showLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as delivered for a cancelled request, also counts as a
        // denial here.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showLocation();
        } else {
            tvLocation.setText("Location permission denied.");
        }
    }

    private void showLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first and the network provider only when GPS has no cached fix. Neither
            // call starts a new fix, so a device that holds no cached location gets the
            // unavailable text.
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // A SecurityException from either lookup ends in the same no-fix path as a null
            // result.
            location = null;
        }

        if (location == null) {
            tvLocation.setText("Your location is not available.");
        } else {
            tvLocation.setText("Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
        }
    }

    public void onSendLocation(View view) {
        if (location == null) {
            Toast.makeText(this, "Your location is not available.", Toast.LENGTH_LONG).show();
            return;
        }
        String number = new AppPreferences(this).getEmergencyContactNumber();
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        // The body carries a map query of the form q=latitude,longitude; for example, 40.75 and
        // -73.99 give q=40.75,-73.99.
        sms.putExtra("sms_body", "I need help. My location: https://maps.google.com/?q="
                + location.getLatitude() + "," + location.getLongitude());
        startActivity(sms);
    }

    /**
     * This screen takes no resource data: setupData ignores its argument, hasData reports true and
     * getBackgroundFileName returns null.
     */
    @Override
    protected void setupData(String resource) {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }
}
