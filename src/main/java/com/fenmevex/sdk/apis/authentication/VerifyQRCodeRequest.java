package com.fenmevex.sdk.apis.authentication;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.apis.authentication.responses.AuthenticationResponse;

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

    @Override
    public Response send() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_id", GoSignPreferences.getUserID());
        jsonObject.addProperty("qr_code", qrCode);
        return send("POST", GoSignPreferences.getUrl() + "/v1/authenticate/qr", GoSignPreferences.getClientAccessToken(), jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, AuthenticationResponse.class);
    }
}
