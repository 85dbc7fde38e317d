package com.fenmevex.sdk.apis.authentication;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.NoneAuthResponse;
import com.fenmevex.sdk.apis.authentication.responses.OtpResponse;
import com.fenmevex.sdk.apis.authentication.responses.QRAuthResponse;

/**
 * Starts the user's login with the client access token. The answer's type follows the user's
 * authentication profile: OtpResponse, QRAuthResponse or NoneAuthResponse.
 */
public class GenerateLoginAuthentication extends Request {

    private String userId;

    /**
     * @param userId the user to log in
     */
    public GenerateLoginAuthentication(String userId) {
        this.userId = userId;
    }

    @Override
    public Response send() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_id", userId);
        return send("POST", GoSignPreferences.getUrl() + "/v1/authenticate/login", GoSignPreferences.getClientAccessToken(), jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        // An error body, an empty body or an unknown profile gives a plain Response with the
        // status.
        String authProfile = null;
        try {
            JsonElement profile = JsonParser.parseString(response.getJsonResponse()).getAsJsonObject().get("auth_profile");
            if (profile != null && profile.isJsonPrimitive()) {
                authProfile = profile.getAsString();
            }
        } catch (Exception ignored) {
        }

        if (Constants.AuthProfiles.AUTH_PROFILE_OTPs.equals(authProfile)) {
            return parseResponse(response, OtpResponse.class);
        } else if (Constants.AuthProfiles.AUTH_PROFILE_QR_CODE.equals(authProfile)) {
            return parseResponse(response, QRAuthResponse.class);
        } else if (Constants.AuthProfiles.AUTH_PROFILE_NONE.equals(authProfile)) {
            return parseResponse(response, NoneAuthResponse.class);
        }
        return parseResponse(response, Response.class);
    }
}
