// Stand-in for the app's backend server, which can't be had here: a small working server on
// com.sun.net.httpserver that serves ApiConfig's paths on this machine. Every reply is JSON with
// "status" ("1" done, "0" refused, "9" try again) and carries a fresh "rendom" header; the values
// the app decrypts are encrypted as MCrypt decrypts them (AES/CBC, zero-padded, hex).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ApiConfig;

public class Backend {
    /** This server's own ad settings, handed to each registered user. */
    private static final String[][] ADS = {{"banner", "unit-banner-1"}, {"banner2", "unit-banner-2"},
            {"banner3", "unit-banner-3"}, {"interstrial", "unit-interstitial"}, {"max_size", "5"},
            {"fb_bannerid", "fb-banner"}, {"fb_fullscreenid", "fb-fullscreen"}};

    private static class Account {
        final String email, mobile, username, password;
        final String userId, uniqueId = UUID.randomUUID().toString();
        final String referralKey = uniqueId.substring(0, 8).toUpperCase();
        String workId;

        Account(String[] fields, int number) {
            email = fields[0];
            mobile = fields[1];
            username = fields[2];
            password = fields[3];
            userId = String.valueOf(number);
        }
    }

    private final HttpServer server;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final List<Account> accounts = new ArrayList<>();

    /**
     * Starts serving on this machine's loopback at port. key and iv are MCrypt's; each account is
     * {email, mobile, username, password}.
     */
    public Backend(int port, String key, String iv, String[]... accounts) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        for (String[] account : accounts) {
            this.accounts.add(new Account(account, this.accounts.size() + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
            byte[] reply = answer(exchange.getRequestURI().getPath().substring(1), params)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("rendom", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (JSONException | GeneralSecurityException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> params)
            throws JSONException, GeneralSecurityException {
        if (path.equals(ApiConfig.PATH_SETTINGS)) {
            return status("1", "Settings");
        }
        if (path.equals(ApiConfig.PATH_LOGIN)) {
            return login(params.get("email"), params.get("password"));
        }
        Account account = null;
        for (Account candidate : accounts) {
            if (candidate.userId.equals(params.get("user_id")) && candidate.uniqueId.equals(params.get("unique_id"))) {
                account = candidate;
            }
        }
        if (account == null) {
            return status("0", "Unknown user");
        }
        if (path.equals(ApiConfig.PATH_REGISTER) || path.equals(ApiConfig.PATH_AD_CONFIG)) {
            JSONObject ads = new JSONObject();
            for (String[] ad : ADS) {
                ads.put(ad[0], encrypt(ad[1]));
            }
            return status("1", "Registered").put("ads", ads);
        }
        if (path.equals(ApiConfig.PATH_TASK) && "1".equals(params.get("dump1"))) {
            account.workId = UUID.randomUUID().toString();
            return status("1", "Task issued").put("data", new JSONObject().put("work_id", account.workId));
        }
        if (path.equals(ApiConfig.PATH_TASK) && "2".equals(params.get("dump1"))) {
            if (account.workId == null || !account.workId.equals(params.get("work_id"))) {
                return status("9", "No such task, ask for a new one");
            }
            account.workId = null;
            return status("1", "Task complete");
        }
        return status("0", "Unknown request");
    }

    private JSONObject login(String email, String password) throws JSONException, GeneralSecurityException {
        for (Account account : accounts) {
            if (account.email.equals(email) || account.mobile.equals(email)) {
                if (!account.password.equals(password)) {
                    return status("0", "Wrong password");
                }
                JSONObject user = new JSONObject()
                        .put("user_id", encrypt(account.userId))
                        .put("unique_id", encrypt(account.uniqueId))
                        .put("mobile", encrypt(account.mobile))
                        .put("username", encrypt(account.username))
                        .put("referral", encrypt(""))
                        .put("refferal_key", encrypt(account.referralKey));
                return status("1", "Welcome " + account.username).put("user_data", user);
            }
        }
        return status("0", "No account for " + email);
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    /** Zero-pads to whole blocks (at least one) and encrypts; the result is hex. */
    private String encrypt(String value) throws GeneralSecurityException {
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return HexFormat.of().formatHex(cipher.doFinal(Arrays.copyOf(plain, (plain.length + 16) / 16 * 16)));
    }
}
