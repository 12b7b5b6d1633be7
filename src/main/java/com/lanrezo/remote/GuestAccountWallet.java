/*
 * Signs in to a token-account HTTP service, keeps the login in SecureStore and sends its bearer
 * token on wallet, catalogue, purchase and spend calls. Every method reads or rewrites one stored
 * JSON object, which holds the login under "login" and per-account records under keys such as
 * "intent:<accountId>". A spend saves its intent before dispatching, so an interrupted spend
 * blocks new ones until reconcile settles it by request id. Authorized calls throw until signIn
 * has stored a login.
 */
package com.lanrezo.remote;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestAccountWallet {
    /**
     * Paths are appended directly to this base, so it has to end with a slash. The lanrezo.tokens
     * system property overrides the default.
     */
    private static final String BASE = System.getProperty("lanrezo.tokens", "https://users-test.app.example/guest-credits-core-test/");

    /**
     * With redirects off, a 3xx answer counts as a failure in call() rather than being followed.
     * The 20-second limit covers the whole call.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(20L, TimeUnit.SECONDS).followRedirects(false).build();
    private final SecureStore store;

    GuestAccountWallet(SecureStore store) {
        this.store = store;
    }

    private JSONObject login() throws Exception {
        return store.loadTokenAccount().optJSONObject("login");
    }

    String email() throws Exception {
        JSONObject login = login();
        return login == null ? null : login.getString("email");
    }

    private String account() throws Exception {
        JSONObject login = login();
        if (login == null) {
            throw new IllegalStateException("Prijavi račun tokena.");
        }
        return login.getString("accountId");
    }

    /**
     * Scopes a record to the signed-in account, so records of different accounts stay apart. For
     * example, "intent" for account "a7" becomes "intent:a7". Throws when no one is signed in.
     */
    private String key(String name) throws Exception {
        return name + ":" + account();
    }

    /**
     * Rewrites the whole stored object, and a null value removes the key instead of storing null.
     */
    private void save(String name, Object value) throws Exception {
        JSONObject state = store.loadTokenAccount();
        if (value == null) {
            state.remove(name);
        } else {
            state.put(name, value);
        }
        store.saveTokenAccount(state);
    }

    boolean pending() throws Exception {
        return login() != null && store.loadTokenAccount().has(key("intent"));
    }

    /**
     * A POST with the JSON body, or a GET when body is null. A non-2xx answer throws with the
     * service's error code as the message.
     */
    private JSONObject call(String path, JSONObject body, boolean authorized) throws Exception {
        Request.Builder request = new Request.Builder().url(BASE + path);
        if (authorized) {
            // account() throws when no login is stored.
            account();
            request.header("Authorization", "Bearer " + login().getString("token"));
        }
        if (body != null) {
            request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        }
        try (Response response = http.newCall(request.build()).execute()) {
            // The body is parsed even on failure so the service's "error" field becomes the
            // exception message, such as the "NOT_FOUND" that reconcile() matches. Without that
            // field the message is "TOKENS_UNAVAILABLE".
            JSONObject json = new JSONObject(response.body().string());
            if (!response.isSuccessful()) {
                throw new IllegalStateException(json.optString("error", "TOKENS_UNAVAILABLE"));
            }
            return json;
        }
    }

    void signIn(String email, String password) throws Exception {
        JSONObject account = call("account/login",
                new JSONObject().put("email", email).put("password", password), false);
        save("login", new JSONObject().put("token", account.getString("token"))
                .put("email", account.getString("email"))
                .put("accountId", account.getString("accountId")));
    }

    void signOut() throws Exception {
        // The server logout runs first, so if it throws, the local login stays stored.
        call("account/logout", new JSONObject(), true);
        save("login", null);
    }

    int balance() throws Exception {
        return call("wallet", null, true).getInt("balance");
    }

    int addTestTokens() throws Exception {
        JSONArray products = call("catalog", null, true).getJSONArray("products");
        String product = null;
        // When several products grant 20 tokens, the last one in the list wins.
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getInt("tokens") == 20) {
                product = products.getJSONObject(i).getString("id");
            }
        }
        if (product == null) {
            throw new IllegalStateException("TEST paket nije dostupan");
        }
        // The purchase record is saved before the call and removed only after success. A retry
        // after a failed or cut-off call therefore resends the same requestId and product.
        String intentKey = key("purchase");
        JSONObject intent = store.loadTokenAccount().optJSONObject(intentKey);
        if (intent == null) {
            intent = new JSONObject().put("product", product).put("requestId", UUID.randomUUID().toString());
            save(intentKey, intent);
        }
        int balance = call("purchase/test-pack", intent, true).getInt("balance");
        save(intentKey, null);
        return balance;
    }

    private int outcome(JSONObject response) throws Exception {
        String state = response.optString("state");
        // Any state other than these two, including a missing one, leaves the intent stored.
        // spend() then stays blocked until reconcile() sees a final state.
        if (!state.equals("consumed") && !state.equals("released")) {
            throw new IllegalStateException("Provjeri prethodni zahtjev prije nove potrošnje.");
        }
        // Both final states clear the intent. "released" then throws, so callers get a balance
        // only when the spend went through.
        save(key("intent"), null);
        if (state.equals("released")) {
            throw new IllegalStateException("Zahtjev je odbijen; tokeni su vraćeni.");
        }
        return response.getInt("balance");
    }

    int spend(String venue, String scope, String body, String visitToken, String action, JSONObject payload, int expectedCost) throws Exception {
        if (pending()) {
            throw new IllegalStateException("Provjeri prethodni zahtjev prije nove potrošnje.");
        }
        JSONObject request = new JSONObject().put("requestId", UUID.randomUUID().toString())
                .put("venue", venue).put("action", action).put("payload", payload)
                .put("expectedCost", expectedCost);
        // The intent is stored before dispatching, so if the call fails midway, the request and
        // its venue|scope|body context remain for reconcile().
        save(key("intent"), new JSONObject().put("context", venue + "|" + scope + "|" + body).put("body", request));
        // The visit token goes only into a copy, so it is never saved with the intent. reconcile()
        // adds the current one when it resends.
        JSONObject dispatch = new JSONObject(request.toString()).put("visitToken", visitToken);
        return outcome(call("dispatch", dispatch, true));
    }

    int reconcile(String venue, String scope, String body, String visitToken) throws Exception {
        JSONObject intent = store.loadTokenAccount().optJSONObject(key("intent"));
        if (intent == null) {
            return balance();
        }
        JSONObject request = intent.getJSONObject("body");
        try {
            return outcome(call("dispatch/status", new JSONObject().put("requestId", request.getString("requestId")), true));
        } catch (IllegalStateException error) {
            // Only NOT_FOUND, meaning the service has no record of the request id, leads to a
            // resend. Other errors pass through with the intent kept.
            if (!"NOT_FOUND".equals(error.getMessage())) {
                throw error;
            }
            // A resend is allowed only from the same venue, scope and body the request was made
            // for, and it reuses the original requestId.
            if (!intent.getString("context").equals(venue + "|" + scope + "|" + body)) {
                throw new IllegalStateException("Otvori izvornu QR sesiju ovog zahtjeva.");
            }
            JSONObject dispatch = new JSONObject(request.toString()).put("visitToken", visitToken);
            return outcome(call("dispatch", dispatch, true));
        }
    }

    JSONObject storeReceipts() throws Exception {
        return call("wallet/receipts", null, true);
    }

    JSONObject storeCatalogue() throws Exception {
        return call("catalog", null, true);
    }

    String storeAccountId() throws Exception {
        return call("account", null, true).getString("googleAccountId");
    }

    int submitGooglePurchase(String product, String purchaseToken) throws Exception {
        JSONObject response = call("purchase/google-test",
                new JSONObject().put("product", product).put("purchaseToken", purchaseToken), true);
        // A missing storeCompleted flag counts as false, so the purchase is reported as waiting
        // and no balance is returned.
        if (!response.optBoolean("storeCompleted")) {
            throw new IllegalStateException("Kupnja čeka potvrdu Google Playa.");
        }
        return response.getInt("balance");
    }
}
