/*
 * Sends one request per call over HttpURLConnection, posting the parameters as UTF-8 JSON and
 * reading the answer only when the status is 200. The answer must be a JSON object with an integer
 * "code"; ServerResponse copies its fields and leaves absent ones null, 0 or false. Captcha images
 * are fetched with a GET that carries the token in the query string.
 */
package com.weltenix.imnotme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP calls to the app's back end: each posts a JSON object to <url>/api/<call> and parses the
 * JSON answer into a ServerResponse. Blocking: Server runs them off the main thread.
 */
public class ServerCalls {
    private final String mUrl;

    public ServerCalls(String url) {
        // Drops one trailing slash, so "x/" and "x" both give "x/api/login".
        mUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public ServerResponse call(String name, JSONObject params) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + "/api/" + name).openConnection();
        try {
            // In milliseconds: 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
            // Throws JSONException when the body is not a JSON object or has no integer "code".
            return new ServerResponse(new JSONObject(new String(read(connection), "UTF-8")));
        } finally {
            connection.disconnect();
        }
    }

    /** The PNG of the account's current captcha. */
    public byte[] captcha(String token) throws IOException {
        // The token is URL-encoded so characters such as + or & survive the query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + "/captcha?token="
                + URLEncoder.encode(token, "UTF-8")).openConnection();
        try {
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // Any status but 200, even another 2xx, becomes an IOException before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        in.close();
        return buffer.toByteArray();
    }

    public static class ServerResponse {
        public int code;
        public String details;
        public String token;
        public String userId;
        public String email;
        public int messages;
        public int giftCredits;
        public boolean customSender;
        public String transactionId;
        public List<PayPalProduct> payPalProducts;

        public ServerResponse(JSONObject json) throws JSONException {
            // Required: 0 means success to Server, any other value an error.
            code = json.getInt("code");
            // Absent details become an empty string, so the error text reads "(code) " with
            // nothing after it.
            details = json.optString("details");
            // A null default keeps absent values apart from empty ones; Server treats a null
            // userId as an answer that does not replace the account.
            token = json.optString("token", null);
            userId = json.optString("user_id", null);
            email = json.optString("email", null);
            messages = json.optInt("messages");
            giftCredits = json.optInt("gift_credits");
            customSender = json.optBoolean("custom_sender");
            transactionId = json.optString("transaction_id", null);
            // Stays null when the key is absent and becomes an empty list for an empty array.
            JSONArray products = json.optJSONArray("paypal_products");
            if (products != null) {
                payPalProducts = new ArrayList<>();
                for (int i = 0; i < products.length(); i++)
                    payPalProducts.add(new PayPalProduct(products.getJSONObject(i)));
            }
        }

        public String getErrorDetails() {
            return "(" + code + ") " + details;
        }

        public static class PayPalProduct {
            public String sku;
            public String price;

            public PayPalProduct(JSONObject json) throws JSONException {
                // Both fields are required, so one incomplete entry fails the whole response.
                sku = json.getString("sku");
                price = json.getString("price");
            }
        }
    }
}
