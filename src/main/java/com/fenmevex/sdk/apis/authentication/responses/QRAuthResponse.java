package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Login answer of the QR code profile: the user has to scan the code the server shows.
 */
public class QRAuthResponse extends Response {
    /**
     * Gson maps this field by name to the snake_case JSON key.
     */
    private String auth_profile;

    /**
     * @return the authentication profile, Constants.AuthProfiles.AUTH_PROFILE_QR_CODE
     */
    public String getAuthProfile() {
        return auth_profile;
    }
}
