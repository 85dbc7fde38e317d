/*
 * Reads and writes SDK state in one private SharedPreferences file, named by the GOSIGN_APP_NAME
 * string resource and reached through GoSignSDK.getContext(), so that context must be available
 * before any call. Tokens and the client secret go through SigningManager's encryptData on save
 * and decryptData on read, each time with that same resource string as the first argument.
 * Per-user entries build their key from getUserID(), so saveUserID must run first; otherwise they
 * land under keys built from the empty default ID. Device settings and server about data are
 * stored as Gson JSON strings.
 */
package com.fenmevex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.apis.ras.global.responses.AboutResponse;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;
import com.fenmevex.sdk.managers.SigningManager;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class GoSignPreferences {


    /**
     * Suffix appended to the user ID, giving one remember-me flag per user, e.g.
     * "u1remember_me_key".
     */
    private static final String REMEMBER_ME_KEY = "remember_me_key";


    /**
     * Falls back to Constants.API_URL when no URL has been saved.
     */
    public static String getUrl() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getString("url", Constants.API_URL);
    }

    public static String getUserID() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getString("user_id", "");
    }

    /**
     * Stored and returned as given, with no encryption step, unlike the client secret.
     */
    public static String getClientID() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getString("client_id", "");
    }

    /**
     * Reads the value written by saveClientSecret and decrypts it. If decryptData throws, the
     * exception is printed and the stored string is returned unchanged. When nothing is saved, ""
     * is what gets passed to decryptData.
     */
    public static String getClientSecret() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String clientSecret = preferences.getString("client_secret", "");
        try {
            clientSecret = SigningManager.getInstance().decryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientSecret;
    }


    public static boolean isRemember() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getBoolean(GoSignPreferences.getUserID() + REMEMBER_ME_KEY, false);
    }

    /**
     * Key is "access_token" followed by the current user ID, so changing the saved user ID changes
     * which token is returned. Decryption failure is handled as in getClientSecret.
     */
    public static String getUserAccessToken() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String userAccessToken = preferences.getString("access_token" + GoSignPreferences.getUserID(), "");
        try {
            userAccessToken = SigningManager.getInstance().decryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), userAccessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAccessToken;
    }

    /**
     * Keyed per user ID in the same way as the user access token, under the "client_access_token"
     * prefix.
     */
    public static String getClientAccessToken() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String clientAccessToken = preferences.getString("client_access_token" + GoSignPreferences.getUserID(), "");
        try {
            clientAccessToken = SigningManager.getInstance().decryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), clientAccessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientAccessToken;
    }


    public static String getRefreshToken() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String refreshToken = preferences.getString("refresh_token" + GoSignPreferences.getUserID(), "");
        try {
            refreshToken = SigningManager.getInstance().decryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), refreshToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refreshToken;
    }


    /**
     * Returns the epoch milliseconds written by saveTokenData, or 0 when none is stored; 0
     * compares as earlier than any current time.
     */
    public static Long getUserAccessTokenExpiry() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getLong("expiry" + GoSignPreferences.getUserID(), 0);
    }


    /**
     * commit() writes synchronously, so per-user lookups made right after this call already use
     * the new ID.
     */
    public static void saveUserID(String userID) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("user_id", userID);
        ed.commit();
    }

    public static void saveClientID(String clientID) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("client_id", clientID);
        ed.commit();
    }

    public static void saveClientSecret(String clientSecret) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        try {
            clientSecret = SigningManager.getInstance().encryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ed.putString("client_secret", clientSecret);
        ed.commit();
    }


    public static void saveUrl(String url) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("url", url);
        ed.commit();
    }

    /**
     * The flag's key includes the current user ID, so call this after saveUserID.
     */
    public static void saveRememberMe(boolean rememberMe) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(GoSignPreferences.getUserID() + REMEMBER_ME_KEY, rememberMe);
        ed.commit();
    }

    /**
     * Computes an early expiry time and encrypts both tokens in place on the given response. It
     * then writes the access token, expiry and refresh token under keys suffixed with the current
     * user ID. A non-numeric getExpiresIn() throws NumberFormatException before anything is
     * written.
     */
    public static void saveTokenData(AuthenticationResponse authenticationResponse) {
        Date date = new Date();
        // Expiry is stored at 80% of the server-given lifetime
        long secondsFromNow = (long) (Long.parseLong(authenticationResponse.getExpiresIn()) * 0.8);
        // Example: an expiresIn of "3600" gives 2880 seconds, so 2,880,000 ms are added to the
        // current time.
        date.setTime(date.getTime() + (secondsFromNow * 1000));
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        try {
            // Modifies the caller's object: after this call, its getters return the encrypted
            // tokens. If encryptData throws, the exception is printed and the values are stored as
            // passed in.
            authenticationResponse.setAccessToken(SigningManager.getInstance().encryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), authenticationResponse.getAccessToken()));
            authenticationResponse.setRefreshToken(SigningManager.getInstance().encryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), authenticationResponse.getRefreshToken()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String userID = GoSignPreferences.getUserID();
        ed.putString("access_token" + userID, authenticationResponse.getAccessToken());
        ed.putLong("expiry" + userID, date.getTime());
        ed.putString("refresh_token" + userID, authenticationResponse.getRefreshToken());
        ed.commit();
    }


    public static void saveClientAccessToken(String token) {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        try {
            token = SigningManager.getInstance().encryptData(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String userID = GoSignPreferences.getUserID();
        ed.putString("client_access_token" + userID, token);
        ed.commit();
    }


    /**
     * True only when the stored settings carry a non-empty device ID. getDeviceSettings is called
     * twice, and each call reads and parses the stored JSON again.
     */
    public static boolean isDeviceAlreadyRegistered() {
        String deviceID = null;
        if (GoSignPreferences.getDeviceSettings() != null) {
            deviceID = GoSignPreferences.getDeviceSettings().getDeviceID();
        }

        return deviceID != null && !deviceID.isEmpty();
    }

    /**
     * Stored under the bare user ID as the key. A null argument stores "", which getDeviceSettings
     * treats as nothing saved. apply() updates the in-memory values at once and writes to disk in
     * the background, unlike the commit() used by the other setters.
     */
    public static void saveDeviceSettings(GetDeviceSettingsResponse getDeviceSettingsResponse) {
        Gson gson = new Gson();
        String deviceSettings = "";
        if (getDeviceSettingsResponse != null) {
            deviceSettings = gson.toJson(getDeviceSettingsResponse);
        }

        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(GoSignPreferences.getUserID(), deviceSettings);
        ed.apply();
    }

    /**
     * When nothing is saved, or an empty string is, this returns a fresh empty
     * GetDeviceSettingsResponse rather than null, so callers can read its fields without a null
     * check.
     */
    public static GetDeviceSettingsResponse getDeviceSettings() {
        GetDeviceSettingsResponse settings = new GetDeviceSettingsResponse();
        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);

        String deviceSettings = sharedPref.getString(GoSignPreferences.getUserID(), null);
        if (deviceSettings != null && !deviceSettings.isEmpty()) {
            Gson gson = new Gson();
            settings = gson.fromJson(deviceSettings, GetDeviceSettingsResponse.class);
        }
        return settings;
    }


    /**
     * Logs every entry at error level, including tokens in their stored, encrypted form.
     */
    public static void showAllPreferences() {
        SharedPreferences pref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);

        Map<String, ?> allEntries = pref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Log.e("Go>Sign ->", entry.getKey() + ": " +
                    entry.getValue().toString());
        }
    }

    /**
     * Resets only the current user's remember-me flag and device settings. Tokens, client
     * credentials, URL, language and about data stay stored.
     */
    public static void clear() {
        //Clears only user data
        saveRememberMe(false);
        saveDeviceSettings(null);
    }

    /**
     * Locale(String) takes the whole value as the language, so the default "en_us" gives a locale
     * whose language is "en_us" and whose country is empty.
     */
    public static Locale getLocale() {

        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String language = preferences.getString("language-local", "en_us");
        return new Locale(language);
    }

    public static String getLanguage() {
        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return preferences.getString("language", "en_us");
    }

    /**
     * Writes only "language"; the "language-local" entry that getLocale reads is left unchanged.
     */
    public static void setLanguage(String language) {

        SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("language", language);
        ed.commit();
    }


    /**
     * Compares the configuration locale with the saved one, ignoring case: "en_US" matches the
     * default "en_us", so nothing is written. On a mismatch, it stores the configuration locale
     * string as "language-local". It also stores the same string with underscores turned into
     * hyphens as "language", e.g. "fr_FR" becomes "fr-FR".
     */
    public static void setLocale() {
        Resources res = GoSignSDK.getContext().getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = getLocale();

        if (!conf.locale.toString().equalsIgnoreCase(locale.toString())) {
            conf.setLocale(conf.locale);

            res.updateConfiguration(conf, null);

            SharedPreferences preferences = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("language-local", conf.locale.toString());
            ed.putString("language", conf.locale.toString().replace("_", "-"));
            ed.commit();
        }


    }


    /**
     * A null argument stores "", which getAbout reads back as null.
     */
    public static void saveAbout(AboutResponse about) {
        Gson gson = new Gson();
        String aboutData = "";
        if (about != null) {
            aboutData = gson.toJson(about);
        }

        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString("server_about", aboutData);
        ed.commit();
    }


    /**
     * Returns null when nothing is saved, unlike getDeviceSettings, which returns an empty object.
     */
    public static AboutResponse getAbout() {
        Gson gson = new Gson();
        AboutResponse aboutResponse = null;

        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        String aboutData = sharedPref.getString("server_about", "");

        if (aboutData != null && !aboutData.isEmpty()) {
            aboutResponse = gson.fromJson(aboutData, AboutResponse.class);
        }

        return aboutResponse;
    }


    /**
     * Generic access to the same file, so a caller's key can read or overwrite fixed entries such
     * as "url" or "user_id".
     */
    public static String getSavedString(String key, String defaultString) {
        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        return sharedPref.getString(key, defaultString);
    }

    public static void saveString(String key, String value) {
        SharedPreferences sharedPref = GoSignSDK.getContext().getSharedPreferences(GoSignSDK.getContext().getResources().getString(R.string.GOSIGN_APP_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(key, value);
        ed.commit();
    }
}
