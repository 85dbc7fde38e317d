/*
 * Sends a DELETE for one registered device, with no body. The server URL and the user access token
 * are read from GoSignPreferences when send runs.
 */
package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;

/**
 * Deregisters a device with a DELETE request.
 */
public class DeleteDevice extends Request {

    private String deviceId;

    /**
     * @param deviceId the registered device's id
     */
    public DeleteDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public Response send() {
        // The id goes into the path as given, without URL encoding, unlike the query value in
        // GetSigningRequest.
        return send("DELETE", GoSignPreferences.getUrl() + "/v1/devices/" + deviceId, GoSignPreferences.getUserAccessToken(), null);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, Response.class);
    }
}
