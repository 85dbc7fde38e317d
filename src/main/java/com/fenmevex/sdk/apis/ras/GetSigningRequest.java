package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetAuthorizedSigningResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Pulls the pending authorisation request of this device. When nothing is pending the server
 * answers "{}", and the response's getRequest() is null.
 */
public class GetSigningRequest extends Request {

    @Override
    public Response send() {
        String deviceId = GoSignPreferences.getDeviceSettings().getDeviceID();
        try {
            return send("GET", GoSignPreferences.getUrl() + "/v1/authorization/pending?device_id="
                    + URLEncoder.encode(deviceId != null ? deviceId : "", "UTF-8"), GoSignPreferences.getUserAccessToken(), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, GetAuthorizedSigningResponse.class);
    }
}
