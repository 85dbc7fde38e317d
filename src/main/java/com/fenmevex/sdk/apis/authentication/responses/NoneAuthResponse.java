package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Login answer of the profile without authentication: it carries the tokens directly.
 */
public class NoneAuthResponse extends Response {
    /**
     * Gson maps these fields by name to the snake_case JSON keys.
     */
    private String auth_profile;
    private AuthenticationResponse token_info;

    /**
     * @return the authentication profile, Constants.AuthProfiles.AUTH_PROFILE_NONE
     */
    public String getAuthProfile() {
        return auth_profile;
    }

    /**
     * @return the user's tokens
     */
    public AuthenticationResponse getTokenInfo() {
        return token_info;
    }
}
