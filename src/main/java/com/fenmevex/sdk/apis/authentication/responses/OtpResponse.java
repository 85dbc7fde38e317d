package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

import java.util.List;

/**
 * Login answer of the OTP profile: the OTP types the server has sent to the user.
 */
public class OtpResponse extends Response {
    /**
     * Gson maps this field by name to the snake_case JSON key.
     */
    private List<String> otp_types;

    /**
     * @return the OTP types to ask for (Constants.OTPTypes)
     */
    public List<String> getOtpTypes() {
        return otp_types;
    }
}
