/*
 * Makes blocking HTTP calls for the SDK through HttpURLConnection, one connection per call with
 * 10-second connect and read timeouts. getInfo fetches a body with GET and postJson sends a UTF-8
 * JSON body with POST. Both disconnect in finally and pass I/O errors to the caller as
 * IOException.
 */
package com.callalin.nexonanalyticssdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP(S) calls to the analytics servers.
 */
class NxNetwork {
    private static final NxNetwork instance = new NxNetwork();
    private static final int TIMEOUT_MILLIS = 10_000;

    static NxNetwork getInstance() {
        return instance;
    }

    /**
     * GETs the url and returns the body, or null when the server does not answer 200.
     */
    public String getInfo(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("GET");
            // Any code other than 200, even another 2xx code, returns null instead of a body.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs the JSON body and returns whether the server answered 200.
     */
    public boolean postJson(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                // The body stream is closed before getResponseCode, which finishes the request and
                // waits for the answer.
                NxUtils.close(out);
            }
            int code = connection.getResponseCode();
            NxLogcat.d("Log server answered " + code);
            // Only 200 counts as accepted; for any other code the sender keeps its rows and
            // retries later.
            return code == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            NxUtils.close(in);
        }
    }
}
