/*
 * Shared plumbing of the stub servers in this folder (TokenService, OrdersService): JSON in and
 * out, the bearer token, and the data file beside each server. Errors answer {"error": CODE}.
 */
package com.lanrezo.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonDispatcher extends Dispatcher {
    final JSONObject data;

    JsonDispatcher(String dataFile) {
        try (InputStream in = getClass().getResourceAsStream(dataFile)) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(dataFile, error);
        }
    }

    @Override
    public final synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String body = request.getBody().readUtf8();
            String authorization = request.getHeader("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            return handle(request.getMethod(), request.getRequestUrl().encodedPath().substring(1),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body), bearer);
        } catch (JSONException | RuntimeException error) {
            return error(400, "BAD_REQUEST");
        }
    }

    abstract MockResponse handle(String method, String path, JSONObject body, String bearer) throws JSONException;

    static MockResponse ok(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse error(int status, String code) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody("{\"error\":\"" + code + "\"}");
    }
}
