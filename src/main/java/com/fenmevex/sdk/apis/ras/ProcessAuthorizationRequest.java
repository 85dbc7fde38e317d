package com.fenmevex.sdk.apis.ras;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;

/**
 * Authorises a pending request by sending the signed request XML.
 */
public class ProcessAuthorizationRequest extends Request {

    private String transactionId;
    private String base64SignedXml;

    /**
     * @param transactionId   the pending request's transaction id
     * @param base64SignedXml Base64 of the request XML with its Signature element
     */
    public ProcessAuthorizationRequest(String transactionId, String base64SignedXml) {
        this.transactionId = transactionId;
        this.base64SignedXml = base64SignedXml;
    }

    @Override
    public Response send() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("signed_request", base64SignedXml);
        return send("POST", GoSignPreferences.getUrl() + "/v1/authorization/" + transactionId, GoSignPreferences.getUserAccessToken(), jsonObject);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, Response.class);
    }
}
