package com.fenmevex.sdk.apis.authentication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.models.OTPVerifyInfo;

import java.util.List;

/**
 * Sends the OTPs the stored user entered, with the client access token, for the user's tokens.
 */
public class VerifyOTP extends Request {

    private List<OTPVerifyInfo> otps;

    /**
     * @param otps the OTPs the user entered, one per type
     */
    public VerifyOTP(List<OTPVerifyInfo> otps) {
        this.otps = otps;
    }

    @Override
    public Response send() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_id", GoSignPreferences.getUserID());
        jsonObject.add("otps", new Gson().toJsonTree(otps));
        return send("POST", GoSignPreferences.getUrl() + "/v1/authenticate/otp", GoSignPreferences.getClientAccessToken(), jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, AuthenticationResponse.class);
    }
}
