package com.fenmevex.sdk.apis.authentication;

import android.content.Context;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

/**
 * Asks the token endpoint for tokens with the client credentials, the user's password or the
 * stored refresh token, after the grant type. It sends no Authorization header.
 */
public class LoginAuthentication extends Request {

    private String url;
    private String userId;
    private String password;
    private String clientId;
    private String clientSecret;
    private String grantType;

    /**
     * Creates a client credentials or refresh token request.
     *
     * @param context      caller's context (not kept)
     * @param url          base URL of the server
     * @param clientId     client id
     * @param clientSecret client secret
     * @param grantType    Constants.GrantTypes.CLIENT_CREDENTIALS or REFRESH_TOKEN
     */
    public LoginAuthentication(Context context, String url, String clientId, String clientSecret, String grantType) {
        this(context, url, null, null, clientId, clientSecret, grantType);
    }

    /**
     * Creates a password request.
     *
     * @param context      caller's context (not kept)
     * @param url          base URL of the server
     * @param userId       user id, sent as username
     * @param password     user's password
     * @param clientId     client id
     * @param clientSecret client secret
     * @param grantType    Constants.GrantTypes.PASSWORD
     */
    public LoginAuthentication(Context context, String url, String userId, String password, String clientId, String clientSecret, String grantType) {
        this.url = url;
        this.userId = userId;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
    }

    /*
     * Making POST token
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = this.url + "/v1/authenticate/token";

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(null));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("grant_type", grantType);
            jsonObject.addProperty("client_id", clientId);
            jsonObject.addProperty("client_secret", clientSecret);
            if (Constants.GrantTypes.PASSWORD.equals(grantType)) {
                jsonObject.addProperty("username", userId);
                jsonObject.addProperty("password", password);
            } else if (Constants.GrantTypes.REFRESH_TOKEN.equals(grantType)) {
                jsonObject.addProperty("refresh_token", GoSignPreferences.getRefreshToken());
            }

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendPostRequest(url, jsonObject.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, AuthenticationResponse.class);
    }
}
