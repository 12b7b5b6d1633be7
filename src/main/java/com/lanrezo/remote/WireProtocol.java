/*
 * Turns scanned QR text into either a remote pairing invitation or a guest table locator, and
 * wraps payloads into command envelopes. Both parsers read fields through query(), which
 * percent-decodes keys and values and rejects repeated keys. Each parser stops at the first failed
 * check and throws IllegalArgumentException, so callers get either a fully validated record or an
 * exception.
 */
package com.lanrezo.remote;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class WireProtocol {
  private WireProtocol() {}

  public enum Destination { REMOTE, GUEST }

  /**
   * Only the scheme picks the result, but the matching parser still runs, so invalid input throws
   * instead of being routed. Its parsed value is discarded. Any other scheme, including none, goes
   * through the guest checks.
   */
  public static Destination destination(String value, long nowEpochSeconds) {
    var uri = URI.create(value.trim());
    if ("lanrezo-remote".equals(uri.getScheme())) {
      invitation(value, nowEpochSeconds);
      return Destination.REMOTE;
    }
    guestLocator(value);
    return Destination.GUEST;
  }

  public record GuestLocator(String token, String zone, String table, boolean venueId) {}

  public static GuestLocator guestLocator(String value) {
    var uri = URI.create(value.trim());
    var query = query(uri);
    var custom = "lanrezo".equals(uri.getScheme()) && "venue".equals(uri.getHost());
    var web =
        "https".equals(uri.getScheme())
            && Set.of("lanrezo.eu", "www.lanrezo.eu", "users.lanrezo.eu")
                .contains(uri.getHost() == null ? "" : uri.getHost());
    var segments =
        Arrays.stream((uri.getPath() == null ? "" : uri.getPath()).split("/"))
            .filter(segment -> !segment.isEmpty())
            .toArray(String[]::new);
    if (!(custom && segments.length == 1) && !(web && segments.length == 2 && "v".equals(segments[0]))) {
      throw new IllegalArgumentException("Scan an Lanrezo pairing or table QR");
    }
    // The long key wins. A present but blank "zone" is returned as is and fails below, even when
    // "z" is set.
    var zone = query.getOrDefault("zone", query.get("z"));
    var table = query.getOrDefault("table", query.get("t"));
    if (zone == null || zone.isBlank() || table == null || table.isBlank()) {
      throw new IllegalArgumentException("The table QR must include a zone and table");
    }
    var token = segments[segments.length - 1];
    // venueId is true only for custom-scheme tokens of 16 to 64 hex digits.
    return new GuestLocator(token, zone, table, custom && token.matches("[a-fA-F0-9]{16,64}"));
  }

  public static Map<String, String> query(URI uri) {
    var values = new HashMap<String, String>();
    if (uri.getRawQuery() != null) {
      for (var pair : uri.getRawQuery().split("&")) {
        var parts = pair.split("=", 2);
        // put returns the earlier value when a decoded key repeats, so "a" and "%61" count as
        // duplicates. A pair without "=" maps to an empty string.
        if (values.put(decode(parts[0]), decode(parts.length > 1 ? parts[1] : "")) != null) {
          throw new IllegalArgumentException("Duplicate QR field");
        }
      }
    }
    return values;
  }

  private static String decode(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException error) {
      // UTF-8 is always supported, so this cannot be reached.
      throw new AssertionError(error);
    }
  }

  public record Invitation(
      String id,
      String relay,
      String fingerprint,
      String secret,
      String host,
      int port,
      long expires,
      String controlId,
      String pairingGrant) {
    public String baseUrl() {
      if (host == null) return null;
      return "https://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
  }

  public static Invitation invitation(String value, long nowEpochSeconds) {
    var uri = URI.create(value.trim());
    var query = query(uri);
    if (!"lanrezo-remote".equals(uri.getScheme())
        || !"pair".equals(uri.getHost())
        || !"1".equals(query.get("v"))) {
      throw new IllegalArgumentException("Invalid Lanrezo pairing QR");
    }
    var id = UUID.fromString(required(query, "id")).toString();
    // Colon separators are dropped and letters upper-cased, so colon-grouped lowercase input is
    // accepted if 64 hex digits remain.
    var fingerprint = required(query, "fp").replace(":", "").toUpperCase(Locale.ROOT);
    if (!fingerprint.matches("[0-9A-F]{64}")) {
      throw new IllegalArgumentException("Invalid Core identity");
    }
    var relay = required(query, "relay");
    if (!relay.matches("[A-Za-z0-9.-]+") || relay.contains("..")) {
      throw new IllegalArgumentException("Invalid relay");
    }
    var secret = required(query, "secret");
    if (secret.length() < 16 || secret.length() > 256) {
      throw new IllegalArgumentException("Invalid pairing secret");
    }
    // A non-numeric value throws NumberFormatException, itself an IllegalArgumentException.
    var expires = Long.parseLong(required(query, "exp"));
    if (expires <= nowEpochSeconds) {
      throw new IllegalArgumentException("Pairing QR expired. Create a new QR in Lanrezo.");
    }
    // Only an explicit tls=0 is refused; a missing tls field passes.
    if ("0".equals(query.get("tls"))) {
      throw new IllegalArgumentException("Secure pairing requires HTTPS");
    }
    var host = query.get("h");
    if (host != null && (!host.matches("[A-Za-z0-9.:_-]+") || host.length() > 253)) {
      throw new IllegalArgumentException("Invalid LAN host");
    }
    // The port defaults to 8443 and is parsed and range-checked even when no host is given.
    var port = Integer.parseInt(query.getOrDefault("p", "8443"));
    if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid LAN port");
    return new Invitation(
        id,
        relay,
        fingerprint,
        secret,
        host,
        port,
        expires,
        query.get("cid"),
        query.get("gt"));
  }

  private static String required(Map<String, String> query, String name) {
    var value = query.get(name);
    if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing QR field: " + name);
    return value;
  }

  /**
   * Each call gets a fresh random commandId. getLong throws JSONException if the state has no
   * numeric revision.
   */
  public static JSONObject command(JSONObject state, JSONObject payload) throws JSONException {
    return new JSONObject()
        .put("commandId", UUID.randomUUID().toString())
        .put("expectedRevision", state.getLong("revision"))
        .put("payload", payload);
  }
}
