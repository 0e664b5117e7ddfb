package com.syterio.whatsappbot.security;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Plain HTTP calls to the chatbot backend. Every request carries the SecurityHeaders. The system
 * property "whatsappbot.backend" (for example http://127.0.0.1:8080/) takes the place of the
 * backend's own address; unset, the given URLs are used as they are.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getName();
    private static final String BACKEND = "https://chatbot-backend.example/";

    /**
     * Sends the data as a form-encoded POST and returns the response body, error bodies included.
     */
    public String post(String url, Hashtable<String, String> data) throws IOException {
        StringBuilder form = new StringBuilder();
        // Keys and values are encoded separately and joined as k=v&k=v. The pair order follows
        // Hashtable iteration, which is unspecified. A Hashtable holds no nulls, so urlEncode
        // never receives one here.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }

        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        return readBody(connection);
    }

    public static String get(String url) throws IOException {
        return readBody(open(url));
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Java always supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The security headers are set here, before the connection is opened.
     */
    private static HttpURLConnection open(String url) throws IOException {
        String backend = System.getProperty("whatsappbot.backend");
        if (backend != null && url.startsWith(BACKEND)) {
            url = backend + url.substring(BACKEND.length());
        }
        Log.d(TAG, "open: " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 15 s and reaches the caller as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // This must run before anything is sent, because request headers cannot be set once the
        // connection is connected.
        SecurityHeaders.addSecurityHeaders(connection);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            // From status 400 up, the error stream is read so callers get the server's error body.
            // A response with no body yields "".
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // This runs on every path, read failures included, so a connection is never reused.
            connection.disconnect();
        }
    }
}
