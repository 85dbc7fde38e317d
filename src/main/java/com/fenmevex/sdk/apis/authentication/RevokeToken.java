/*
 * Revokes the stored refresh token by sending a POST to the authenticate/revoke endpoint and turns
 * the transport result into a Response. send builds the URL and JSON headers and sets them on the
 * shared CommunicationManager singleton. It then builds a body that names the refresh token and
 * hands the raw result to parseResponse. The bearer token comes from setUserAccessToken when it
 * was set before send, and otherwise from GoSignPreferences. Any exception in send is printed and
 * the method returns null.
 */
package com.fenmevex.sdk.apis.authentication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.managers.CommunicationManager;

import java.util.HashMap;

public class RevokeToken extends Request {

    /**
     * A null or empty value makes send read the token from GoSignPreferences and keep it here, so
     * later sends on this instance reuse it.
     */
    private String userAccessToken = null;

    /*
     * Making POST revoke
     * */
    @Override
    public Response send() {

        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/authenticate/revoke";

            // Second : create headers
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            if (userAccessToken == null || userAccessToken.isEmpty()) {
                userAccessToken = GoSignPreferences.getUserAccessToken();
            }

            headers.put("Authorization", "Bearer " + userAccessToken);
            headers.put("accept-language", GoSignPreferences.getLanguage());

            // The headers must be set before sendPostRequest, because that call takes only the URL
            // and the body.
            CommunicationManager.getInstance().setHeaders(headers);

            JsonObject jsonObject = new JsonObject();
            // The body carries the refresh token, while the Authorization header carries the
            // access token.
            jsonObject.addProperty("token", GoSignPreferences.getRefreshToken());
            jsonObject.addProperty("token_type_hint", "refresh_token");

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendPostRequest(url, jsonObject.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when any step above threw, whether in reading preferences, sending or
        // parsing.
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
                        // Gson fills a Response from the body's JSON fields and returns null for a
                        // "null" body, which is why the result is checked before it replaces the
                        // empty one.
                        Response parsed = gson.fromJson(response.getJsonResponse(), Response.class);
                        if (parsed != null)
                            finalResponse = parsed;
                    } catch (JsonParseException ignored) {
                    }
                }
                // The transport status is copied onto the parsed object, so callers see the HTTP
                // status even when the body had its own fields.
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
