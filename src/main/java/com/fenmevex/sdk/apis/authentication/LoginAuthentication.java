package com.fenmevex.sdk.apis.authentication;

import android.content.Context;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;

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

    @Override
    public Response send() {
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
        return send("POST", url + "/v1/authenticate/token", null, jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, AuthenticationResponse.class);
    }
}
