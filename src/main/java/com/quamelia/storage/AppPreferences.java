/*
 * Wraps one private SharedPreferences file and turns each app setting into a typed getter and
 * setter. Writes go through apply, which updates the in-memory copy at once and reaches disk in
 * the background, so a read right after a write sees the new value. Two keys are built per item by
 * joining a fixed prefix to the caller's name: etags per resource and values per key. When nothing
 * is stored, getters return null, false, "N" or "0".
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "quamelia";
    private static final String KEY_SETUP_DONE = "setup_done";
    /**
     * A prefix, not a full key: the resource name is appended, so the etag for home.plist lives
     * under etag_home.plist.
     */
    private static final String KEY_ETAG = "etag_";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SECURITY_LEVEL = "security_level";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_DEVICE_REGISTERED = "device_registered";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CLIENT_UPDATES_APP = "client_updates_app";
    private static final String KEY_ICON_COLOR = "icon_color";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_MEMBER_NUMBER = "member_number";
    private static final String KEY_SID = "sid";
    private static final String KEY_BADGE_COUNT = "badge_count";
    private static final String KEY_EMERGENCY_CONTACT = "emergency_contact_number";
    /**
     * Joined to the caller's key, so setKeyValue("x", v) stores under value_x. getValueForKey
     * returns "0" for a key that was never set.
     */
    private static final String KEY_VALUE = "value_";

    /**
     * getSharedPreferences returns the same object for the same file name within a process, so a
     * value written through one AppPreferences instance is visible through any other.
     */
    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // Passing null as the value removes the key, since putString with null acts as remove. The
        // matching getter then falls back to its default.
        prefs.edit().putString(key, value).apply();
    }

    public void setupDone() {
        prefs.edit().putBoolean(KEY_SETUP_DONE, true).apply();
    }

    public boolean isSetupDone() {
        return prefs.getBoolean(KEY_SETUP_DONE, false);
    }

    public String getEtag(String resource) {
        return prefs.getString(KEY_ETAG + resource, null);
    }

    public void setEtag(String resource, String etag) {
        put(KEY_ETAG + resource, etag);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    public void updateUsernamePassword(String username, String password) {
        // Both values go in one editor and one apply, so they land together. removeLoginCredential
        // drops both the same way, after which getUsername and getPassword return null.
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    public void removeLoginCredential() {
        prefs.edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply();
    }

    public String getSecurityLevel() {
        return prefs.getString(KEY_SECURITY_LEVEL, null);
    }

    public void updateSecurityLevel(String securityLevel) {
        put(KEY_SECURITY_LEVEL, securityLevel);
    }

    public String getRegId() {
        return prefs.getString(KEY_REG_ID, null);
    }

    public void setRegId(String regId) {
        put(KEY_REG_ID, regId);
    }

    public boolean isDeviceRegistered() {
        return prefs.getBoolean(KEY_DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered() {
        prefs.edit().putBoolean(KEY_DEVICE_REGISTERED, true).apply();
    }

    /**
     * an id for this install, made once and kept
     */
    public String getDeviceId() {
        // The stored value is what makes the id stable: only a call that finds no value creates a
        // random UUID, and every later call reads the saved one back.
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            put(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public String getClientUpdatesApp() {
        // Returns "N" until a value is stored; a test reads "Y" back after the server sends it.
        return prefs.getString(KEY_CLIENT_UPDATES_APP, "N");
    }

    public void setClientUpdatesApp(String clientUpdatesApp) {
        put(KEY_CLIENT_UPDATES_APP, clientUpdatesApp);
    }

    public String getIconColor() {
        return prefs.getString(KEY_ICON_COLOR, null);
    }

    public void setIconColor(String iconColor) {
        put(KEY_ICON_COLOR, iconColor);
    }

    public String getAppVersion() {
        // Returns "0" until a version has been stored.
        return prefs.getString(KEY_APP_VERSION, "0");
    }

    public void setAppVersion(String appVersion) {
        put(KEY_APP_VERSION, appVersion);
    }

    public String getMemberNumber() {
        return prefs.getString(KEY_MEMBER_NUMBER, null);
    }

    public void setMemberNumber(String memberNumber) {
        put(KEY_MEMBER_NUMBER, memberNumber);
    }

    public String getSID() {
        return prefs.getString(KEY_SID, null);
    }

    public void setSID(String sid) {
        put(KEY_SID, sid);
    }

    public void setBadgeCount(String badgeCount) {
        put(KEY_BADGE_COUNT, badgeCount);
    }

    public String getEmergencyContactNumber() {
        return prefs.getString(KEY_EMERGENCY_CONTACT, null);
    }

    public void setEmergencyContactNumber(String number) {
        put(KEY_EMERGENCY_CONTACT, number);
    }

    public String getValueForKey(String key) {
        return prefs.getString(KEY_VALUE + key, "0");
    }

    public void setKeyValue(String key, String value) {
        put(KEY_VALUE + key, value);
    }
}
