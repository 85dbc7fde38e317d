package com.fenmevex.sdk.apis.authentication;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;
import com.fenmevex.sdk.managers.CommunicationManager;

/**
 * Sends the QR code the stored user scanned, with the client access token, for the user's tokens.
 */
public class VerifyQRCodeRequest extends Request {

    private String qrCode;

    /**
     * @param qrCode the scanned QR code's value
     */
    public VerifyQRCodeRequest(String qrCode) {
        this.qrCode = qrCode;
    }

    /*
     * Making POST qr
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url
            String url = GoSignPreferences.getUrl() + "/v1/authenticate/qr";

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getClientAccessToken()));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("user_id", GoSignPreferences.getUserID());
            jsonObject.addProperty("qr_code", qrCode);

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
