package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetRegisteredDevicesResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

/**
 * Lists the devices the server has registered for the user.
 */
public class GetRegisteredDevices extends Request {

    /*
     * Making GET devices
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/devices";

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
        return parseResponse(response, GetRegisteredDevicesResponse.class);
    }
}
