package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Login answer of the profile without authentication: it carries the tokens directly.
 */
public class NoneAuthResponse extends Response {
    /**
     * Gson maps this field by name to the snake_case JSON key.
     */
    private AuthenticationResponse token_info;

    /**
     * @return the user's tokens
     */
    public AuthenticationResponse getTokenInfo() {
        return token_info;
    }
}
