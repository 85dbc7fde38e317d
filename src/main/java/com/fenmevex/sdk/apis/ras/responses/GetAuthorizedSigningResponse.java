/*
 * A read-only response that adds a transaction id, a request and a hash algorithm to the base
 * Response fields, and is marked Serializable.
 */
package com.fenmevex.sdk.apis.ras.responses;

import com.fenmevex.sdk.apis.Response;

import java.io.Serializable;

public class GetAuthorizedSigningResponse extends Response implements Serializable {
    private String transaction_id;
    private String request;
    private String hash_algorithm;

    public String getTransactionID() {
        return transaction_id;
    }

    public String getRequest() {
        return request;
    }

    public String getHashAlgorithm() {
        return hash_algorithm;
    }

}
