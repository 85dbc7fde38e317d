package com.fenmevex.sdk.apis.ras.global.responses;

import com.fenmevex.sdk.apis.Response;

/**
 * The server's about information.
 */
public class AboutResponse extends Response {
    private String version;

    /**
     * @return the server version, e.g. "6.5.0"
     */
    public String getVersion() {
        return version;
    }
}
