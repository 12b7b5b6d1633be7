/*
 * Drives MainActivity under Robolectric, started by a launcher or link intent, against the servers
 * Stubs.start() runs, with Screen reading texts and clicking by label. Helpers build state step by
 * step: launch, then visit, which waits for the opened-visit status, signIn with a random account,
 * and menu, which opens the menu. quote and post call the server directly to create a visit, a
 * quote and an order outside the app, and staff changes an order's fulfillment, so tests can check
 * how the app shows such changes.
 */
package com.lanrezo.remote;

import static com.lanrezo.remote.Screen.click;
import static com.lanrezo.remote.Screen.find;
import static com.lanrezo.remote.Screen.type;
import static com.lanrezo.remote.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.lanrezo.stubs.Stubs;

import java.time.Duration;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job, through MainActivity as the app starts it, against both stub servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * visit() expects the status "Stol terasa/4" from this link's zone and table.
   */
  private static final String TABLE = "lanrezo://venue/9f3c2a7b1d4e6f80?zone=terasa&table=4";

  private static MainActivity launch(String link) throws Exception {
    Stubs.start();
    // Without a link the intent has no data, so route does nothing.
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // setup() runs create, start and resume, as a real launch does.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private static MainActivity visit() throws Exception {
    MainActivity app = launch(TABLE);
    until(app, "Stol terasa/4 · posjet je otvoren.");
    return app;
  }

  private static void signIn(MainActivity app) throws Exception {
    type(app, "E-mail", UUID.randomUUID() + "@gost.hr");
    type(app, "Lozinka", "tajna");
    click(app, "Prijavi se");
    // The balance reads "<email> · 0 tokena", so this suffix shows the new account is signed in.
    until(app, "@gost.hr · 0 tokena");
  }

  private static MainActivity menu() throws Exception {
    MainActivity app = visit();
    click(app, "Ponuda");
    until(app, "Espresso · 1.50 EUR");
    return app;
  }

  /** What the guest would send for one espresso at the stub venue: {venue, grant, quote}. */
  private static JSONObject quote() throws Exception {
    // Mirrors the app's visit request; the answer holds venue and grant, and the grant is the
    // bearer for the quote.
    JSONObject visit = post("api/visits", null, new JSONObject().put("token", "KAVANA").put("zone", "terasa").put("table", "4"));
    JSONArray cart = new JSONArray().put(new JSONObject().put("itemId", "espresso").put("quantity", 1));
    return visit.put("quote", post("api/orders/quote", visit.getString("grant"), new JSONObject().put("cart", cart)).getJSONObject("quote"));
  }

  private static JSONObject post(String path, String bearer, JSONObject body) throws Exception {
    Request.Builder request = new Request.Builder().url(GuestMenuDialog.USERS + "/" + path)
        .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
    // Visit and staff calls send no Authorization header.
    if (bearer != null) request.header("Authorization", "Bearer " + bearer);
    try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
      return new JSONObject(response.body().string());
    }
  }

  private static JSONObject staff(String order, String fulfillment, String field, String name) throws Exception {
    return post("api/staff/orders/" + order, null, new JSONObject().put("fulfillment", fulfillment).put(field, name));
  }

  @Test
  public void linksAreRoutedByKind() throws Exception {
    // The fingerprint is 64 hex characters; with h and no p the status shows port 8443, and
    // without h it shows the relay.
    String pairing = "lanrezo-remote://pair?v=1&id=3f1c0a4e-2b7d-4c55-9a61-0d2e8f7b9c10&fp=" + "ab".repeat(32)
        + "&relay=relay.lanrezo.eu&secret=0123456789abcdef&exp=4102444800";
    until(launch(pairing + "&h=core.local"), "Uparivanje s Lanrezo Coreom: https://core.local:8443");
    until(launch(pairing), "Uparivanje s Lanrezo Coreom: relay.lanrezo.eu");
    // A link of neither kind fails parsing, while an unknown venue code parses but the server's
    // error code is shown.
    until(launch("https://lanrezo.eu/menu"), "Scan an Lanrezo pairing or table QR");
    until(launch("https://lanrezo.eu/v/NEPOZNATO?z=a&t=1"), "VENUE_NOT_FOUND");
  }

  @Test
  public void visitEndsAfterTenIdleMinutes() throws Exception {
    MainActivity app = menu();
    // Advancing the main looper's clock past the 10-minute window means the next tap in the menu
    // finds the visit expired.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
    click(app, "Povećaj količinu: Espresso");
    until(app, "Posjet nije aktivan. Skeniraj QR stola ponovno.");
    // "Odaberi artikle" is the menu dialog's heading, so its absence shows the dialog closed and
    // did not reopen.
    assertFalse(Screen.text(app).contains("Odaberi artikle"));
    click(app, "Ponuda");
    assertFalse(Screen.text(app).contains("Odaberi artikle"));
  }

  @Test
  public void signInShowsTheAccountAndSignOutClearsIt() throws Exception {
    MainActivity app = launch(null);
    signIn(app);
    click(app, "Odjavi se");
    until(app, "Nisi prijavljen/a.");
    assertFalse(Screen.text(app).contains("@gost.hr · "));
  }

  @Test
  public void testTopUpAddsTwentyTokensWhenSignedIn() throws Exception {
    MainActivity app = launch(null);
    click(app, "TEST nadopuna +20 tokena");
    // Without an account the top-up fails and its message is shown.
    until(app, "Prijavi račun tokena.");
    signIn(app);
    click(app, "TEST nadopuna +20 tokena");
    until(app, "@gost.hr · 20 tokena");
  }

  @Test
  public void guestChatSpendsOneToken() throws Exception {
    MainActivity app = visit();
    signIn(app);
    click(app, "TEST nadopuna +20 tokena");
    until(app, "· 20 tokena");
    type(app, "Poruka osoblju", "Molim račun");
    click(app, "Pošalji poruku · 1 token");
    until(app, "Poruka je poslana.");
    until(app, "· 19 tokena");
  }

  @Test
  public void googlePlayPurchaseIsCreditedOnceAndListedInReceipts() throws Exception {
    MainActivity app = launch(null);
    signIn(app);
    click(app, "TEST nadopuna +20 tokena");
    until(app, "· 20 tokena");
    click(app, "Kupi tokene");
    until(app, "20 tokena · 2,99 €");
    // 120 would mean the 50 was credited twice, so it must not be present.
    assertFalse(Screen.text(app).contains("120 tokena"));
    click(app, "50 tokena · 5,99 €");
    // A pending purchase is reported without adding tokens.
    until(app, "Kupnja čeka Google Play potvrdu. Tokeni još nisu dodani.");
    BillingClient.completePendingPurchases();
    click(app, "Osvježi / provjeri nedovršene kupnje");
    until(app, "· 70 tokena");
    TextView balance = app.findViewById(R.id.guest_token_balance);
    // Clearing the balance text proves the second refresh redraws it: 70, not 120, shows the
    // purchase is not credited twice.
    balance.setText("");
    click(app, "Osvježi / provjeri nedovršene kupnje");
    until(app, "· 70 tokena");
    click(app, "Kupnje tokena — posljednjih 50");
    until(app, "Evidencija tokena");
    String receipts = Screen.text(app);
    // Receipts are listed newest first: the Google Play 50 line comes before the TEST 20 line.
    assertTrue(receipts, receipts.matches("(?s).*50 tokena · Google Play · [^\n]+\n20 tokena · TEST · .*"));
    // Equal first and last positions mean Google Play appears exactly once.
    assertEquals(receipts, receipts.indexOf("Google Play ·"), receipts.lastIndexOf("Google Play ·"));
  }

  @Test
  public void menuShowsItemsPricesImagesAndAvailability() throws Exception {
    MainActivity app = menu();
    until(app, "Cappuccino · 2.20 EUR");
    until(app, "Kroasan · 2.50 EUR · Nedostupno");
    assertTrue(find(app, "Povećaj količinu: Espresso").isEnabled());
    assertFalse(find(app, "Povećaj količinu: Kroasan").isEnabled());
    // Images load in the background; the loop idles the main looper up to 500 times 20 ms, about
    // 10 seconds.
    for (int i = 0; i < 500 && ((ImageView) find(app, "Cappuccino")).getDrawable() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(((ImageView) find(app, "Cappuccino")).getDrawable() != null);
  }

  @Test
  public void cartReviewQuotesAndEditingKeepsTheEntries() throws Exception {
    MainActivity app = menu();
    click(app, "Naruči — provjeri narudžbu");
    // An empty cart is refused with the 1–20 quantity message.
    until(app, "Provjeri količine (1–20).");
    click(app, "Povećaj količinu: Espresso");
    click(app, "Povećaj količinu: Espresso");
    click(app, "Povećaj količinu: Cappuccino");
    type(app, "Napomena, npr. hladno mlijeko", "bez šećera");
    click(app, "Naruči — provjeri narudžbu");
    // 2 × 1.50 = 3.00 plus 2.20 gives 5.20; the note and table scope appear in the review.
    until(app, "Stol terasa/4\n2 × Espresso · 3.00 EUR\n1 × Cappuccino · 2.20 EUR\nNapomena: bez šećera\nUkupno 5.20 EUR · Bez online naplate");
    click(app, "Uredi narudžbu");
    until(app, "Odaberi artikle");
    until(app, "bez šećera");
    // "Naruči (3)" shows the 2 espressos and 1 cappuccino kept after editing.
    until(app, "Naruči (3)");
  }

  @Test
  public void sentOrderIsStoredAndFollowedLive() throws Exception {
    MainActivity app = menu();
    click(app, "Povećaj količinu: Espresso");
    click(app, "Naruči — provjeri narudžbu");
    until(app, "1 × Espresso · 1.50 EUR");
    click(app, "Pošalji narudžbu");
    // The order id comes before this text, so only the suffix is matched.
    until(app, " je poslana. Nije naplaćena u aplikaciji.\n");
    until(app, "Poslana");
    JSONObject stored = new SecureStore(app).loadOrders();
    assertFalse(stored.has("pending"));
    String order = stored.getJSONArray("orders").getJSONObject(0).getJSONObject("order").getString("id");
    // A staff change is followed live, and the saved entry is replaced by id, so one entry now
    // says preparing.
    staff(order, "preparing", "acceptedByName", "Ana");
    until(app, "U pripremi\nPreuzeo/la: Ana");
    JSONArray orders = new SecureStore(app).loadOrders().getJSONArray("orders");
    assertEquals(1, orders.length());
    assertEquals("preparing", orders.getJSONObject(0).getJSONObject("order").getString("fulfillment"));
  }

  @Test
  public void myOrdersOpensAStoredOrderAsAReceipt() throws Exception {
    JSONObject placed = quote();
    JSONObject quote = placed.getJSONObject("quote");
    JSONObject order = post("api/orders/submission/" + quote.getString("id"), quote.getString("submissionToken"), new JSONObject()).getJSONObject("order");
    MainActivity app = launch(null);
    // The order is written straight into storage, then marked ready with a delivery name before
    // the app shows it.
    new SecureStore(app).rememberOrder(order, placed.getString("venue"), order.getString("recoveryToken"));
    staff(order.getString("id"), "ready", "deliveryByName", "Marko");
    click(app, "Moje narudžbe");
    ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // Each entry is labelled with the table scope and the first 8 characters of the order id.
    assertEquals("Stol terasa/4 · " + order.getString("id").substring(0, 8), list.getItems()[0].toString());
    list.clickOnItem(0);
    until(app, "1 × Espresso\nUkupno 1.50 EUR · Nije naplaćeno u aplikaciji.");
    until(app, "U dostavi\nDostavlja: Marko");
  }

  @Test
  public void interruptedSubmissionIsResolvedWhenOrdersOpen() throws Exception {
    JSONObject placed = quote();
    JSONObject quote = placed.getJSONObject("quote");
    MainActivity app = visit();
    SecureStore store = new SecureStore(app);
    // A pending entry holding a real quote id and its submission token stands for a send whose
    // answer was lost; opening orders completes it.
    store.pendingOrder(new JSONObject().put("id", quote.getString("id")).put("venue", placed.getString("venue"))
        .put("token", quote.getString("submissionToken")));
    click(app, "Moje narudžbe");
    until(app, "Narudžba je potvrđena.");
    assertFalse(store.loadOrders().has("pending"));
    assertEquals(1, store.loadOrders().getJSONArray("orders").length());
    click(app, "OK");
    // A random id with token "t" cannot be confirmed, so opening the menu reports the order as not
    // sent and drops the pending entry.
    store.pendingOrder(new JSONObject().put("id", UUID.randomUUID().toString()).put("venue", placed.getString("venue")).put("token", "t"));
    click(app, "Ponuda");
    until(app, "Narudžba nije poslana. Skeniraj stol i naruči ponovno.");
    assertFalse(store.loadOrders().has("pending"));
  }
}
