package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

/**
 * Reads the key type and size the server wants for a device key.
 */
public class GetDeviceSettings extends Request {

    /*
     * Making GET settings
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/devices/settings";

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getUserAccessToken()));

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendGetRequest(url));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, GetDeviceSettingsResponse.class);
    }
}
