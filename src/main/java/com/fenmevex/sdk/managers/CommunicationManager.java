package com.fenmevex.sdk.managers;

import com.fenmevex.sdk.Constants;
import com.fenmevex.sdk.apis.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends the SDK's HTTP requests with HttpURLConnection. A request sets its headers
 * and then sends; the headers are kept per thread, so both calls must run on the same thread and
 * requests running at the same time on other threads do not see them.
 */
public class CommunicationManager {

    private static CommunicationManager instance;

    private final ThreadLocal<HashMap<String, String>> headers = new ThreadLocal<HashMap<String, String>>();

    private CommunicationManager() {
    }

    /**
     * Returns the single instance of CommunicationManager.
     *
     * @return the instance
     */
    public static synchronized CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    /**
     * Sets the headers of the next requests sent from the calling thread.
     *
     * @param headers header names and values
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers.set(headers);
    }

    /**
     * Sends a POST request.
     *
     * @param url  full URL
     * @param body JSON body, or null for none
     * @return the status, status message and body of the answer
     */
    public Response sendPostRequest(String url, String body) {
        return sendRequest("POST", url, body);
    }

    /**
     * Sends a DELETE request.
     *
     * @param url  full URL
     * @param body JSON body, or null for none
     * @return the status, status message and body of the answer
     */
    public Response sendDeleteRequest(String url, String body) {
        return sendRequest("DELETE", url, body);
    }

    /**
     * Sends a GET request.
     *
     * @param url full URL
     * @return the status, status message and body of the answer
     */
    public Response sendGetRequest(String url) {
        return sendRequest("GET", url, null);
    }

    /*
     * No connection gives Constants.STATUS_CODE_NO_INTERNET, a timeout
     * Constants.STATUS_CODE_REQUEST_TIMEOUT, and any other I/O failure a response with status 0.
     */
    private Response sendRequest(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Constants.CONNECTION_OUT_SEC * 1000);
            connection.setReadTimeout(Constants.READ_TIME_OUT_SEC * 1000);
            connection.setUseCaches(false);

            HashMap<String, String> requestHeaders = headers.get();
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Output is only opened for a body: on the JDK it would turn a GET into a POST.
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    outputStream.close();
                }
            }

            int statusCode = connection.getResponseCode();
            // 4xx and 5xx answers carry their body on the error stream.
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(statusCode, connection.getResponseMessage(), readBody(inputStream));

        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            e.printStackTrace();
            return new Response(Constants.STATUS_CODE_NO_INTERNET, e.getMessage(), null);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return new Response(Constants.STATUS_CODE_REQUEST_TIMEOUT, e.getMessage(), null);
        } catch (IOException e) {
            e.printStackTrace();
            return new Response(0, e.toString(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }
}
