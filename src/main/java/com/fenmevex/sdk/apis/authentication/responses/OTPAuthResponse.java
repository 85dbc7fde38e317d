package com.fenmevex.sdk.apis.authentication.responses;

/**
 * Login answer of the OTP profile under its other name; the same fields as OtpResponse.
 */
public class OTPAuthResponse extends OtpResponse {
}
