/*
 * Tracks an idle timeout: begin starts it, and touch extends it while it is active and ends it
 * otherwise. A time earlier than the last activity also counts as inactive.
 */
package com.lanrezo.remote;

final class GuestSessionClock {
    static final long DEFAULT_IDLE_MS = 10L * 60L * 1000L;
    private final long timeout;
    private Long lastActivity;

    GuestSessionClock() {
        this(DEFAULT_IDLE_MS);
    }

    GuestSessionClock(long timeout) {
        this.timeout = timeout;
    }

    void begin(long now) {
        lastActivity = now;
    }

    boolean active(long now) {
        return lastActivity != null && now >= lastActivity && now - lastActivity < timeout;
    }

    boolean touch(long now) {
        if (!active(now)) {
            end();
            return false;
        }
        lastActivity = now;
        return true;
    }

    void end() {
        lastActivity = null;
    }
}
