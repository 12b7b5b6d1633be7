/*
 * Runs an Android dialog in which a guest loads a venue menu, picks quantities and notes, gets a
 * server quote, submits it and then follows the order's status. Static entry points reopen stored
 * orders or settle an interrupted submission. Data moves from the menu fetch into render, which
 * fills two maps of inputs keyed by item id. reviewCart turns those inputs into a quote, confirm
 * shows the quote and submits it, and a successful submission stores the order and starts
 * connectEvents, whose socket messages trigger refreshOrder. Network work runs on the io executor
 * and results are applied on the UI thread, where the busy, closed and polling flags stop
 * overlapping requests and updates after dismissal. A pending record is written before submitting
 * and cleared once the outcome is known; while it exists, open and showSaved go to recoverPending
 * instead.
 */
package com.lanrezo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestMenuDialog {
  static final String USERS = System.getProperty("lanrezo.users", "https://users.menu-host.example");

  /**
   * Callback that call() runs on the UI thread with the parsed success body; anything it throws is
   * reported as an invalid-response status.
   */
  private interface Result { void accept(JSONObject body) throws Exception; }

  private final Activity activity;
  private final Executor io;
  private final OkHttpClient http;
  private final String venue;
  private final String grant;
  /**
   * Run on each button click, each quantity edit and each call() so the caller can register guest
   * activity; dialogs reopened from stored orders pass a no-op.
   */
  private final Runnable activityTouch;
  /**
   * Inputs keyed by menu item id and rebuilt on every render. Insertion order follows the menu, so
   * the cart lines in reviewCart follow display order.
   */
  private final Map<String, EditText> quantities = new LinkedHashMap<>();
  private final Map<String, EditText> notes = new LinkedHashMap<>();
  private final Handler pollHandler = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable, so removeCallbacks can drop an already scheduled reconnect before another
   * is posted, leaving at most one queued.
   */
  private final Runnable reconnectTask = this::connectEvents;
  private AlertDialog dialog;
  private LinearLayout content;
  private ScrollView menuScroll;
  private TextView status;
  private TextView orderState;
  private String requestId;
  private JSONObject menu;
  private JSONObject quote;
  private String orderId;
  /**
   * While a status fetch is in flight, further refresh requests only set refreshPending, and
   * exactly one more fetch runs when the current one finishes.
   */
  private boolean polling;
  private boolean refreshPending;
  /**
   * True while a call() request is in flight; call() drops new requests and the order button is
   * disabled until it clears.
   */
  private boolean busy;
  /**
   * Set from the submit press until success or a price, quote or availability error. It keeps the
   * dialog locked, blocks editing and selects the retry wording in call().
   */
  private boolean submitted;
  private boolean reviewing;
  /**
   * Set on dismissal or close() and never reset; every async result and every reconnect checks it
   * on the UI thread first.
   */
  private boolean closed;
  private WebSocket events;
  /**
   * Set for dialogs rebuilt from a stored order: the order button logic is skipped and
   * refreshOrder uses the receipt endpoint.
   */
  private boolean receiptOnly;
  /**
   * When non-empty, each successful status refresh rewrites the stored order together with this
   * token.
   */
  private String receiptToken;

  GuestMenuDialog(Activity activity, Executor io, OkHttpClient http, String venue, String grant, Runnable activityTouch) {
    this.activity = activity;
    this.io = io;
    this.http = http;
    this.venue = venue;
    this.grant = grant;
    this.activityTouch = activityTouch;
  }

  /**
   * A stored pending submission takes priority: the dialog hands off to showSaved, which resolves
   * it, instead of starting a new menu. If the store cannot be read, only a toast appears, so no
   * new order can begin.
   */
  void open() {
    try {
      JSONObject previous = new SecureStore(activity).loadOrders();
      if (previous != null && previous.has("pending")) { showSaved(activity, io, http); return; }
    } catch (Exception ignored) {
      Toast.makeText(activity, "Provjeri spremljene narudžbe prije novog slanja.", Toast.LENGTH_LONG).show();
      return;
    }
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(16), dp(20), dp(16));
    content.setBackgroundColor(Color.rgb(8, 15, 22));
    menuScroll = new ScrollView(activity);
    menuScroll.addView(content);
    // The positive button gets a null listener here and its own click listener after show(), so a
    // tap runs reviewCart without the dialog dismissing itself; getButton only returns the button
    // once the dialog is shown.
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Ponuda")
        .setView(menuScroll)
        .setPositiveButton("Naruči", null)
        .setNegativeButton("Zatvori", null)
        .create();
    // Dismissal sets closed so in-flight callbacks drop their results, cancels any queued
    // reconnect and closes the socket.
    dialog.setOnDismissListener(d -> {
      closed = true;
      pollHandler.removeCallbacks(reconnectTask);
      if (events != null) events.cancel();
    });
    dialog.show();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(8, 15, 22)));
    // Created before the menu fetch so a failed call() has a view to write to; render later
    // replaces it.
    status = text("Učitavam menu…");
    // Clearing this flag lets the EditTexts in the custom view raise the soft keyboard, and
    // adjust-resize keeps the focused field visible above it.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    Button review = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    review.setAllCaps(false);
    review.setTextColor(Color.rgb(17, 200, 244));
    review.setContentDescription("Naruči — provjeri narudžbu");
    review.setOnClickListener(v -> reviewCart());
    updateReviewButton();
    // GET request, because the body is null, authorized with the visit grant.
    call("api/menu/venues/" + venue, null, body -> render(body.getJSONObject("menu")));
  }

  /**
   * Read-only receipt view. saved needs "order" with "id" and a "quote" holding tableId, lines and
   * totalMinor; a missing key throws to the caller, which shows a toast. The passed grant is the
   * stored token and also becomes receiptToken, so each refresh rewrites the stored copy.
   */
  void openSaved(JSONObject saved) throws Exception {
    receiptOnly = true;
    receiptToken = grant;
    JSONObject receipt = saved.getJSONObject("order");
    orderId = receipt.getString("id");
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(16), dp(20), dp(16));
    content.setBackgroundColor(Color.rgb(8, 15, 22));
    ScrollView scrollView = new ScrollView(activity);
    scrollView.addView(content);
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Moja narudžba")
        .setView(scrollView)
        .setNegativeButton("Zatvori", null)
        .create();
    dialog.setOnDismissListener(d -> {
      closed = true;
      pollHandler.removeCallbacks(reconnectTask);
      if (events != null) events.cancel();
    });
    dialog.show();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(8, 15, 22)));
    JSONObject savedQuote = receipt.getJSONObject("quote");
    text("Stol " + savedQuote.getString("tableId") + " · " + orderId.substring(0, 8));
    // orderState is the view that refreshOrder later updates with the current fulfilment and staff
    // names.
    orderState = text(orderStaffLabel(receipt));
    JSONArray savedLines = savedQuote.getJSONArray("lines");
    for (int i = 0; i < savedLines.length(); i++) {
      JSONObject line = savedLines.getJSONObject(i);
      text(line.getInt("quantity") + " × " + line.getString("name"));
      if (line.has("note")) text("Napomena: " + line.getString("note"));
    }
    text("Ukupno " + money(savedQuote.getInt("totalMinor")) + " · Nije naplaćeno u aplikaciji.");
    text("Pristup statusu vrijedi 30 dana. Za novu narudžbu skeniraj QR stola.");
    status = text("Spremljeno stanje — povezujem se…");
    // Fetches the current state at once; the event socket then triggers later refreshes.
    refreshOrder();
    connectEvents();
  }

  /**
   * Lists stored orders, each entry holding "order", "venue" and "token". A pending submission is
   * checked first and takes precedence over the list.
   */
  static void showSaved(Activity activity, Executor io, OkHttpClient http) {
    try {
      JSONObject store = new SecureStore(activity).loadOrders();
      if (store != null && store.has("pending")) {
        recoverPending(activity, io, http, store.getJSONObject("pending"));
        return;
      }
      // A missing store or a missing or empty "orders" array both lead to the no-orders message.
      JSONArray orders = store == null ? new JSONArray() : store.optJSONArray("orders");
      if (orders == null || orders.length() == 0) {
        new AlertDialog.Builder(activity)
            .setMessage("Još nema spremljenih narudžbi.")
            .setPositiveButton("OK", null)
            .show();
        return;
      }
      String[] labels = new String[orders.length()];
      for (int i = 0; i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i).getJSONObject("order");
        // The label is the table id plus the first eight characters of the order id, the same
        // format openSaved uses.
        labels[i] = "Stol " + order.getJSONObject("quote").getString("tableId")
            + " · " + order.getString("id").substring(0, 8);
      }
      new AlertDialog.Builder(activity)
        .setTitle("Moje narudžbe")
        .setItems(labels, (d, which) -> {
          try {
            JSONObject selected = orders.getJSONObject(which);
            // Each selection builds a fresh dialog instance with the stored venue and token, so
            // its state never mixes with another order's.
            new GuestMenuDialog(activity, io, http, selected.getString("venue"),
                selected.getString("token"), () -> {}).openSaved(selected);
          } catch (Exception e) {
            Toast.makeText(activity, "Narudžba nije otvorena.", Toast.LENGTH_LONG).show();
          }
        })
        .setNegativeButton("Zatvori", null)
        .show();
    } catch (Exception ignored) {
      Toast.makeText(activity, "Spremljene narudžbe nije moguće otvoriti.", Toast.LENGTH_LONG).show();
    }
  }

  // Re-sends an interrupted submission to learn whether the server accepted it.
  private static void recoverPending(Activity activity, Executor io, OkHttpClient http, JSONObject pending) {
    AlertDialog checking = new AlertDialog.Builder(activity)
        .setMessage("Provjeravam prethodno slanje narudžbe…")
        .setNegativeButton("Zatvori", null)
        .show();
    // Outcomes: success stores the order with its recovery token and clears pending; a 409 with
    // SUBMISSION_EXPIRED only clears pending. Any other status, network failure or unreadable body
    // keeps pending, so the next open retries the same attempt.
    io.execute(() -> {
      String message;
      try (Response response = http.newCall(new Request.Builder()
          .url(USERS + "/api/orders/submission/" + pending.getString("id"))
          .header("Authorization", "Bearer " + pending.getString("token"))
          .post(RequestBody.create("{}", MediaType.get("application/json")))
          .build()).execute()) {
        JSONObject body = new JSONObject(response.body().string());
        SecureStore store = new SecureStore(activity);
        if (response.isSuccessful()) {
          JSONObject order = body.getJSONObject("order");
          store.rememberOrder(order, pending.getString("venue"), order.getString("recoveryToken"));
          store.pendingOrder(null);
          message = "Narudžba je potvrđena.";
        } else if (response.code() == 409 && "SUBMISSION_EXPIRED".equals(body.optString("error"))) {
          store.pendingOrder(null);
          message = "Narudžba nije poslana. Skeniraj stol i naruči ponovno.";
        } else throw new IllegalStateException();
      } catch (Exception ignored) {
        message = "Slanje još nije potvrđeno. U Moje narudžbe provjeri isti pokušaj kada veza bude dostupna.";
      }
      String finalMessage = message;
      // The result is shown on the UI thread, replacing the progress dialog.
      activity.runOnUiThread(() -> {
        checking.dismiss();
        new AlertDialog.Builder(activity).setMessage(finalMessage).setPositiveButton("OK", null).show();
      });
    });
  }

  /**
   * Same teardown as the dismiss listener, plus dismissing the dialog; dialog is null if neither
   * open method built one.
   */
  void close() {
    closed = true;
    pollHandler.removeCallbacks(reconnectTask);
    if (events != null) events.cancel();
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Converts dp to pixels by density and truncates, e.g. 20 dp at density 2.625 gives 52.5, stored
   * as 52.
   */
  private int dp(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Appends to content, so content must already exist, and the order of these calls is the
   * on-screen order.
   */
  private TextView text(String value) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(Color.rgb(238, 245, 248));
    view.setTextSize(16);
    view.setPadding(0, dp(8), 0, dp(8));
    content.addView(view);
    return view;
  }

  private void heading(String value) {
    TextView view = text(value);
    view.setTextSize(20);
    view.setTypeface(null, android.graphics.Typeface.BOLD);
    view.setTextColor(Color.rgb(17, 200, 244));
  }

  private Button button(String value, Runnable action) {
    Button view = new Button(activity);
    view.setText(value);
    view.setAllCaps(false);
    view.setMinHeight(dp(48));
    view.setTextColor(Color.rgb(2, 7, 11));
    view.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(17, 200, 244)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    params.topMargin = dp(8);
    content.addView(view, params);
    // Activity is reported before the action runs, even when the action then returns early.
    view.setOnClickListener(v -> { activityTouch.run(); action.run(); });
    return view;
  }

  /**
   * Minor units divided by 100 with two decimals in the device locale, e.g. 1250 gives "12.50
   * EUR", or "12,50 EUR" where the locale uses a decimal comma.
   */
  private String money(int minor) {
    return String.format(Locale.getDefault(), "%.2f EUR", minor / 100.0);
  }

  /**
   * Rebuilds the whole menu view. Text from the old inputs is captured by item id first so an edit
   * after review restores it; ids missing from the new menu are dropped. Resetting reviewing shows
   * the order button again.
   */
  private void render(JSONObject value) throws Exception {
    menu = value;
    reviewing = false;
    // Keep what the guest already entered across re-renders.
    Map<String, String> previousQuantities = new HashMap<>();
    Map<String, String> previousNotes = new HashMap<>();
    quantities.forEach((id, input) -> previousQuantities.put(id, input.getText().toString()));
    notes.forEach((id, input) -> previousNotes.put(id, input.getText().toString()));
    content.removeAllViews();
    quantities.clear();
    notes.clear();
    heading("Odaberi artikle");
    text("Plaćanje i račun u lokalu.");
    JSONArray items = value.getJSONArray("items");
    if (items.length() == 0) text("Katalog se priprema. Artikli će uskoro biti dostupni.");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String id = item.getString("id");
      if (item.has("imageAssetId")) {
        ImageView image = new ImageView(activity);
        image.setContentDescription(item.getString("name"));
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(120));
        content.addView(image);
        String imageUrl = USERS + "/api/menu/images/" + venue + "/" + item.getString("imageAssetId");
        io.execute(() -> {
          // Images larger than 2 MiB are skipped.
          try (Response response = http.newCall(new Request.Builder().url(imageUrl).build()).execute()) {
            // contentLength is -1 when the size is not declared, so that passes here and the byte
            // count below enforces the limit instead.
            if (!response.isSuccessful() || response.body().contentLength() > 2_097_152) return;
            byte[] bytes = response.body().bytes();
            if (bytes.length > 2_097_152) return;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for undecodable data; the closed check avoids touching
            // views after dismissal.
            activity.runOnUiThread(() -> { if (!closed && bitmap != null) image.setImageBitmap(bitmap); });
          } catch (Exception ignored) {}
        });
      }
      heading(item.getString("name") + " · " + money(item.getInt("priceMinor")) + (item.getBoolean("available") ? "" : " · Nedostupno"));
      EditText quantity = new EditText(activity);
      quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
      quantity.setHint("Količina");
      quantity.setTextSize(18);
      quantity.setGravity(Gravity.CENTER);
      // New items start at "0", which also keeps their note field hidden below.
      quantity.setText(previousQuantities.getOrDefault(id, "0"));
      quantity.setEnabled(item.getBoolean("available"));
      LinearLayout quantityRow = new LinearLayout(activity);
      quantityRow.setGravity(Gravity.CENTER_VERTICAL);
      Button minus = new Button(activity);
      minus.setText("−");
      minus.setContentDescription("Smanji količinu: " + item.getString("name"));
      quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(56), dp(48)));
      quantityRow.addView(quantity, new LinearLayout.LayoutParams(0, dp(48), 1));
      Button plus = new Button(activity);
      plus.setText("+");
      plus.setContentDescription("Povećaj količinu: " + item.getString("name"));
      quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(56), dp(48)));
      content.addView(quantityRow);
      quantities.put(id, quantity);
      minus.setEnabled(item.getBoolean("available"));
      plus.setEnabled(item.getBoolean("available"));
      minus.setOnClickListener(view -> {
        // Minus clamps at 0 and plus at 20; empty or non-numeric text resets to "0" or "1". Typed
        // values above 20 are still possible and are rejected in reviewCart.
        try { quantity.setText(String.valueOf(Math.max(0, Integer.parseInt(quantity.getText().toString()) - 1))); }
        catch (Exception ex) { quantity.setText("0"); }
      });
      plus.setOnClickListener(view -> {
        try { quantity.setText(String.valueOf(Math.min(20, Integer.parseInt(quantity.getText().toString()) + 1))); }
        catch (Exception ex) { quantity.setText("1"); }
      });
      EditText note = new EditText(activity);
      note.setHint("Napomena, npr. hladno mlijeko");
      note.setSingleLine(true);
      note.setText(previousNotes.getOrDefault(id, ""));
      note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
      note.setEnabled(item.getBoolean("available"));
      content.addView(note);
      notes.put(id, note);
      // The note is hidden while the quantity is 0 or empty, and the watcher keeps this in step on
      // every edit.
      note.setVisibility(quantity.getText().toString().equals("0") ? View.GONE : View.VISIBLE);
      quantity.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        public void onTextChanged(CharSequence text, int start, int before, int count) {
          note.setVisibility(text.toString().isEmpty() || text.toString().equals("0") ? View.GONE : View.VISIBLE);
        }
        // Each edit recomputes the total shown on the order button.
        public void afterTextChanged(Editable editable) { activityTouch.run(); updateReviewButton(); }
      });
      View divider = new View(activity);
      divider.setBackgroundColor(Color.rgb(41, 68, 81));
      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
      dividerParams.topMargin = dp(16);
      dividerParams.bottomMargin = dp(8);
      content.addView(divider, dividerParams); }
    status = text("");
    updateReviewButton();
  }

  /**
   * Sums the parsed quantities, counting negatives as 0 and skipping unparsable text such as an
   * int overflow; e.g. "2", "" and "3" give "Naruči (5)". The button is enabled only when not
   * busy, the total is positive and a menu is loaded. It is hidden during review or once an order
   * exists.
   */
  private void updateReviewButton() {
    if (dialog == null || receiptOnly) return;
    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (positive != null) {
      int total = 0;
      for (EditText input : quantities.values()) {
        try { total += Math.max(0, Integer.parseInt(input.getText().toString())); }
        catch (NumberFormatException ignored) {}
      }
      positive.setText("Naruči (" + total + ")");
      positive.setEnabled(!busy && total > 0 && menu != null);
      positive.setVisibility(reviewing || orderId != null ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Unknown states are shown unchanged, and an empty state yields an empty label.
   */
  private static String orderLabel(String state) {
    switch (state) {
      case "new": return "Poslana";
      case "acknowledged":
      case "preparing": return "U pripremi";
      case "ready": return "U dostavi";
      case "delivered": return "Dostavljeno";
      case "cancelled": return "Otkazana";
      default: return state;
    }
  }

  /**
   * optString turns a JSON null into the text "null", so that value is treated like a missing
   * name.
   */
  private static String orderStaffLabel(JSONObject order) {
    String state = orderLabel(order.optString("fulfillment"));
    String acceptedBy = order.optString("acceptedByName", "");
    String deliveredBy = order.optString("deliveryByName", "");
    if (!acceptedBy.isEmpty() && !"null".equals(acceptedBy)) state += "\nPreuzeo/la: " + acceptedBy;
    if (!deliveredBy.isEmpty() && !"null".equals(deliveredBy)) {
      // The delivery prefix switches from the in-progress wording to the completed wording once
      // fulfilment is "delivered".
      String prefix = "delivered".equals(order.optString("fulfillment")) ? "Dostavio/la: " : "Dostavlja: ";
      state += "\n" + prefix + deliveredBy;
    }
    return state;
  }

  // Fetches a one-time ticket, then listens for order changes over a WebSocket.
  private void connectEvents() {
    // Does nothing after close or before an order id exists.
    if (closed || orderId == null) return;
    io.execute(() -> {
      try (Response response = http.newCall(new Request.Builder()
          .url(USERS + "/api/orders/events-ticket/" + venue)
          .header("Authorization", "Bearer " + grant)
          .post(RequestBody.create("{}", MediaType.get("application/json")))
          .build()).execute()) {
        if (!response.isSuccessful()) throw new IllegalStateException();
        String ticket = new JSONObject(response.body().string()).getString("ticket");
        // The socket is opened on the UI thread after another closed check, so a dismissal during
        // the ticket fetch opens no socket.
        activity.runOnUiThread(() -> {
          if (closed) return;
          events = http.newWebSocket(new Request.Builder()
              .url(USERS.replace("https://", "wss://") + "/api/orders/events/" + venue)
              .build(), new WebSocketListener() {
          @Override public void onOpen(WebSocket webSocket, Response opened) {
            // The ticket is sent as the first message after opening; if building or sending it
            // fails, the socket is cancelled.
            try { webSocket.send(new JSONObject().put("ticket", ticket).toString()); }
            catch (Exception ignored) { webSocket.cancel(); }
          }
          @Override public void onMessage(WebSocket webSocket, String text) {
            try {
              String type = new JSONObject(text).optString("type");
              // Message payloads are not read: both types trigger a full REST refresh, which
              // refreshOrder coalesces.
              if (type.equals("orders.sync") || type.equals("orders.changed"))
                activity.runOnUiThread(GuestMenuDialog.this::refreshOrder);
            } catch (Exception ignored) {}
          }
          // cancel() from dismissal or a failed refresh also ends up here; reconnectEvents checks
          // closed, so only live dialogs retry.
          @Override public void onFailure(WebSocket webSocket, Throwable throwable, Response error) {
            reconnectEvents();
          }
          @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            reconnectEvents();
          }
          // Echoing the close completes the handshake, which then reaches onClosed and a
          // reconnect.
          @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, reason); }
          }); });
      } catch (Exception ignored) { reconnectEvents(); }
    });
  }

  /**
   * Each failure reschedules one attempt three seconds later, and each attempt fetches a new
   * ticket.
   */
  private void reconnectEvents() {
    activity.runOnUiThread(() -> {
      if (closed) return;
      status.setText("Veza sa statusom je prekinuta. Ponovno se spajam…");
      pollHandler.removeCallbacks(reconnectTask);
      pollHandler.postDelayed(reconnectTask, 3000);
    });
  }

  /**
   * Builds the cart from the inputs, treating empty text as 0. Any quantity outside 0 to 20,
   * unparsable text or an empty cart gives the same status message. Only lines above 0 are sent,
   * each with its trimmed note, e.g. a: "2", b: "0" sends one line for a with quantity 2.
   */
  private void reviewCart() {
    if (busy || menu == null) return;
    try {
      JSONArray cart = new JSONArray();
      for (String id : quantities.keySet()) {
        String rawQuantity = quantities.get(id).getText().toString();
        int quantity = rawQuantity.isEmpty() ? 0 : Integer.parseInt(rawQuantity);
        if (quantity < 0 || quantity > 20) throw new Exception();
        if (quantity > 0) cart.put(new JSONObject()
            .put("itemId", id)
            .put("quantity", quantity)
            .put("note", notes.get(id).getText().toString().trim()));
      }
      if (cart.length() == 0) throw new Exception();
      // On success the server quote replaces local prices, and confirm shows it.
      call("api/orders/quote", new JSONObject().put("cart", cart), body -> {
        quote = body.getJSONObject("quote");
        requestId = UUID.randomUUID().toString();
        confirm(menu);
      });
    } catch (Exception ex) { status.setText("Provjeri količine (1–20)."); }
  }

  /**
   * Shows the server's quote lines, names and totals rather than local menu data, followed by
   * submit and edit buttons.
   */
  private void confirm(JSONObject menu) throws Exception {
    reviewing = true;
    updateReviewButton();
    menuScroll.smoothScrollTo(0, 0);
    content.removeAllViews();
    text("Stol " + quote.getString("tableId"));
    JSONArray lines = quote.getJSONArray("lines");
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.getJSONObject(i);
      text(line.getInt("quantity") + " × " + line.getString("name") + " · " + money(line.getInt("lineMinor")));
      if (line.has("note")) text("Napomena: " + line.getString("note"));
    }
    text("Ukupno " + money(quote.getInt("totalMinor")) + " · Bez online naplate");
    Button submitButton = button("Pošalji narudžbu", () -> {
      if (busy) return;
      // The dialog cannot be cancelled or closed until the submission result is known.
      submitted = true;
      dialog.setCancelable(false);
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
      try {
        // Stored first so an interrupted submission can be checked later.
        new SecureStore(activity).pendingOrder(new JSONObject()
            .put("id", quote.getString("id")).put("venue", venue)
            .put("token", quote.getString("submissionToken")));
        // An empty POST to the quote's submission path; call() authorizes it with the quote's
        // submission token. A repeated press re-sends the same quote id as the same attempt.
        call("api/orders/submission/" + quote.getString("id"), new JSONObject(), body -> {
          content.removeAllViews();
          text("Narudžba #" + body.getJSONObject("order").getString("id").substring(0, 8)
              .toUpperCase(Locale.ROOT) + " je poslana. Nije naplaćena u aplikaciji.");
          submitted = false;
          dialog.setCancelable(true);
          dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
          status = text("");
          orderId = body.getJSONObject("order").getString("id");
          receiptToken = body.getJSONObject("order").optString("recoveryToken");
          // Without a recovery token this throws before anything is stored, so call() reports an
          // invalid response and the pending record stays for recovery.
          if (receiptToken.isEmpty()) throw new IllegalStateException("Missing receipt");
          new SecureStore(activity).rememberOrder(body.getJSONObject("order"), venue, receiptToken);
          // Pending is cleared only after the order is remembered, so an interruption between the
          // two still leaves a record to recover.
          new SecureStore(activity).pendingOrder(null);
          orderState = text(orderStaffLabel(body.getJSONObject("order")));
          connectEvents();
        });
      } catch (Exception ignored) {
        status.setText("Slanje nije potvrđeno.");
      }
    });
    // Returns to the menu with the entered values restored; ignored while a submission is
    // unresolved.
    button("Uredi narudžbu", () -> {
      if (busy || submitted) return;
      try { render(menu); } catch (Exception ignored) {}
    });
    status = text("");
    submitButton.setContentDescription("Pošalji narudžbu bez naplate");
  }

  /**
   * Fetches the order from the receipt endpoint in stored-order views or the order endpoint
   * otherwise, in both cases with grant. A failure keeps the last label, shows a warning and
   * cancels the socket, which leads through onFailure to a reconnect.
   */
  private void refreshOrder() {
    if (closed || orderId == null) return;
    if (polling) {
      refreshPending = true;
      return;
    }
    polling = true;
    io.execute(() -> {
      String label = null;
      String warning = null;
      try (Response response = http.newCall(new Request.Builder()
          .url(USERS + (receiptOnly ? "/api/orders/receipt/" : "/api/orders/") + orderId)
          .header("Authorization", "Bearer " + grant).build()).execute()) {
        if (!response.isSuccessful()) throw new IllegalStateException();
        JSONObject order = new JSONObject(response.body().string()).getJSONObject("order");
        label = orderStaffLabel(order);
        if (receiptToken != null && !receiptToken.isEmpty())
          new SecureStore(activity).rememberOrder(order, venue, receiptToken);
      } catch (Exception ignored) {
        warning = "Status se trenutačno ne može osvježiti. Prikazano je zadnje poznato stanje.";
      }
      String nextLabel = label;
      String nextWarning = warning;
      activity.runOnUiThread(() -> {
        polling = false;
        if (closed) return;
        if (nextLabel != null) {
          orderState.setText(nextLabel);
          status.setText("");
        } else {
          status.setText(nextWarning);
          if (events != null) events.cancel();
        }
        // A refresh requested during the fetch runs once now.
        if (refreshPending) {
          refreshPending = false;
          refreshOrder();
        }
      });
    });
  }

  /**
   * Single-flight request helper that silently drops calls while busy or closed. Submission paths
   * use the quote's submission token and all others use grant; only a non-null body makes it a
   * POST. A non-2xx response turns the server's error code, defaulting to ORDERS_UNAVAILABLE, into
   * the exception message.
   */
  private void call(String path, JSONObject body, Result result) {
    if (busy || closed) return;
    busy = true;
    updateReviewButton();
    activityTouch.run();
    io.execute(() -> {
      try {
        Request.Builder request = new Request.Builder()
            .url(USERS + "/" + path)
            .header("Authorization", "Bearer " + (path.startsWith("api/orders/submission/")
                ? quote.getString("submissionToken") : grant));
        if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = http.newCall(request.build()).execute()) {
          JSONObject json = new JSONObject(response.body().string());
          if (!response.isSuccessful()) throw new IllegalStateException(json.optString("error", "ORDERS_UNAVAILABLE"));
          activity.runOnUiThread(() -> {
            // busy is cleared before the closed check so the flag never stays set after dismissal.
            busy = false;
            updateReviewButton();
            if (closed) return;
            try { result.accept(json); }
            catch (Exception ex) { status.setText("Neispravan odgovor narudžbe."); }
          });
        }
      } catch (Exception ex) {
        activity.runOnUiThread(() -> {
          busy = false;
          updateReviewButton();
          if (closed) return;
          String error = ex.getMessage();
          // Price, quote and availability errors unlock the dialog and ask for an edit; other
          // errors choose the retry or unavailable wording according to submitted.
          if (Arrays.asList("PRICE_CHANGED", "QUOTE_EXPIRED", "ITEM_UNAVAILABLE").contains(error)) {
            submitted = false;
            dialog.setCancelable(true);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            status.setText("Cijena ili dostupnost se promijenila. Uredi narudžbu i ponovno provjeri.");
          } else status.setText(submitted
              ? "Slanje nije potvrđeno. Ponovno pritisni Pošalji za provjeru iste narudžbe."
              : "Menu/narudžba trenutačno nije dostupna. Ako je posjet istekao, skeniraj stol ponovno.");
        });
      }
    });
  }
}
