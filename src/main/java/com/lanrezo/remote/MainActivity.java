/*
 * Builds, in code, one scrolling guest screen of texts, fields and buttons: sign-in with a token
 * balance, a test top-up, token purchase, the menu, saved orders and a chat message that costs one
 * token. route reads the link that started or re-entered the activity. A pairing link only shows
 * where it points; a table link posts to the visits endpoint and, on success, stores venue, grant
 * and table scope and starts the idle clock. The menu and chat actions first call visitActive,
 * which refreshes that clock or wipes the visit. Wallet calls and the visit request run through
 * work, which does the job on the io pool and returns the result or the error message on the UI
 * thread.
 */
package com.lanrezo.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The start: routes the scanned QR link and joins the wallet, the token store, the guest menu and
 * the visit's idle clock. Network work runs on io; results and errors reach the views on the UI
 * thread.
 */
public final class MainActivity extends Activity {
  /**
   * Lets work take a lambda that returns a value and may throw checked exceptions, as the wallet
   * and JSON calls do.
   */
  private interface Job<T> { T run() throws Exception; }

  /**
   * One client is shared by the visit request and every menu dialog, so they share its connection
   * pool.
   */
  private final OkHttpClient http = new OkHttpClient();
  /**
   * A cached pool adds a thread per concurrent job and reuses idle ones; the token store and the
   * menu dialogs get it too.
   */
  private final ExecutorService io = Executors.newCachedThreadPool();
  private final GuestSessionClock clock = new GuestSessionClock();
  /**
   * A single Runnable is handed to each menu dialog, so activity there refreshes the idle clock
   * and can also end an expired visit.
   */
  private final Runnable touch = this::visitActive;
  private GuestAccountWallet wallet;
  private GuestTokenStore store;
  private GuestMenuDialog menu;
  private LinearLayout content;
  private TextView status;
  private TextView balance;
  /**
   * venue, grant and scope are set together when a visit opens and cleared together by
   * visitActive; a null venue means there is no visit.
   */
  private String venue;
  private String grant;
  private String scope;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The wallet comes first because the token store takes it; the store reports new balances
    // through showBalance.
    wallet = new GuestAccountWallet(new SecureStore(this));
    store = new GuestTokenStore(this, wallet, io, this::showBalance);
    // content must exist before the text, field and button helpers run, because each of them
    // appends its view here, so views appear in the order they are created below.
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(40, 30, 40, 30);
    content.setBackgroundColor(Color.rgb(8, 15, 22));
    ScrollView root = new ScrollView(this);
    root.setFillViewport(true);
    root.addView(content);
    setContentView(root);
    status = text("Skeniraj QR stola.");
    balance = text("Nisi prijavljen/a.");
    // The id lets tests and other code find the balance view.
    balance.setId(R.id.guest_token_balance);
    EditText email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password = field("Lozinka", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    button("Prijavi se", () -> {
      String address = email.getText().toString().trim();
      String secret = password.getText().toString();
      // Sign-in and the balance fetch run off the UI thread; the password field is cleared only on
      // success, and on failure the message goes to status.
      work(() -> { wallet.signIn(address, secret); return wallet.balance(); }, value -> {
        password.setText("");
        showBalance(value);
      });
    });
    // Returns 0 only because work needs a value; the done step ignores it.
    button("Odjavi se", () -> work(() -> { wallet.signOut(); return 0; }, ignored -> balance.setText("Nisi prijavljen/a.")));
    button("TEST nadopuna +20 tokena", () -> work(wallet::addTestTokens, this::showBalance)).setId(R.id.add_test_tokens);
    button("Kupi tokene", store::open);
    button("Ponuda", () -> {
      // visitActive refreshes the idle clock or clears the visit, so a dialog never opens with a
      // lapsed grant; each press replaces the previous dialog reference.
      if (!visitActive()) return;
      menu = new GuestMenuDialog(this, io, http, venue, grant, touch);
      menu.open();
    });
    // Saved orders open without a visit check, so they work with no table scanned.
    button("Moje narudžbe", () -> GuestMenuDialog.showSaved(this, io, http));
    EditText chat = field("Poruka osoblju", InputType.TYPE_CLASS_TEXT);
    button("Pošalji poruku · 1 token", () -> {
      if (!visitActive()) return;
      String body = chat.getText().toString().trim();
      // The visit is copied on the UI thread at the press, so the background job uses that visit
      // even if visitActive clears the fields meanwhile.
      String chatVenue = venue;
      String chatScope = scope;
      String chatGrant = grant;
      // A pending request is settled first; reconcile resends it only from its own visit.
      work(() -> wallet.pending() ? wallet.reconcile(chatVenue, chatScope, body, chatGrant)
          : wallet.spend(chatVenue, chatScope, body, chatGrant, "guest-chat", new JSONObject().put("text", body), 1), value -> {
        // The message is cleared only after a successful spend or reconcile.
        chat.setText("");
        showBalance(value);
        status.setText("Poruka je poslana.");
      });
    }).setId(R.id.guest_chat_send);
    // At start, a stored account's balance is fetched in the background; if email() throws,
    // startup goes on and the signed-out text stays.
    try {
      if (wallet.email() != null) work(wallet::balance, this::showBalance);
    } catch (Exception ignored) {}
    // Routing comes last because route writes to status, which must already exist.
    route(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the newest link rather than the first one.
    setIntent(intent);
    route(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each return to the foreground is passed on to the token store.
    store.resume();
  }

  @Override
  protected void onDestroy() {
    store.close();
    super.onDestroy();
  }

  private void route(Intent intent) {
    // A start with no data, such as ACTION_MAIN, leaves the screen as it is.
    Uri data = intent == null ? null : intent.getData();
    if (data == null) return;
    String link = data.toString();
    // WireProtocol takes seconds since the epoch and uses them to check a pairing link's expiry.
    long now = System.currentTimeMillis() / 1000;
    try {
      // Only parse errors thrown here reach the catch below; failures inside the work job are
      // shown by work itself.
      if (WireProtocol.destination(link, now) == WireProtocol.Destination.REMOTE) {
        WireProtocol.Invitation invitation = WireProtocol.invitation(link, now);
        // With a LAN host the status shows an https URL built from host and port; otherwise it
        // shows the relay.
        status.setText("Uparivanje s Lanrezo Coreom: " + (invitation.baseUrl() != null ? invitation.baseUrl() : invitation.relay()));
        return;
      }
      WireProtocol.GuestLocator locator = WireProtocol.guestLocator(link);
      status.setText("Otvaram posjet…");
      work(() -> {
        JSONObject request = new JSONObject().put("token", locator.token()).put("zone", locator.zone()).put("table", locator.table());
        try (Response response = http.newCall(new Request.Builder().url(GuestMenuDialog.USERS + "/api/visits")
            .post(RequestBody.create(request.toString(), MediaType.get("application/json"))).build()).execute()) {
          // The body is parsed before the status check, so an error answer's "error" code, such as
          // VENUE_NOT_FOUND, becomes the shown message; a body that is not JSON throws and shows
          // the parser's message.
          JSONObject body = new JSONObject(response.body().string());
          if (!response.isSuccessful()) throw new IllegalStateException(body.optString("error", "VISIT_UNAVAILABLE"));
          return body;
        }
      }, body -> {
        // optString gives "" for a missing field, so after any successful answer venue is non-null
        // and the visit counts as open.
        venue = body.optString("venue");
        grant = body.optString("grant");
        scope = locator.zone() + "/" + locator.table();
        // elapsedRealtime is monotonic, so changing the wall clock neither ends nor extends a
        // visit.
        clock.begin(SystemClock.elapsedRealtime());
        status.setText("Stol " + scope + " · posjet je otvoren.");
      });
    } catch (IllegalArgumentException error) {
      status.setText(error.getMessage());
    }
  }

  /**
   * Counts as guest activity. After 10 idle minutes, or with no visit, the menu closes, the visit
   * is cleared and the guest is asked to scan the table again.
   */
  private boolean visitActive() {
    // With no venue the clock is not consulted; touch returns false once the idle window has
    // passed, and a late touch does not revive the session.
    if (venue != null && clock.touch(SystemClock.elapsedRealtime())) return true;
    // Closing the open menu stops further ordering on a visit that has ended.
    if (menu != null) menu.close();
    menu = null;
    venue = null;
    grant = null;
    scope = null;
    status.setText("Posjet nije aktivan. Skeniraj QR stola ponovno.");
    return false;
  }

  private void showBalance(int value) {
    // A failing email() is treated as signed out, giving "20 tokena" instead of "<email> · 20
    // tokena".
    String account = null;
    try { account = wallet.email(); } catch (Exception ignored) {}
    balance.setText((account == null ? "" : account + " · ") + value + " tokena");
  }

  /**
   * done runs only when the job succeeds; any exception's message replaces status, and both steps
   * are posted to the UI thread because views may be touched only there.
   */
  private <T> void work(Job<T> job, Consumer<T> done) {
    io.execute(() -> {
      try {
        T value = job.run();
        runOnUiThread(() -> done.accept(value));
      } catch (Exception error) {
        runOnUiThread(() -> status.setText(error.getMessage()));
      }
    });
  }

  private TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(Color.rgb(238, 245, 248));
    view.setTextSize(16);
    view.setPadding(0, 16, 0, 16);
    content.addView(view);
    return view;
  }

  private EditText field(String hint, int inputType) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setInputType(inputType);
    view.setSingleLine(true);
    view.setTextColor(Color.rgb(238, 245, 248));
    view.setHintTextColor(Color.rgb(120, 150, 160));
    content.addView(view);
    return view;
  }

  /**
   * Returns the button so the caller can give it an id.
   */
  private Button button(String value, Runnable action) {
    Button view = new Button(this);
    view.setText(value);
    view.setAllCaps(false);
    view.setTextColor(Color.rgb(2, 7, 11));
    view.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(17, 200, 244)));
    view.setOnClickListener(v -> action.run());
    content.addView(view);
    return view;
  }
}
