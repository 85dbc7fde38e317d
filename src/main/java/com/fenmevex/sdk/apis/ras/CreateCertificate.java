package com.fenmevex.sdk.apis.ras;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.CreateCertificateResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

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

    /*
     * Making POST devices
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/devices";

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getUserAccessToken()));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("device_name", deviceName);
            jsonObject.addProperty("csr", csr);

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendPostRequest(url, jsonObject.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, CreateCertificateResponse.class);
    }
}
