package com.fenmevex.sdk.models;

import java.io.Serializable;

/**
 * One OTP the user entered, with its type; Gson writes it as {"otp_type","otp"}.
 */
public class OTPVerifyInfo implements Serializable {
    /**
     * Gson maps these fields by name to the snake_case JSON keys.
     */
    private String otp_type;
    private String otp;

    /**
     * @param otpType the OTP type (Constants.OTPTypes)
     * @param otp     the value the user entered
     */
    public OTPVerifyInfo(String otpType, String otp) {
        this.otp_type = otpType;
        this.otp = otp;
    }
}
