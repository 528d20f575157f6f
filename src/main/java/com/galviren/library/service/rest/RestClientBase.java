package com.galviren.library.service.rest;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Synchronous HTTP client used by the service layer. Callers fill the public fields, add headers
 * or form pairs, then call ExecuteCall and read isSuccessCall.
 *
 * ExecuteCall never throws and never returns null: on any error (bad or empty url, I/O failure)
 * isSuccessCall is false and "" is returned; on a non-2xx status isSuccessCall is false and the
 * error body (or "") is returned.
 *
 * Request encoding:
 * - POST with isJSONPush: data is sent as the UTF-8 body, Content-Type application/json.
 * - POST with value pairs and no isJSONPush: the pairs are sent URL-encoded,
 *   Content-Type application/x-www-form-urlencoded.
 * - GET: no body.
 * A Content-Type header added by the caller is kept and never added a second time. Caller headers
 * are sent exactly as given. With isBasicAuth, Authorization is Basic base64(userName:password).
 */
public class RestClientBase {

    private static final String TAG = "RestClientBase";

    public enum CallType {
        GET,
        POST
    }

    public String url;
    public CallType methodCallType;
    public String data;
    public boolean isJSONPush = false;
    public String userName;
    public String password;
    public boolean isBasicAuth = false;
    public boolean isSuccessCall = false;

    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> valuePairs = new ArrayList<>();

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addValuePair(String name, String value) {
        valuePairs.add(new String[]{name, value});
    }

    /**
     * Runs the request on the calling thread and returns the response body.
     */
    public String ExecuteCall() {
        isSuccessCall = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            boolean isPost = methodCallType == CallType.POST;
            connection.setRequestMethod(isPost ? "POST" : "GET");

            if (isBasicAuth) {
                String credentials = userName + ":" + password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }

            boolean hasContentType = false;
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
                if ("Content-Type".equalsIgnoreCase(header[0])) {
                    hasContentType = true;
                }
            }

            byte[] body = null;
            if (isPost) {
                if (isJSONPush) {
                    body = (data != null ? data : "").getBytes("UTF-8");
                    if (!hasContentType) {
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    }
                } else if (!valuePairs.isEmpty()) {
                    body = encodeValuePairs().getBytes("UTF-8");
                    if (!hasContentType) {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    }
                }
            }

            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                } finally {
                    output.close();
                }
            }

            int statusCode = connection.getResponseCode();
            isSuccessCall = statusCode >= 200 && statusCode < 300;

            InputStream input = isSuccessCall ? connection.getInputStream() : connection.getErrorStream();
            return readBody(input);

        } catch (Exception e) {
            isSuccessCall = false;
            Log.e(TAG, "ExecuteCall failed for " + url, e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String encodeValuePairs() throws java.io.UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (String[] pair : valuePairs) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(pair[0], "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(pair[1] != null ? pair[1] : "", "UTF-8"));
        }
        return builder.toString();
    }

    private static String readBody(InputStream input) throws java.io.IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            input.close();
        }
    }
}
