package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

import java.net.URLEncoder;

/**
 * Pulls the pending authorisation request of this device. When nothing is pending the server
 * answers "{}", and the response's getRequest() is null.
 */
public class GetSigningRequest extends Request {

    /*
     * Making GET pending
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String deviceId = GoSignPreferences.getDeviceSettings().getDeviceID();
            String url = GoSignPreferences.getUrl() + "/v1/authorization/pending?device_id="
                    + URLEncoder.encode(deviceId != null ? deviceId : "", "UTF-8");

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
        return parseResponse(response, GetAuthorizedSigningResponse.class);
    }
}
