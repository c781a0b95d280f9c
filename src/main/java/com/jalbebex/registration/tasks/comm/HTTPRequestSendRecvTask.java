package com.jalbebex.registration.tasks.comm;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request straight to a camera and blocks until it answers, so call it off the main
 * thread.
 */
public class HTTPRequestSendRecvTask {

    private static final int TIMEOUT = 5000;

    public static String sendRequest_block_for_response(String url) {
        return sendRequest_block_for_response(url, null, null);
    }

    /**
     * GETs url, with basic authentication when usr is given. Returns the reply body (its lines
     * joined), or null for a status other than 200 or any error.
     */
    public static String sendRequest_block_for_response(String url, String usr, String pwd) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (usr != null) {
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString((usr + ":" + pwd).getBytes(), Base64.NO_WRAP));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return body.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
