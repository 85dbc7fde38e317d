package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Token answer of the token, OTP and QR calls.
 */
public class AuthenticationResponse extends Response {
    /**
     * Gson maps these fields by name to the snake_case JSON keys, so renaming them stops them from
     * being filled.
     */
    private String access_token;
    private String refresh_token;
    private String expires_in;
    private String token_type;

    /**
     * @return the access token
     */
    public String getAccessToken() {
        return access_token;
    }

    /**
     * @param accessToken the access token
     */
    public void setAccessToken(String accessToken) {
        this.access_token = accessToken;
    }

    /**
     * @return the refresh token, null for client credentials
     */
    public String getRefreshToken() {
        return refresh_token;
    }

    /**
     * @param refreshToken the refresh token
     */
    public void setRefreshToken(String refreshToken) {
        this.refresh_token = refreshToken;
    }

    /**
     * @return the token's lifetime in seconds, as the server sends it
     */
    public String getExpiresIn() {
        return expires_in;
    }
}
