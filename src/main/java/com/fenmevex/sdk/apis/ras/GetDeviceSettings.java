package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetDeviceSettingsResponse;

/**
 * Reads the key type and size the server wants for a device key.
 */
public class GetDeviceSettings extends Request {

    @Override
    public Response send() {
        return send("GET", GoSignPreferences.getUrl() + "/v1/devices/settings", GoSignPreferences.getUserAccessToken(), null);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, GetDeviceSettingsResponse.class);
    }
}
