/*
 * Tests GuestAccountWallet against the servers Stubs.start() runs, each test with a freshly
 * signed-in random account. To reproduce a call whose answer never arrived, tests write intent
 * records straight into the stored token account under "<kind>:<accountId>" keys. They then check
 * that a retried top-up is credited once, that an open intent blocks new spending, and that
 * reconcile resends a lost spend only from the visit that made it.
 */
package com.lanrezo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.lanrezo.stubs.Stubs;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuestAccountWalletTest {
  private SecureStore store;
  private GuestAccountWallet wallet;
  private String account;

  @Before
  public void signIn() throws Exception {
    Stubs.start();
    store = new SecureStore(RuntimeEnvironment.getApplication());
    wallet = new GuestAccountWallet(store);
    wallet.signIn(UUID.randomUUID() + "@gost.hr", "lozinka");
    // The account id comes from the stored login and is needed to build the per-account intent
    // keys.
    account = store.loadTokenAccount().getJSONObject("login").getString("accountId");
  }

  /** Leaves an intent as a call whose answer was lost leaves it. */
  private void leave(String name, JSONObject intent) throws Exception {
    // For example, name "purchase" writes the key "purchase:<accountId>" into the saved account.
    store.saveTokenAccount(store.loadTokenAccount().put(name + ":" + account, intent));
  }

  private static String failure(ThrowingRunnable call) {
    // Returns the thrown message so tests can compare it with the exact text shown to the guest.
    return assertThrows(IllegalStateException.class, call::run).getMessage();
  }

  private interface ThrowingRunnable { void run() throws Exception; }

  @Test
  public void testTopUpRetriedAfterLostAnswerIsCreditedOnce() throws Exception {
    // The same requestId is left twice: the second top-up still returns 20, because the server
    // credits a request id once, and the key is then removed, so the next call is a new request
    // that reaches 40.
    JSONObject intent = new JSONObject().put("product", "tokens_20").put("requestId", UUID.randomUUID().toString());
    leave("purchase", intent);
    assertEquals(20, wallet.addTestTokens());
    leave("purchase", intent);
    assertEquals(20, wallet.addTestTokens());
    assertFalse(store.loadTokenAccount().has("purchase:" + account));
    assertEquals(40, wallet.addTestTokens());
  }

  @Test
  public void spendIsRefusedWhilePendingAndReleasedOutcomeClearsTheIntent() throws Exception {
    wallet.addTestTokens();
    // A spend of 2 for a chat is refused by the server, the wallet reports the tokens returned,
    // and nothing stays pending, so the balance is still 20.
    assertEquals("Zahtjev je odbijen; tokeni su vraćeni.",
        failure(() -> wallet.spend("v", "z/1", "hi", "grant", "guest-chat", new JSONObject(), 2)));
    assertFalse(wallet.pending());
    assertEquals(20, wallet.balance());
    // An intent left under "intent" makes pending() true, and spend then refuses before charging,
    // so the balance stays at 20.
    leave("intent", new JSONObject().put("context", "v|z/1|hi").put("body", new JSONObject().put("requestId", "r1")));
    assertEquals("Provjeri prethodni zahtjev prije nove potrošnje.",
        failure(() -> wallet.spend("v", "z/1", "hi", "grant", "guest-chat", new JSONObject(), 1)));
    assertEquals(20, wallet.balance());
  }

  @Test
  public void reconcileResendsTheOriginalRequestOnlyFromItsVisit() throws Exception {
    wallet.addTestTokens();
    // With nothing pending, reconcile just returns the current balance.
    assertEquals(20, wallet.reconcile("v", "z/1", "hi", "grant"));
    // context is venue, scope and message joined with "|", and it must match the caller's visit
    // for a resend.
    JSONObject lost = new JSONObject().put("context", "v|z/1|hi").put("body", new JSONObject()
        .put("requestId", UUID.randomUUID().toString()).put("venue", "v").put("action", "guest-chat")
        .put("payload", new JSONObject()).put("expectedCost", 1));
    leave("intent", lost);
    // Scope z/2 differs from the stored z/1, so reconcile refuses.
    assertEquals("Otvori izvornu QR sesiju ovog zahtjeva.", failure(() -> wallet.reconcile("v", "z/2", "hi", "grant")));
    assertEquals(19, wallet.reconcile("v", "z/1", "hi", "grant"));
    assertFalse(wallet.pending());
    // The resend used the original requestId: asked again from anywhere, it is found spent once.
    leave("intent", lost);
    assertEquals(19, wallet.reconcile("v", "z/2", "other", "grant"));
  }
}
