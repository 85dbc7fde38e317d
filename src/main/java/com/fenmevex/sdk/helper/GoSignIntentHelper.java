package com.fenmevex.sdk.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding values that the SDK's screens leave for the app, such as DEVICE_DEREGISTERED.
 */
public class GoSignIntentHelper {

    private static GoSignIntentHelper instance;

    private final Map<String, Object> data = new HashMap<String, Object>();

    /**
     * Returns the one instance.
     *
     * @return the helper
     */
    public static synchronized GoSignIntentHelper getInstance() {
        if (instance == null) {
            instance = new GoSignIntentHelper();
        }
        return instance;
    }

    /**
     * Stores a value under a key, replacing an older one.
     *
     * @param key   the key, e.g. Constants.IntentKeys.DEVICE_DEREGISTERED
     * @param value the value
     */
    public void putData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Returns the value stored under a key.
     *
     * @param key the key
     * @return the value, or null when none is stored
     */
    public Object getData(String key) {
        return data.get(key);
    }
}
