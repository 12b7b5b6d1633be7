/*
 * Unit tests for WireProtocol's link parsing and command envelope, at a fixed NOW in seconds. pair
 * builds a valid pairing link from defaults, with later name and value pairs replacing or adding
 * query fields, so each refusal case changes a single field. refused asserts that destination
 * throws IllegalArgumentException with an exact message.
 */
package com.lanrezo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class WireProtocolTest {
  private static final long NOW = 1_800_000_000L;

  /** A valid pairing link, with the given fields replaced or added. */
  private static String pair(String... fields) {
    // LinkedHashMap keeps field order, so a replaced field stays in place; fp is 32
    // colon-separated bytes, and exp is 60 seconds after NOW.
    Map<String, String> query = new LinkedHashMap<>(Map.of("v", "1", "id", "3f1c0a4e-2b7d-4c55-9a61-0d2e8f7b9c10",
        "fp", "ab:".repeat(31) + "ab", "relay", "relay.lanrezo.eu", "secret", "0123456789abcdef", "exp", String.valueOf(NOW + 60)));
    for (int i = 0; i < fields.length; i += 2) query.put(fields[i], fields[i + 1]);
    StringBuilder link = new StringBuilder("lanrezo-remote://pair?");
    // Each field is followed by '&', so the link ends with a trailing separator that the parser
    // must accept.
    query.forEach((name, value) -> link.append(name).append('=').append(value).append('&'));
    return link.toString();
  }

  private static void refused(String link, String message) {
    assertEquals(link, message, assertThrows(IllegalArgumentException.class, () -> WireProtocol.destination(link, NOW)).getMessage());
  }

  @Test
  public void routesTableAndPairingLinks() {
    assertEquals(WireProtocol.Destination.GUEST, WireProtocol.destination("https://lanrezo.eu/v/KAVANA?z=bar&t=2", NOW));
    // The last field is true for this hex path id and false for the KAVANA code and for the https
    // users link.
    assertEquals(new WireProtocol.GuestLocator("9f3c2a7b1d4e6f80", "terasa", "4", true),
        WireProtocol.guestLocator("lanrezo://venue/9f3c2a7b1d4e6f80?zone=terasa&table=4"));
    assertEquals(WireProtocol.Destination.REMOTE, WireProtocol.destination(pair(), NOW));
    WireProtocol.Invitation invitation = WireProtocol.invitation(pair("h", "fe80::1", "p", "9443"), NOW);
    // The fingerprint is returned in uppercase without colons.
    assertEquals("AB".repeat(32), invitation.fingerprint());
    // An IPv6 host is bracketed and the port comes from p.
    assertEquals("https://[fe80::1]:9443", invitation.baseUrl());
    assertNull(WireProtocol.invitation(pair(), NOW).baseUrl());
    // '+' decodes to a space, and a field without '=' gets an empty value.
    assertEquals(Map.of("zone", "bar a", "t", ""), WireProtocol.query(java.net.URI.create("x:/?zone=bar+a&t")));
  }

  @Test
  public void commandEnvelopeCarriesRevisionPayloadAndFreshId() throws JSONException {
    JSONObject state = new JSONObject().put("revision", 7);
    JSONObject payload = new JSONObject().put("volume", 3);
    JSONObject command = WireProtocol.command(state, payload);
    // expectedRevision comes from the state's revision, and a state without one throws
    // JSONException.
    assertEquals(7, command.getLong("expectedRevision"));
    assertEquals(payload.toString(), command.getJSONObject("payload").toString());
    UUID.fromString(command.getString("commandId"));
    assertNotEquals(command.getString("commandId"), WireProtocol.command(state, payload).getString("commandId"));
    assertThrows(JSONException.class, () -> WireProtocol.command(new JSONObject(), payload));
  }

  @Test
  public void pairingRefusesBadFields() {
    // 31 bytes of fingerprint are too few; the secret must be 16 to 256 characters.
    refused(pair("fp", "ab".repeat(31)), "Invalid Core identity");
    refused(pair("relay", "relay..lanrezo.eu"), "Invalid relay");
    refused(pair("secret", "0123456789abcde"), "Invalid pairing secret");
    refused(pair("secret", "s".repeat(257)), "Invalid pairing secret");
    // exp equal to NOW already counts as expired.
    refused(pair("exp", String.valueOf(NOW)), "Pairing QR expired. Create a new QR in Lanrezo.");
    refused(pair("tls", "0"), "Secure pairing requires HTTPS");
    refused(pair("h", "core/local"), "Invalid LAN host");
    refused(pair("p", "0"), "Invalid LAN port");
    refused(pair("p", "65536"), "Invalid LAN port");
    refused(pair("v", "2"), "Invalid Lanrezo pairing QR");
    // An empty value counts as missing.
    refused(pair("secret", ""), "Missing QR field: secret");
  }

  @Test
  public void tableFieldsAreReadStrictly() {
    // %7Aone percent-decodes to zone, so the duplicate is caught after decoding.
    refused("lanrezo://venue/KAVANA?zone=a&%7Aone=b&table=1", "Duplicate QR field");
    // Full names win over short ones whatever their order.
    WireProtocol.GuestLocator locator = WireProtocol.guestLocator("lanrezo://venue/KAVANA?z=short&zone=long&t=1&table=9");
    assertEquals("long", locator.zone());
    assertEquals("9", locator.table());
    assertFalse(locator.venueId());
    // The full zone name wins and is blank, so the present z=bar does not help.
    refused("lanrezo://venue/KAVANA?zone=%20&z=bar&table=1", "The table QR must include a zone and table");
    assertFalse(WireProtocol.guestLocator("https://users.lanrezo.eu/v/9f3c2a7b1d4e6f80?z=a&t=1").venueId());
    refused("https://lanrezo.eu/x/KAVANA?z=a&t=1", "Scan an Lanrezo pairing or table QR");
    // Only the expected host and the /v/ path are accepted.
    refused("https://evil.example/v/KAVANA?z=a&t=1", "Scan an Lanrezo pairing or table QR");
  }
}
