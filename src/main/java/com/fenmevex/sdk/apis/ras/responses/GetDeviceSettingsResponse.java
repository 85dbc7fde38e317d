package com.fenmevex.sdk.apis.ras.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Device settings of the server (key type and size), plus this device's id once registered.
 */
public class GetDeviceSettingsResponse extends Response {
    /**
     * Gson maps these fields by name to the snake_case JSON keys, so renaming them stops them from
     * being filled (and from being read back from the saved settings).
     */
    private String device_id;
    private String device_key_type;
    private int device_key_size;

    /**
     * @return the registered device's id, or null before registration
     */
    public String getDeviceID() {
        return device_id;
    }

    /**
     * @param deviceID the registered device's id
     */
    public void setDeviceID(String deviceID) {
        this.device_id = deviceID;
    }

    /**
     * @return the key type, "RSA" or "ECDSA"
     */
    public String getDeviceKeyType() {
        return device_key_type;
    }

    /**
     * @return the key size in bits
     */
    public int getDeviceKeySize() {
        return device_key_size;
    }
}
