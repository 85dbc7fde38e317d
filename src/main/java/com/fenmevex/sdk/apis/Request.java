package com.fenmevex.sdk.apis;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.managers.CommunicationManager;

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
     * Sends a call to the server with CommunicationManager and parses the answer with
     * parseResponse.
     *
     * @param method      "GET", "POST" or "DELETE"
     * @param url         the full URL
     * @param accessToken the bearer token for the Authorization header, or null for none
     * @param body        the JSON body, or null for none
     * @return the parsed response, or null when the call could not be made
     */
    protected Response send(String method, String url, String accessToken, JsonObject body) {
        Response response = null;
        try {
            CommunicationManager.getInstance().setHeaders(createHeaders(accessToken));
            String json = body == null ? null : body.toString();
            if ("GET".equals(method)) {
                response = parseResponse(CommunicationManager.getInstance().sendGetRequest(url));
            } else if ("DELETE".equals(method)) {
                response = parseResponse(CommunicationManager.getInstance().sendDeleteRequest(url, json));
            } else {
                response = parseResponse(CommunicationManager.getInstance().sendPostRequest(url, json));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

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
     * parse keeps the empty instance, which still takes the transport status.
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
                    try {
                        T parsed = gson.fromJson(response.getJsonResponse(), responseClass);
                        // Gson gives null for a "null" body; the empty instance is kept then.
                        if (parsed != null) {
                            finalResponse = parsed;
                        }
                    } catch (JsonParseException ignored) {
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
