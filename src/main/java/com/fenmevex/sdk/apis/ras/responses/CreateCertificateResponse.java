package com.fenmevex.sdk.apis.ras.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Answer of a device registration: the new device's id and its certificate.
 */
public class CreateCertificateResponse extends Response {
    /**
     * Gson maps these fields by name to the snake_case JSON keys.
     */
    private String device_id;
    private String certificate;

    /**
     * @return the new device's id
     */
    public String getDeviceID() {
        return device_id;
    }

    /**
     * @return the Base64 DER X.509 certificate issued for the device key
     */
    public String getCertificate() {
        return certificate;
    }
}
