package com.lanrezo.remote;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-private preferences holding two JSON documents: the saved orders with an interrupted
 * submission, and the token account. Each change is written with commit(), so it is on disk before
 * the caller goes on; a failed write throws.
 */
final class SecureStore {
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("lanrezo_secure", Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored, else {"orders":[{"order","venue","token"}],"pending":{"id","venue","token"}}.
     */
    JSONObject loadOrders() throws JSONException {
        String value = preferences.getString("orders", null);
        return value == null ? null : new JSONObject(value);
    }

    /**
     * A null value removes the pending submission.
     */
    void pendingOrder(JSONObject pending) throws JSONException {
        synchronized (LOCK) {
            JSONObject orders = ordersOrEmpty();
            if (pending == null) {
                orders.remove("pending");
            } else {
                orders.put("pending", pending);
            }
            write("orders", orders);
        }
    }

    /**
     * Replaces the entry with the same order id, or adds one.
     */
    void rememberOrder(JSONObject order, String venue, String token) throws JSONException {
        synchronized (LOCK) {
            JSONObject orders = ordersOrEmpty();
            JSONArray list = orders.has("orders") ? orders.getJSONArray("orders") : new JSONArray();
            JSONObject entry = new JSONObject().put("order", order).put("venue", venue).put("token", token);
            int index = list.length();
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getJSONObject("order").getString("id").equals(order.getString("id"))) {
                    index = i;
                }
            }
            list.put(index, entry);
            write("orders", orders.put("orders", list));
        }
    }

    JSONObject loadTokenAccount() throws JSONException {
        String value = preferences.getString("tokenAccount", null);
        return value == null ? new JSONObject() : new JSONObject(value);
    }

    void saveTokenAccount(JSONObject account) {
        synchronized (LOCK) {
            write("tokenAccount", account);
        }
    }

    private JSONObject ordersOrEmpty() throws JSONException {
        JSONObject orders = loadOrders();
        return orders == null ? new JSONObject() : orders;
    }

    private void write(String name, JSONObject value) {
        if (!preferences.edit().putString(name, value.toString()).commit()) {
            throw new IllegalStateException("Spremanje nije uspjelo.");
        }
    }
}
