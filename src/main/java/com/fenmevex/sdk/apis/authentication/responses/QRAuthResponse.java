package com.fenmevex.sdk.apis.authentication.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * Login answer of the QR code profile: the user has to scan the code the server shows.
 */
public class QRAuthResponse extends Response {
}
