/*
 * Static helpers read and write typed values in one private SharedPreferences file named
 * "app_prefs", under the key names declared here. Each call looks the file up again from the
 * context it is given. Writes use apply, so a value can be read back at once while the disk write
 * happens in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, kept in one SharedPreferences file.
 */
public final class AppPrefs {
    /**
     * The string values are the names stored on disk; renaming one leaves anything saved under the
     * old name unread.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_UNIQUE_ID = "unique_id";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_REFERRAL = "referral";
    public static final String KEY_REFERRAL_KEY = "referral_key";
    public static final String KEY_LOGGED_IN = "logged_in";
    public static final String KEY_BANNER_1 = "banner";
    public static final String KEY_BANNER_2 = "banner2";
    public static final String KEY_BANNER_3 = "banner3";
    public static final String KEY_INTERSTITIAL = "interstitial";
    public static final String KEY_MAX_SIZE = "max_size";
    public static final String KEY_FB_BANNER_ID = "fb_banner_id";
    public static final String KEY_FB_FULLSCREEN_ID = "fb_fullscreen_id";
    public static final String KEY_AD_WAIT_TIME = "ad_wait_time";

    /**
     * Android returns the same SharedPreferences object for the same file name within a process,
     * so values written through one context are seen through any other.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is absent; a value stored under the key as another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A value stored as a String, as putString writes, is not parsed: it throws ClassCastException
     * rather than returning defValue.
     */
    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }
}
