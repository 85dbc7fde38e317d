package com.fenmevex.sdk.apis.ras;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.CreateCertificateResponse;

/**
 * Registers this device: sends the certificate request of the new device key and gets the device
 * id and certificate back.
 */
public class CreateCertificate extends Request {

    private String deviceName;
    private String csr;

    /**
     * @param deviceName name the device is registered under
     * @param csr        Base64 DER PKCS#10 request of the device key
     */
    public CreateCertificate(String deviceName, String csr) {
        this.deviceName = deviceName;
        this.csr = csr;
    }

    @Override
    public Response send() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("device_name", deviceName);
        jsonObject.addProperty("csr", csr);
        return send("POST", GoSignPreferences.getUrl() + "/v1/devices", GoSignPreferences.getUserAccessToken(), jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, CreateCertificateResponse.class);
    }
}
