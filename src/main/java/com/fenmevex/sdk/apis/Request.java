package com.fenmevex.sdk.apis;

import com.google.gson.Gson;
import com.fenmevex.sdk.GoSignPreferences;

import java.util.HashMap;

/**
 * Base of every call to the signing server. A request builds its URL, headers and body in send()
 * and turns the transport's answer into a typed Response in parseResponse.
 */
public abstract class Request {

    /**
     * Sends the request and parses the answer.
     *
     * @return the parsed response, or null when the request could not be built or sent
     */
    public abstract Response send();

    /**
     * Turns the transport's answer into the response type of this request.
     *
     * @param response the transport's answer, holding the status and the raw JSON body
     * @return the parsed response
     */
    public abstract Response parseResponse(Response response);

    /**
     * Builds the JSON headers of a request.
     *
     * @param accessToken the bearer token for the Authorization header, or null for none
     * @return the headers to hand to CommunicationManager.setHeaders
     */
    protected HashMap<String, String> createHeaders(String accessToken) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        headers.put("accept-language", GoSignPreferences.getLanguage());
        return headers;
    }

    /**
     * Parses the transport's JSON body into the given response type and copies the transport
     * status onto it. A null input gives an empty instance with no status. A body that fails to
     * parse is swallowed, and the empty instance comes back without a status.
     *
     * @param response      the transport's answer
     * @param responseClass the response type to fill
     * @return an instance of responseClass, or null only if the type cannot be created
     */
    protected <T extends Response> T parseResponse(Response response, Class<T> responseClass) {
        T finalResponse = null;
        try {
            finalResponse = responseClass.getDeclaredConstructor().newInstance();
            if (response != null) {
                if (response.getJsonResponse() != null && !response.getJsonResponse().isEmpty()) {
                    Gson gson = new Gson();
                    T parsed = gson.fromJson(response.getJsonResponse(), responseClass);
                    // Gson gives null for a "null" body; the empty instance is kept then.
                    if (parsed != null) {
                        finalResponse = parsed;
                    }
                }
                // The transport status always replaces any status parsed from the body.
                finalResponse.setStatusCode(response.getStatusCode());
                finalResponse.setStatusMessage(response.getStatusMessage());
            }
        } catch (Exception ignored) {
        }
        return finalResponse;
    }
}
