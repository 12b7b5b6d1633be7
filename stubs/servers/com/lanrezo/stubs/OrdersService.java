/*
 * Stand-in for the menu and orders server that GuestMenuDialog and MainActivity call (setting
 * lanrezo.users): visits, menus, item images, quotes, submissions, receipts and the live status
 * WebSocket, held in memory. Venues and items come from venues.json beside it. The staff side is
 * not part of the app: POST api/staff/orders/{id} stands in for it and changes an order.
 */
package com.lanrezo.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrdersService extends JsonDispatcher {
    /** A visit's grant, or an order's recovery token, bound to a venue. */
    private static final class Access {
        final JSONObject venue;
        final String tableId;

        Access(JSONObject venue, String tableId) {
            this.venue = venue;
            this.tableId = tableId;
        }
    }

    private static final class Quote {
        final Access visit;
        final String grant;
        final String submissionToken = UUID.randomUUID().toString();
        final JSONObject body;
        JSONObject order;

        Quote(Access visit, String grant, JSONObject body) {
            this.visit = visit;
            this.grant = grant;
            this.body = body;
        }
    }

    private final Map<String, Access> grants = new HashMap<>();
    private final Map<String, Quote> quotes = new HashMap<>();
    /** Orders by id, each with the grant of its visit. */
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> orderGrants = new HashMap<>();
    private final Map<String, Access> recoveryTokens = new HashMap<>();
    /** One-time event tickets, each for a venue id. */
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();

    public OrdersService() {
        super("venues.json");
    }

    @Override
    MockResponse handle(String method, String path, JSONObject body, String bearer) throws JSONException {
        String[] parts = path.split("/");
        if (path.equals("api/visits")) {
            return visit(body);
        }
        if (path.startsWith("api/menu/venues/")) {
            Access visit = grants.get(bearer);
            if (visit == null || !visit.venue.getString("id").equals(parts[3])) {
                return error(401, "VISIT_REQUIRED");
            }
            JSONArray items = new JSONArray();
            JSONArray source = visit.venue.getJSONArray("items");
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = new JSONObject(source.getJSONObject(i).toString());
                item.remove("color");
                items.put(item);
            }
            return ok(new JSONObject().put("menu", new JSONObject().put("items", items)));
        }
        if (path.startsWith("api/menu/images/") && parts.length == 5) {
            JSONObject venue = find(data.getJSONArray("venues"), "id", parts[3]);
            JSONObject item = venue == null ? null : find(venue.getJSONArray("items"), "imageAssetId", parts[4]);
            return item == null ? error(404, "IMAGE_NOT_FOUND") : image(Integer.parseInt(item.getString("color").substring(1), 16));
        }
        if (path.equals("api/orders/quote")) {
            return quote(bearer, body.getJSONArray("cart"));
        }
        if (path.startsWith("api/orders/submission/")) {
            Quote quote = quotes.get(parts[3]);
            if (quote == null) {
                return error(409, "SUBMISSION_EXPIRED");
            }
            if (!quote.submissionToken.equals(bearer)) {
                return error(401, "UNAUTHORIZED");
            }
            if (quote.order == null) {
                quote.order = submit(quote);
            }
            return ok(new JSONObject().put("order", quote.order));
        }
        if (path.startsWith("api/orders/events-ticket/")) {
            Access access = grants.containsKey(bearer) ? grants.get(bearer) : recoveryTokens.get(bearer);
            if (access == null || !access.venue.getString("id").equals(parts[3])) {
                return error(401, "UNAUTHORIZED");
            }
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, parts[3]);
            return ok(new JSONObject().put("ticket", ticket));
        }
        if (path.startsWith("api/orders/events/")) {
            return new MockResponse().withWebSocketUpgrade(events(parts[3]));
        }
        if (path.startsWith("api/staff/orders/")) {
            JSONObject order = orders.get(parts[3]);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND");
            }
            for (String field : new String[] {"fulfillment", "acceptedByName", "deliveryByName"}) {
                if (body.has(field)) {
                    order.put(field, body.get(field));
                }
            }
            changed(order);
            return ok(new JSONObject().put("order", order));
        }
        if (path.startsWith("api/orders/") && method.equals("GET")) {
            boolean receipt = parts[2].equals("receipt");
            JSONObject order = orders.get(parts[receipt ? 3 : 2]);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND");
            }
            String expected = receipt ? order.getString("recoveryToken") : orderGrants.get(order.getString("id"));
            return expected.equals(bearer) ? ok(new JSONObject().put("order", order)) : error(401, "UNAUTHORIZED");
        }
        return error(404, "NOT_FOUND");
    }

    /** The token is a venue's hex id or its short code; the grant is bound to that table. */
    private MockResponse visit(JSONObject body) throws JSONException {
        JSONArray venues = data.getJSONArray("venues");
        JSONObject venue = find(venues, "id", body.getString("token"));
        if (venue == null) {
            venue = find(venues, "code", body.getString("token"));
        }
        if (venue == null) {
            return error(404, "VENUE_NOT_FOUND");
        }
        String grant = UUID.randomUUID().toString();
        grants.put(grant, new Access(venue, body.getString("zone") + "/" + body.getString("table")));
        return ok(new JSONObject().put("venue", venue.getString("id")).put("grant", grant));
    }

    private MockResponse quote(String grant, JSONArray cart) throws JSONException {
        Access visit = grants.get(grant);
        if (visit == null) {
            return error(401, "VISIT_REQUIRED");
        }
        JSONArray lines = new JSONArray();
        int total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject entry = cart.getJSONObject(i);
            JSONObject item = find(visit.venue.getJSONArray("items"), "id", entry.getString("itemId"));
            if (item == null || !item.getBoolean("available")) {
                return error(409, "ITEM_UNAVAILABLE");
            }
            int quantity = entry.getInt("quantity");
            if (quantity < 1 || quantity > 20) {
                return error(400, "INVALID_QUANTITY");
            }
            int lineMinor = quantity * item.getInt("priceMinor");
            JSONObject line = new JSONObject().put("name", item.getString("name")).put("quantity", quantity)
                    .put("lineMinor", lineMinor);
            if (!entry.optString("note").isBlank()) {
                line.put("note", entry.getString("note"));
            }
            lines.put(line);
            total += lineMinor;
        }
        if (lines.length() == 0) {
            return error(400, "EMPTY_CART");
        }
        Quote quote = new Quote(visit, grant, new JSONObject().put("id", UUID.randomUUID().toString())
                .put("tableId", visit.tableId).put("lines", lines).put("totalMinor", total));
        quotes.put(quote.body.getString("id"), quote);
        return ok(new JSONObject().put("quote", new JSONObject(quote.body.toString())
                .put("submissionToken", quote.submissionToken)));
    }

    private JSONObject submit(Quote quote) throws JSONException {
        JSONObject order = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("recoveryToken", UUID.randomUUID().toString()).put("fulfillment", "new")
                .put("quote", new JSONObject().put("tableId", quote.body.getString("tableId"))
                        .put("lines", quote.body.getJSONArray("lines")).put("totalMinor", quote.body.getInt("totalMinor")));
        orders.put(order.getString("id"), order);
        orderGrants.put(order.getString("id"), quote.grant);
        recoveryTokens.put(order.getString("recoveryToken"), quote.visit);
        changed(order);
        return order;
    }

    /** Every socket of the order's venue hears of the change. */
    private void changed(JSONObject order) throws JSONException {
        String venue = recoveryTokens.get(order.getString("recoveryToken")).venue.getString("id");
        for (WebSocket socket : sockets.getOrDefault(venue, List.of())) {
            socket.send("{\"type\":\"orders.changed\"}");
        }
    }

    /** The first message must carry a one-time ticket of this venue; the socket is closed otherwise. */
    private WebSocketListener events(String venue) {
        return new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                synchronized (OrdersService.this) {
                    if (sockets.getOrDefault(venue, List.of()).contains(socket)) {
                        return;
                    }
                    try {
                        if (venue.equals(tickets.remove(new JSONObject(text).optString("ticket")))) {
                            sockets.computeIfAbsent(venue, ignored -> new ArrayList<>()).add(socket);
                            socket.send("{\"type\":\"orders.sync\"}");
                            return;
                        }
                    } catch (JSONException ignored) {
                    }
                    socket.close(1008, "TICKET_INVALID");
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                forget(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                forget(socket);
            }

            private void forget(WebSocket socket) {
                synchronized (OrdersService.this) {
                    sockets.getOrDefault(venue, new ArrayList<>()).remove(socket);
                }
            }
        };
    }

    /** The first entry of the list (venues or a venue's items) whose field holds the value. */
    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(field, null))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A small PNG of one solid colour. */
    private static MockResponse image(int rgb) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }
}
