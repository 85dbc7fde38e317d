/*
 * Asks the server for its about information with a GET that has no body and carries the stored
 * user access token. The answer is parsed into AboutResponse, whose getVersion gives the server
 * version.
 */
package com.fenmevex.sdk.apis.ras.global;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.ras.global.responses.AboutResponse;

/**
 * Reads the server's about information, its version among it.
 */
public class AboutGoSign extends Request {

    @Override
    public Response send() {
        return send("GET", GoSignPreferences.getUrl() + "/v1/about", GoSignPreferences.getUserAccessToken(), null);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, AboutResponse.class);
    }
}
