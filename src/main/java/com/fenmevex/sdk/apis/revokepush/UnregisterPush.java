/*
 * Sends a DELETE that removes a device token's push notification registration, and puts the token
 * in the path or in the body depending on the server version. The constructor stores the token.
 * send builds bearer headers and sets them on the CommunicationManager singleton, then picks the
 * URL and body and hands the raw result to parseResponse. The access token comes from
 * setUserAccessToken or, when that is unset, from GoSignPreferences. Any exception in send is
 * printed and the method returns null.
 */
package com.fenmevex.sdk.apis.revokepush;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.managers.CommunicationManager;
import com.fenmevex.sdk.utils.Utils;

import java.util.HashMap;

public class UnregisterPush extends Request {

    private String deviceToken = null;
    /**
     * A null or empty value makes send read the token from GoSignPreferences and keep it here for
     * later sends.
     */
    private String userAccessToken = null;

    public UnregisterPush(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /*
     * Making DELETE unregister
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // The object is created empty for both branches; on servers at version 63 or above it
            // stays empty and goes out as "{}".
            JsonObject jsonObject = new JsonObject();
            String url;


            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            if (userAccessToken == null || userAccessToken.isEmpty()) {
                userAccessToken = GoSignPreferences.getUserAccessToken();
            }

            headers.put("Authorization", "Bearer " + userAccessToken);
            headers.put("accept-language", GoSignPreferences.getLanguage());

            // The headers must be set before sendDeleteRequest, because that call takes only the
            // URL and the body.
            CommunicationManager.getInstance().setHeaders(headers);

            // Newer servers take the device token in the path instead of the body
            if (Utils.getServerVersionADSS() >= Constants.ServerVersions.SERVER_VERSION_63){
                 // A null deviceToken becomes the literal path segment "null", because of string
                 // concatenation.
                 url = GoSignPreferences.getUrl() + "/v1/authorization/push/notification/" + deviceToken;
            } else {
                // create url
                url = GoSignPreferences.getUrl() + "/v1/authorization/push/notification";
                // create body
                jsonObject.addProperty("device_token", deviceToken);
            }


            // Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendDeleteRequest(url, jsonObject.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when any step above threw.
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        // A null input gives an empty Response with no status. A body that fails to parse, or a
        // "null" body, keeps the empty Response, which still takes the transport status.
        Response finalResponse = new Response();
        try {
            if (response != null) {
                if (response.getJsonResponse() != null && !response.getJsonResponse().isEmpty()) {
                    Gson gson = new Gson();
                    try {
                        // Gson returns null for a "null" body, so the empty Response is kept in
                        // that case.
                        Response parsed = gson.fromJson(response.getJsonResponse(), Response.class);
                        if (parsed != null)
                            finalResponse = parsed;
                    } catch (JsonParseException ignored) {
                    }
                }
                // The transport status is always copied over, so a failed parse still reports the
                // HTTP result.
                finalResponse.setStatusCode(response.getStatusCode());
                finalResponse.setStatusMessage(response.getStatusMessage());
            }
        } catch (Exception ignored) {
        }
        return finalResponse;
    }

    public void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }
}
