package com.fenmevex.sdk.apis.ras;

import com.google.gson.JsonObject;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.managers.CommunicationManager;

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

    /*
     * Making POST authorization
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url; the id is appended to the path unencoded
            String url = GoSignPreferences.getUrl() + "/v1/authorization/" + transactionId;

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getUserAccessToken()));

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("signed_request", base64SignedXml);

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendPostRequest(url, jsonObject.toString()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, Response.class);
    }
}
