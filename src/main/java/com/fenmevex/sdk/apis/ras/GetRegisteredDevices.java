/*
 * Reads the user's registered devices with a GET that has no body. The server URL and the stored
 * user access token are read when send runs.
 */
package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.responses.GetRegisteredDevicesResponse;

/**
 * Lists the devices the server has registered for the user.
 */
public class GetRegisteredDevices extends Request {

    @Override
    public Response send() {
        return send("GET", GoSignPreferences.getUrl() + "/v1/devices", GoSignPreferences.getUserAccessToken(), null);
    }

    @Override
    public Response parseResponse(Response response) {
        // Parsing into GetRegisteredDevicesResponse fills its devices list.
        return parseResponse(response, GetRegisteredDevicesResponse.class);
    }
}
