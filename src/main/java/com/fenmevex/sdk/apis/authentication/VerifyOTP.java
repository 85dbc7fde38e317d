package com.fenmevex.sdk.apis.authentication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.CommunicationManager;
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

    /*
     * Making POST otp
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/authenticate/otp";

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getClientAccessToken()));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("user_id", GoSignPreferences.getUserID());
            jsonObject.add("otps", new Gson().toJsonTree(otps));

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
