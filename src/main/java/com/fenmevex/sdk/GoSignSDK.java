package com.fenmevex.sdk;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the SDK. It keeps the one context that the SDK's preferences, managers and
 * resources are read through; the app hands it over with setAppContext.
 */
public class GoSignSDK extends Application {

    private static Context appContext;

    /**
     * Returns the context the SDK works with.
     *
     * @return the stored context, or null before setAppContext ran
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Returns the context the SDK works with.
     *
     * @return the stored context, or null before setAppContext ran
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the context the SDK works with.
     *
     * @param context the application (or activity) context
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }
}
