package com.fenmevex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.ras.global.responses.AboutResponse;

/**
 * Small helpers shared by the SDK's tasks and screens.
 */
public class Utils {

    /**
     * Turns a class name into words for log lines, dropping a trailing "Task":
     * "GetSigningRequestTask" gives "Get Signing Request".
     *
     * @param className the simple class name
     * @return the words
     */
    public static String classNameToRequestName(String className) {
        String name = className.endsWith("Task") ? className.substring(0, className.length() - 4) : className;
        return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }

    /**
     * Reads the saved server version as major and minor digits: "6.5.0" gives 65.
     *
     * @return the version number, or 0 when no about data is saved or it has no version
     */
    public static long getServerVersionADSS() {
        AboutResponse about = GoSignPreferences.getAbout();
        if (about == null || about.getVersion() == null) {
            return 0;
        }
        String[] parts = about.getVersion().split("\\.");
        try {
            return Long.parseLong(parts[0] + (parts.length > 1 ? parts[1] : "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view.
     *
     * @param activity the activity
     */
    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tells whether a saved access token expiry lies in the past.
     *
     * @param expiry the expiry in epoch milliseconds (GoSignPreferences.getUserAccessTokenExpiry)
     * @return true when it has passed or none is saved
     */
    public static boolean isAccessTokenExpired(Long expiry) {
        return expiry == null || expiry <= System.currentTimeMillis();
    }

    /**
     * Returns this device's Android id.
     *
     * @param context a context
     * @return the id
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Tells whether a network connection is up.
     *
     * @param context a context
     * @return true when connected
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
