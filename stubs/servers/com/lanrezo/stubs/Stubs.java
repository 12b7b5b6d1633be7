/*
 * Starts the stub servers of this folder once per class loader, on loopback, and points the
 * app's settings lanrezo.tokens and lanrezo.users at them. Call it before the app's classes load:
 * both settings are read once.
 */
package com.lanrezo.stubs;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

public final class Stubs {
    private static MockWebServer tokens;
    private static MockWebServer orders;

    private Stubs() {}

    public static synchronized void start() throws IOException {
        if (tokens != null) {
            return;
        }
        tokens = new MockWebServer();
        tokens.setDispatcher(new TokenService());
        tokens.start(InetAddress.getLoopbackAddress(), 0);
        orders = new MockWebServer();
        orders.setDispatcher(new OrdersService());
        orders.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("lanrezo.tokens", tokens.url("/").toString());
        System.setProperty("lanrezo.users", orders.url("/").toString().replaceAll("/$", ""));
    }
}
