/*
 * Stand-in for the token service that GuestAccountWallet calls (setting lanrezo.tokens): accounts,
 * balances, receipts and spend outcomes held in memory. The catalogue and the price of each action
 * come from tokens.json beside it.
 */
package com.lanrezo.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TokenService extends JsonDispatcher {
    private static final class Account {
        final String password;
        final String id = UUID.randomUUID().toString();
        final String googleAccountId = UUID.randomUUID().toString().replace("-", "");
        final List<JSONObject> receipts = new ArrayList<>();
        int balance;

        Account(String password) {
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    /** Spend outcomes by account id and requestId. */
    private final Map<String, JSONObject> outcomes = new HashMap<>();
    /** Test-pack requestIds and Google purchase tokens already credited. */
    private final Set<String> credited = new HashSet<>();

    public TokenService() {
        super("tokens.json");
    }

    @Override
    MockResponse handle(String method, String path, JSONObject body, String bearer) throws JSONException {
        if (path.equals("account/login")) {
            String email = body.getString("email");
            Account account = accounts.computeIfAbsent(email, ignored -> new Account(body.optString("password")));
            if (!account.password.equals(body.optString("password"))) {
                return error(401, "INVALID_CREDENTIALS");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, account);
            return ok(new JSONObject().put("token", token).put("email", email).put("accountId", account.id));
        }
        Account account = sessions.get(bearer);
        if (account == null) {
            return error(401, "UNAUTHORIZED");
        }
        switch (path) {
            case "account/logout":
                sessions.remove(bearer);
                return ok(new JSONObject());
            case "account":
                return ok(new JSONObject().put("accountId", account.id).put("googleAccountId", account.googleAccountId));
            case "wallet":
                return balance(account);
            case "catalog":
                return ok(new JSONObject().put("products", data.getJSONArray("products")).put("googleAvailable", true));
            case "purchase/test-pack":
                return credit(account, "test:" + body.getString("requestId"), body.getString("product"), "TEST", new JSONObject());
            case "purchase/google-test":
                return credit(account, "google:" + body.getString("purchaseToken"), body.getString("product"), "Google Play",
                        new JSONObject().put("storeCompleted", true));
            case "dispatch":
                return dispatch(account, body);
            case "dispatch/status":
                JSONObject outcome = outcomes.get(account.id + "|" + body.getString("requestId"));
                return outcome == null ? error(404, "NOT_FOUND") : outcome(account, outcome);
            case "wallet/receipts":
                return ok(new JSONObject().put("receipts", new JSONArray(account.receipts.subList(0, Math.min(50, account.receipts.size())))));
            default:
                return error(404, "NOT_FOUND");
        }
    }

    private MockResponse balance(Account account) throws JSONException {
        return ok(new JSONObject().put("balance", account.balance));
    }

    private MockResponse outcome(Account account, JSONObject outcome) throws JSONException {
        return ok(new JSONObject().put("state", outcome.getString("state")).put("balance", account.balance));
    }

    /** Credits a product once per key; a repeat only answers the balance, added to the answer. */
    private MockResponse credit(Account account, String key, String product, String provider, JSONObject answer) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(product)) {
                if (credited.add(key)) {
                    int tokens = products.getJSONObject(i).getInt("tokens");
                    account.balance += tokens;
                    account.receipts.add(0, new JSONObject().put("tokens", tokens).put("provider", provider)
                            .put("purchasedAt", System.currentTimeMillis()));
                }
                return ok(answer.put("balance", account.balance));
            }
        }
        return error(404, "PRODUCT_NOT_FOUND");
    }

    /**
     * The price is taken when the expected cost matches the action's price and the balance covers
     * it ("consumed"); otherwise nothing is taken ("released"). A repeated requestId gets the
     * stored outcome.
     */
    private MockResponse dispatch(Account account, JSONObject body) throws JSONException {
        String key = account.id + "|" + body.getString("requestId");
        JSONObject outcome = outcomes.get(key);
        if (outcome == null) {
            int price = data.getJSONObject("actions").optInt(body.getString("action"), -1);
            boolean consumed = price >= 0 && body.getInt("expectedCost") == price && account.balance >= price;
            if (consumed) {
                account.balance -= price;
            }
            outcome = new JSONObject().put("state", consumed ? "consumed" : "released");
            outcomes.put(key, outcome);
        }
        return outcome(account, outcome);
    }
}
