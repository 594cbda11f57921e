/*
 * Wraps two private SharedPreferences files: one holds byte-array keys per area id, the other
 * holds settings and a set of key ids still to send. Every setter builds an editor and commits
 * synchronously, blocking until written and ignoring the returned success flag. Every getter
 * supplies a default when nothing is stored. Some defaults, such as ANDROID_ID for ids and tags,
 * are computed on each call. The three methods on the not-sent set are synchronized on the class,
 * so their read-copy-write steps do not interleave within the process.
 */
package com.talrivel.addthingsservice.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefHelper {

    /**
     * Settings and the not-sent set live in this file, while area keys live in FILE_KEY, so
     * clearing one file leaves the other intact.
     */
    private static final String PREF_KEY = "Prefs";
    private static final String FILE_KEY = "Tunstall_keys";

    /**
     * Each area key is stored under this prefix followed by the area id, so each id maps to
     * exactly one preference name.
     */
    private static final String TUNSTALL_KEY_PREFIX = "com.talrivel.addthingsservice.TUNSTALL_KEY_";
    private static final String KEY_NOT_SENT_KEY = "com.talrivel.addthingsservice.KEY_NOT_SENT_KEY";
    private static final String CURRENT_USER_ID = "com.talrivel.addthingsservice.CURRENT_USER_ID";
    private static final String SHOULD_SERVICE_RUN = "com.talrivel.addthingsservice.SHOULD_SERVICE_RUN";
    private static final String SERVER_ADDRESS_KEY = "com.talrivel.addthingsservice.SERVER_ADDRESS_KEY";
    private static final String SEND_INTERVAL_KEY = "com.talrivel.addthingsservice.SEND_INTERVAL_KEY";
    private static final String SENDING_ENABLED_KEY = "com.talrivel.addthingsservice.SENDING_ENABLED_KEY";
    private static final String SENDING_LIST_WEB = "com.talrivel.addthingsservice.SENDING_LIST_WEB";
    private static final String SEND_POSITION_KEY = "com.talrivel.addthingsservice.SEND_POSITION_KEY";
    private static final String BRINGTOFRONT_KEY = "com.talrivel.addthingsservice.BRINGTOFRONT_KEY";

    private static final String GPS_ID_KEY = "com.talrivel.addthingsservice.GPS_ID_KEY";
    private static final String GPS_TAG_KEY = "com.talrivel.addthingsservice.GPS_TAG_KEY";
    private static final String GPS_SERVER_ADDRESS_KEY = "com.talrivel.addthingsservice.GPS_SERVER_ADDRESS_KEY";


    /**
     * Within this class these act only as getter fallbacks and are never written into the files.
     */
    private static final String DEFAULT_SERVER_ADDRESS = "https://www.tracker.example/appService/";
    private static final String DEFAULT_GPS_SERVER_ADDRESS = "https://www.tracker.example/nativeGps/";
    public static final int DEFAULT_SEND_INTERVAL = 60000;
    private static final boolean DEFAULT_SENDING_ENABLED = true;

    /**
     * Stores the key as text in Arrays.toString form, overwriting any value already stored for the
     * same area. Example: {1, -2, 3} becomes "[1, -2, 3]".
     */
    public static void writeKey(Context context, String areaId, byte[] key) {
        SharedPreferences prefs = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String value = Arrays.toString(key);
        editor.putString(TUNSTALL_KEY_PREFIX + areaId, value);
        editor.commit();
    }

    public static void removeKey(Context context, String areaId) {
        SharedPreferences prefs = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TUNSTALL_KEY_PREFIX + areaId);
        editor.commit();
    }

    /**
     * Returns null when no key is stored for the area. Example: "[1, -2, 3]" trims to "1, -2, 3",
     * splits into three tokens and parses back to {1, -2, 3}. An empty array stored as "[]" leaves
     * one empty token, which Byte.parseByte rejects with NumberFormatException.
     */
    public static byte[] readKey(Context context, String areaId) {
        SharedPreferences prefs = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        String keyString = prefs.getString(TUNSTALL_KEY_PREFIX + areaId, null);
        if (keyString != null) {
            // Parses the "[1, 2, 3]" form written by writeKey
            String[] values = keyString.substring(1, keyString.length() - 1).split(", ");
            byte[] key = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                key[i] = Byte.parseByte(values[i]);
            }
            return key;
        } else {
            return null;
        }
    }

    /**
     * Reads any stored type from the settings file and casts it unchecked to T, returning the
     * default only when the key is absent. Because of erasure, a type mismatch surfaces as
     * ClassCastException where the caller uses the value, not here.
     */
    private static <T> T getSomeValue(Context context, String key, T defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        T value =  (T)prefs.getAll().get(key);
        if (value == null)
            return defaultValue;
        return value;
    }

    public static void setCurrentUserId(Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_USER_ID, userId);
        editor.commit();
    }

    public static String getCurrentUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // The ANDROID_ID fallback is looked up on every call, even when a user id is stored.
        // Storing null removes the entry, so the fallback applies again.
        return prefs.getString(
                CURRENT_USER_ID,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static boolean getShouldServiceRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to false until setShouldServiceRun stores a value.
        return prefs.getBoolean(SHOULD_SERVICE_RUN, false);
    }

    public static void setShouldServiceRun(Context context, boolean run) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOULD_SERVICE_RUN, run);
        editor.commit();
    }

    public static void setServerAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SERVER_ADDRESS_KEY, address);
        editor.commit();
    }

    public static String getServerAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Falls back to the built-in address until one is stored. A stored value is returned as
        // is, with no check of its form.
        return prefs.getString(SERVER_ADDRESS_KEY, DEFAULT_SERVER_ADDRESS);
    }

    public static void setSendInterval(Context context, int interval) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SEND_INTERVAL_KEY, interval);
        editor.commit();
    }

    public static int getSendInterval(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to DEFAULT_SEND_INTERVAL. No range is enforced, so zero or negative values
        // stored through setSendInterval come back unchanged.
        return prefs.getInt(SEND_INTERVAL_KEY, DEFAULT_SEND_INTERVAL);
    }

    public static void setSendToServer(Context context, boolean send) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SENDING_ENABLED_KEY, send);
        editor.commit();
    }

    public static boolean getSendToServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Unlike the other flags here, sending defaults to true.
        return prefs.getBoolean(SENDING_ENABLED_KEY, DEFAULT_SENDING_ENABLED);

    }

    public static void setSendingBeaconListWebView(Context context, boolean send) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SENDING_LIST_WEB, send);
        editor.commit();
    }

    public static boolean getSendingBeaconListWebView(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(SENDING_LIST_WEB, false);
    }

    /**
     * Adding an id already in the set leaves the set unchanged but still commits it.
     */
    public static synchronized void setTunstallKeyNotSent(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Copy, the set returned by getStringSet must not be modified
        Set<String> tunstallList = new HashSet<>(getTunstallKeyNotSent(context));
        tunstallList.add(key);
        editor.putStringSet(KEY_NOT_SENT_KEY, tunstallList);
        editor.commit();
    }

    public static synchronized Set<String> getTunstallKeyNotSent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Returns the stored set itself or the new empty default. Callers outside this class
        // should copy it before changing it, as both writers here do.
        return prefs.getStringSet(KEY_NOT_SENT_KEY, new HashSet<String>());
    }

    public static void setIsSendingPosition(Context context, boolean isSendingPosition) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SEND_POSITION_KEY, isSendingPosition);
        editor.commit();
    }

    public static boolean getIsSendingPosition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(SEND_POSITION_KEY, false);
    }

    public static void setBringToFront(Context context, boolean doBringToFront) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BRINGTOFRONT_KEY, doBringToFront);
        editor.commit();
    }

    public static boolean getBringToFront(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to false like the other flags here.
        return prefs.getBoolean(BRINGTOFRONT_KEY, false);
    }

    public static synchronized void removeTunstallKeyNotSent(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Copy, the set returned by getStringSet must not be modified
        Set<String> keyList = new HashSet<>(getTunstallKeyNotSent(context));
        // Removing an id that is not in the set is harmless; the unchanged set is committed again.
        keyList.remove(key);
        editor.putStringSet(KEY_NOT_SENT_KEY, keyList);
        editor.commit();
    }

    public static void setGpsId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GPS_ID_KEY, id);
        editor.commit();
    }

    public static String getGpsId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Without a stored id the device's ANDROID_ID is used. getCurrentUserId and getGpsTag use
        // the same fallback, so all three match until one of them is set.
        return prefs.getString(
                GPS_ID_KEY,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static void setGpsTag(Context context, String tag) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GPS_TAG_KEY, tag);
        editor.commit();
    }

    public static String getGpsTag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getString(
                GPS_TAG_KEY,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static void setGpsServerAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GPS_SERVER_ADDRESS_KEY, address);
        editor.commit();
    }

    public static String getGpsServerAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Falls back to a separate built-in GPS address, independent of getServerAddress.
        return prefs.getString(GPS_SERVER_ADDRESS_KEY, DEFAULT_GPS_SERVER_ADDRESS);
    }

}
