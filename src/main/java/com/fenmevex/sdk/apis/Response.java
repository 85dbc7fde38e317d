package com.fenmevex.sdk.apis;

import java.io.Serializable;

/**
 * Answer of the signing server. Gson fills the error fields from the JSON body by name; the
 * transport fills the status code, status message and raw JSON body.
 */
public class Response implements Serializable {

    /**
     * Gson maps these fields by name to the snake_case JSON keys.
     */
    private String error;
    private String error_description;

    private int statusCode;
    private String statusMessage;
    private String jsonResponse;

    /**
     * Creates an empty response with no status.
     */
    public Response() {
    }

    /**
     * Creates the transport's answer.
     *
     * @param statusCode    HTTP status code, or a Constants.STATUS_CODE_* value
     * @param statusMessage HTTP status message
     * @param jsonResponse  raw body
     */
    public Response(int statusCode, String statusMessage, String jsonResponse) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.jsonResponse = jsonResponse;
    }

    /**
     * @return the server's error code, or null
     */
    public String getError() {
        return error;
    }

    /**
     * @return the server's error description, or null
     */
    public String getErrorDescription() {
        return error_description;
    }

    /**
     * @return the HTTP status code, 0 when none was set
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode the HTTP status code
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status message
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param statusMessage the HTTP status message
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return the raw body
     */
    public String getJsonResponse() {
        return jsonResponse;
    }

    /**
     * @param jsonResponse the raw body
     */
    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
