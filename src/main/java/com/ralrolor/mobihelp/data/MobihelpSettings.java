/*
 * Sends an ApiRequest over HttpURLConnection and wraps the status and body in an ApiResponse. The
 * single instance holds the host, app id, secret and API key given to its setters. execute reads
 * them at call time, so a change applies to later calls only. Each call builds the absolute URL,
 * sets the headers, writes a body for methods other than GET, reads the reply and disconnects in
 * finally.
 */
package com.ralrolor.mobihelp.data;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The HTTP client of the SDK: the helpdesk host and the app's credentials. Every request carries
 * the app id and secret as HTTP Basic authorization; one that asks for it (ApiRequest.addApiKey)
 * also carries the stored API key in X-Api-Key.
 */
public enum MobihelpSettings {
    INSTANCE;

    private String host;
    private String appId;
    private String appSecret;
    private String apiKey;

    public void setHost(String host) {
        this.host = host;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Never null and never throws: no reply gives an invalid response. A host without a scheme is
     * reached over https.
     */
    public ApiResponse execute(ApiRequest request, HttpMethod method) {
        HttpURLConnection connection = null;
        try {
            String base = String.valueOf(host);
            if (!base.contains("://")) {
                base = "https://" + base;
            }
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String url = base + "/" + request.getUrl();
            String query = request.encodeParams();
            // Fields go into the query for GET only; the separator is "&" when the relative URL
            // already holds a "?".
            if (method == HttpMethod.GET && !query.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the request's own headers, so it replaces any Authorization header there.
            // NO_WRAP keeps the value on one line. Example: id "a" and secret "b" give "Basic
            // YTpi".
            String credentials = appId + ":" + appSecret;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(AppConstants.CHARSET), Base64.NO_WRAP));
            // The API key is sent only if the request asked for it and a non-empty key is stored.
            if (request.isWithApiKey() && apiKey != null && !apiKey.isEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey);
            }
            if (method != HttpMethod.GET) {
                connection.setDoOutput(true);
                // Set after the request's headers, so the body type always comes from
                // getContentType.
                connection.setRequestProperty("Content-Type", request.getContentType());
                OutputStream out = connection.getOutputStream();
                request.writeBody(out);
                out.close();
            }
            int status = connection.getResponseCode();
            // Replies of 400 and up are read from the error stream, which may be null; the body is
            // then "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : MobihelpUtils.readStream(in, AppConstants.CHARSET);
            MobihelpUtils.logDebug(method + " " + url + " -> " + status);
            return new ApiResponse(status, body);
        } catch (IOException e) {
            Log.e("MOBIHELP", "No reply from " + host, e);
            // Status 0 with a null body gives an ApiResponse that is not valid and not a success.
            return new ApiResponse(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
