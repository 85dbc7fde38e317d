package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.managers.CommunicationManager;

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

    /*
     * Making DELETE device
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url; the id is appended to the path unencoded
            String url = GoSignPreferences.getUrl() + "/v1/devices/" + deviceId;

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getUserAccessToken()));

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendDeleteRequest(url, null));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, Response.class);
    }
}
