package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;
import com.fenmevex.sdk.managers.CommunicationManager;

/**
 * Declines a pending request with a DELETE request.
 */
public class CancelAuthorisedSigningRequest extends Request {

    private String transactionId;

    /**
     * @param transactionId the pending request's transaction id
     */
    public CancelAuthorisedSigningRequest(String transactionId) {
        this.transactionId = transactionId;
    }

    /*
     * Making DELETE authorization
     * */
    @Override
    public Response send() {
        Response response = null;
        try {
            // First : create url; the id is appended to the path unencoded
            String url = GoSignPreferences.getUrl() + "/v1/authorization/" + transactionId;

            // Second : create headers
            CommunicationManager.getInstance().setHeaders(createHeaders(GoSignPreferences.getUserAccessToken()));

            // Third : Send the request and parse the response
            response = parseResponse(CommunicationManager.getInstance().sendDeleteRequest(url, null));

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
