package com.fenmevex.sdk.apis.ras;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.apis.Request;
import com.fenmevex.sdk.apis.Response;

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

    @Override
    public Response send() {
        return send("DELETE", GoSignPreferences.getUrl() + "/v1/authorization/" + transactionId, GoSignPreferences.getUserAccessToken(), null);
    }

    @Override
    public Response parseResponse(Response response) {
        return parseResponse(response, Response.class);
    }
}
