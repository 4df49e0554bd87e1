/*
 * Stand-in for the app's own back end, which cannot be had: a small HTTP server (JDK
 * com.sun.net.httpserver, org.json) that com.weltenix.imnotme.ServerCalls speaks to, with its state in
 * memory: accounts (register, log in, password reset requests), the credit balance and gift credits,
 * the messages sent or scheduled, a captcha per account, the PayPal product list and an error log.
 *
 * Protocol: POST /api/<call> with a JSON object body; the answer is a JSON object with "code" (0 ok),
 * "details" and the account's fields. GET /captcha?token=T answers the account's captcha as a PNG.
 * It cannot verify a Google Play token or a PayPal sale: both stay unpaid unless its own call
 * (markTokenPaid, markSalePaid) says otherwise. Bans, suspensions, blocked numbers and the words
 * it refuses are set through its own calls too.
 *
 * Run: java -cp <app classes>:<org.json> backend.Backend [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Backend implements HttpHandler {
    public static final int OK = 0, BAD_REQUEST = 1, WRONG_PASSWORD = 2, EMAIL_TAKEN = 3, UNKNOWN_EMAIL = 4,
            NOT_SIGNED_IN = 5, TOO_FEW_CREDITS = 6, WRONG_CAPTCHA = 7, BANNED = 8, BLOCKED_NUMBER = 9,
            THREATENING = 10, PHISHING = 11, SUSPENDED = 12, NOT_PAID = 13, NO_GIFT = 14;

    private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|€";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Account {
        String email, password, userId, token, captcha;
        int messages, giftCredits;
        boolean customSender, banned, suspended;
    }

    public static class SentMessage {
        public String to, from, body, transactionId;
        public int parts;
        public long sendAt;
    }

    private final HttpServer mServer;
    private final Random mRandom = new Random();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mByToken = new HashMap<>();
    private final List<SentMessage> mSent = new ArrayList<>();
    private final List<String> mResetRequests = new ArrayList<>();
    private final List<String> mErrorLog = new ArrayList<>();
    private final Set<String> mBlockedNumbers = new HashSet<>();
    private final Set<String> mThreatening = new HashSet<>();
    private final Set<String> mPhishing = new HashSet<>();
    private final Set<String> mPaidTokens = new HashSet<>();
    private final Set<String> mPaidSales = new HashSet<>();
    private final Set<String> mUsed = new HashSet<>();
    private final Map<String, String> mRegistered = new HashMap<>();
    private final Map<String, String> mPrices = new LinkedHashMap<>();
    private final Map<String, Integer> mCredits = new HashMap<>();

    public Backend(int port) throws IOException {
        product("one_message", "0.99", 1);
        product("few_messages", "3.99", 5);
        product("many_messages", "9.99", 15);
        product("premium", "19.99", 40);
        System.setProperty("java.awt.headless", "true");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("back end replacement on " + backend.getUrl());
    }

    private void product(String sku, String price, int messages) {
        mPrices.put(sku, price);
        mCredits.put(sku, messages);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- its own calls: what a test or a run sets and reads ----

    public synchronized void addAccount(String email, String password) {
        newAccount(email, password);
    }

    public synchronized void setCredits(String email, int messages, int giftCredits) {
        mAccounts.get(email).messages = messages;
        mAccounts.get(email).giftCredits = giftCredits;
    }

    public synchronized void allowCustomSender(String email) {
        mAccounts.get(email).customSender = true;
    }

    public synchronized void ban(String email) {
        mAccounts.get(email).banned = true;
    }

    public synchronized void suspend(String email) {
        mAccounts.get(email).suspended = true;
    }

    public synchronized void blockNumber(String to) {
        mBlockedNumbers.add(to);
    }

    public synchronized void addThreateningWord(String word) {
        mThreatening.add(word.toLowerCase());
    }

    public synchronized void addPhishingWord(String word) {
        mPhishing.add(word.toLowerCase());
    }

    public synchronized void markTokenPaid(String purchaseToken) {
        mPaidTokens.add(purchaseToken);
    }

    public synchronized void markSalePaid(String saleId) {
        mPaidSales.add(saleId);
    }

    public synchronized String getCaptchaText(String email) {
        return captchaOf(mAccounts.get(email));
    }

    public synchronized int getBalance(String email) {
        return mAccounts.get(email).messages;
    }

    public synchronized int getGiftCredits(String email) {
        return mAccounts.get(email).giftCredits;
    }

    public synchronized List<SentMessage> getSentMessages() {
        return new ArrayList<>(mSent);
    }

    public synchronized List<String> getErrorLog() {
        return new ArrayList<>(mErrorLog);
    }

    public synchronized List<String> getResetRequests() {
        return new ArrayList<>(mResetRequests);
    }

    /** SMS parts of a body: GSM 03.38 septets (160, then 153 a part), else UCS-2 (70, then 67). */
    public static int parts(String body) {
        int septets = 0;
        for (char c : body.toCharArray()) {
            if (GSM.indexOf(c) >= 0)
                septets++;
            else if (GSM_EXTENSION.indexOf(c) >= 0)
                septets += 2;
            else
                return body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        }
        return septets <= 160 ? 1 : (septets + 152) / 153;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        String type = "application/json";
        try {
            if (path.equals("/captcha")) {
                String query = exchange.getRequestURI().getRawQuery();
                String token = query == null ? "" : URLDecoder.decode(query.replaceFirst("^token=", ""), "UTF-8");
                synchronized (this) {
                    Account account = mByToken.get(token);
                    answer = account == null ? null : captchaImage(captchaOf(account));
                }
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                type = "image/png";
            } else {
                JSONObject in = new JSONObject(read(exchange.getRequestBody()));
                JSONObject out;
                synchronized (this) {
                    out = call(path.replaceFirst("^/api/", ""), in);
                }
                answer = out.toString().getBytes("UTF-8");
            }
        } catch (JSONException | RuntimeException e) {
            answer = ("{\"code\":" + BAD_REQUEST + ",\"details\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }

    private JSONObject call(String name, JSONObject in) throws JSONException {
        switch (name) {
            case "register": {
                String email = in.optString("email").trim(), password = in.optString("password");
                if (email.indexOf('@') < 1 || password.isEmpty())
                    return error(BAD_REQUEST, "An email and a password are needed");
                if (mAccounts.containsKey(email))
                    return error(EMAIL_TAKEN, "This email is already registered");
                return signIn(newAccount(email, password));
            }
            case "login": {
                Account account = mAccounts.get(in.optString("email").trim());
                if (account == null)
                    return error(UNKNOWN_EMAIL, "No account with this email");
                if (!account.password.equals(in.optString("password")))
                    return error(WRONG_PASSWORD, "Wrong password");
                return signIn(account);
            }
            case "reset_password": {
                String email = in.optString("email").trim();
                if (!mAccounts.containsKey(email))
                    return error(UNKNOWN_EMAIL, "No account with this email");
                mResetRequests.add(email);
                return ok();
            }
            case "log": {
                Account account = mByToken.get(in.optString("token"));
                mErrorLog.add((account == null ? "" : account.email + ": ") + in.optString("error"));
                return ok();
            }
        }
        Account account = mByToken.get(in.optString("token"));
        if (account == null)
            return error(NOT_SIGNED_IN, "Not signed in");
        switch (name) {
            case "account":
                return accountOf(account);
            case "send":
                return send(account, in);
            case "captcha_refresh":
                account.captcha = newCaptcha();
                return ok();
            case "gift":
                if (account.giftCredits <= 0)
                    return error(NO_GIFT, "No gift left");
                if (!captchaOf(account).equalsIgnoreCase(in.optString("captcha").trim())) {
                    account.captcha = newCaptcha();
                    return error(WRONG_CAPTCHA, "Wrong captcha");
                }
                account.messages += account.giftCredits;
                account.giftCredits = 0;
                account.captcha = newCaptcha();
                return accountOf(account);
            case "purchase_register": {
                String token = in.optString("purchase_token");
                if (!mPaidTokens.contains(token) || !mCredits.containsKey(in.optString("sku")))
                    return error(NOT_PAID, "Google Play purchase not verified");
                mRegistered.put(token, in.optString("sku"));
                return ok();
            }
            case "purchase_consume": {
                String token = in.optString("purchase_token");
                if (!mRegistered.containsKey(token))
                    return error(NOT_PAID, "Purchase not registered");
                if (mUsed.add("play:" + token))
                    account.messages += mCredits.get(mRegistered.get(token));
                return accountOf(account);
            }
            case "paypal_verify": {
                JSONObject sale = new JSONObject(in.optString("sale"));
                String id = sale.getJSONObject("response").optString("id");
                String amount = sale.getJSONObject("payment").optString("amount");
                String sku = null;
                for (Map.Entry<String, String> price : mPrices.entrySet())
                    if (price.getValue().equals(amount))
                        sku = price.getKey();
                if (!mPaidSales.contains(id) || sku == null)
                    return error(NOT_PAID, "PayPal sale " + id + " not verified");
                if (!mUsed.add("paypal:" + id))
                    return error(BAD_REQUEST, "PayPal sale " + id + " already used");
                account.messages += mCredits.get(sku);
                return ok();
            }
        }
        return error(BAD_REQUEST, "Unknown call " + name);
    }

    private JSONObject send(Account account, JSONObject in) throws JSONException {
        String body = in.optString("body"), to = in.optString("to").trim();
        if (account.banned)
            return error(BANNED, "User banned");
        if (account.suspended)
            return error(SUSPENDED, "User suspended");
        if (to.isEmpty() || body.isEmpty())
            return error(BAD_REQUEST, "A recipient and a body are needed");
        if (mBlockedNumbers.contains(to))
            return error(BLOCKED_NUMBER, "The number " + to + " is blocked");
        String lower = body.toLowerCase();
        for (String word : mThreatening)
            if (lower.contains(word))
                return error(THREATENING, word);
        for (String word : mPhishing)
            if (lower.contains(word))
                return error(PHISHING, word);
        int parts = parts(body);
        if (account.messages < parts)
            return error(TOO_FEW_CREDITS, "The message needs " + parts + " credits, the balance is " + account.messages);
        account.messages -= parts;
        SentMessage message = new SentMessage();
        message.to = to;
        message.from = account.customSender ? in.optString("from") : "";
        message.body = body;
        message.parts = parts;
        message.sendAt = in.optLong("send_at");
        message.transactionId = UUID.randomUUID().toString();
        mSent.add(message);
        return accountOf(account).put("transaction_id", message.transactionId);
    }

    private Account newAccount(String email, String password) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.userId = "u" + (mAccounts.size() + 1);
        mAccounts.put(email, account);
        return account;
    }

    private JSONObject signIn(Account account) throws JSONException {
        mByToken.remove(account.token);
        account.token = UUID.randomUUID().toString();
        mByToken.put(account.token, account);
        return accountOf(account);
    }

    private JSONObject accountOf(Account account) throws JSONException {
        JSONArray products = new JSONArray();
        for (Map.Entry<String, String> price : mPrices.entrySet())
            products.put(new JSONObject().put("sku", price.getKey()).put("price", price.getValue()));
        return ok().put("token", account.token).put("user_id", account.userId).put("email", account.email)
                .put("messages", account.messages).put("gift_credits", account.giftCredits)
                .put("custom_sender", account.customSender).put("paypal_products", products);
    }

    private static JSONObject ok() throws JSONException {
        return error(OK, "");
    }

    private static JSONObject error(int code, String details) throws JSONException {
        return new JSONObject().put("code", code).put("details", details);
    }

    private String captchaOf(Account account) {
        if (account.captcha == null)
            account.captcha = newCaptcha();
        return account.captcha;
    }

    private String newCaptcha() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++)
            text.append(CAPTCHA_CHARS.charAt(mRandom.nextInt(CAPTCHA_CHARS.length())));
        return text.toString();
    }

    private byte[] captchaImage(String text) throws IOException {
        BufferedImage image = new BufferedImage(200, 70, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 70);
        g.setColor(Color.GRAY);
        for (int i = 0; i < 6; i++)
            g.drawLine(mRandom.nextInt(200), mRandom.nextInt(70), mRandom.nextInt(200), mRandom.nextInt(70));
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        for (int i = 0; i < text.length(); i++)
            g.drawString(String.valueOf(text.charAt(i)), 15 + i * 36, 45 + mRandom.nextInt(15) - 7);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
