/*
 * Offers token packs through Google Play Billing, with the wallet service supplying the catalogue
 * and account id and crediting completed purchases. open builds the dialog and calls load, which
 * fetches the catalogue on the io executor. Then, on the UI thread, load connects billing, lists
 * offers through queryProducts and rechecks owned purchases through recover. buy launches Play's
 * flow tagged with the account id, and onPurchasesUpdated sends each purchased token to the wallet
 * and passes the new balance to onBalance. The closed flag stops UI updates after close.
 */
package com.lanrezo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestTokenStore implements PurchasesUpdatedListener {
    private final Activity activity; private final GuestAccountWallet wallet; private final ExecutorService io; private final IntConsumer onBalance;
    private final BillingClient billing; private final Map<String, Integer> products = new HashMap<>(); private final Set<String> processing = new HashSet<>();
    /**
     * open replaces status and offers, so the views made in the constructor only keep these fields
     * non-null. Each load sets enabled and account.
     */
    private TextView status; private LinearLayout offers; private boolean enabled; private boolean closed; private String account;

    GuestTokenStore(Activity activity, GuestAccountWallet wallet, ExecutorService io, IntConsumer onBalance) {
        this.activity = activity; this.wallet = wallet; this.io = io; this.onBalance = onBalance;
        status = new TextView(activity); offers = new LinearLayout(activity);
        // This store receives Play's purchase callbacks. Pending one-time purchases are accepted
        // and arrive as PENDING until Play confirms them.
        billing = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    void open() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(30, 20, 30, 20);
        status = new TextView(activity); status.setText("Učitavanje Google Play paketa…"); layout.addView(status);
        offers = new LinearLayout(activity); offers.setOrientation(LinearLayout.VERTICAL); layout.addView(offers);
        // Reloading also reruns recover, so purchases left uncredited by an earlier failure are
        // submitted again.
        Button recover = new Button(activity); recover.setText("Osvježi / provjeri nedovršene kupnje"); recover.setOnClickListener(v -> load()); layout.addView(recover);
        Button receipts = new Button(activity); receipts.setText("Kupnje tokena — posljednjih 50"); layout.addView(receipts);
        receipts.setOnClickListener(v -> io.execute(() -> {
            try {
            JSONArray values = wallet.storeReceipts().getJSONArray("receipts"); StringBuilder text = new StringBuilder();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                // Each receipt becomes one line: the token count, the provider, the local
                // date-time of purchasedAt read as epoch milliseconds, and a refunded count only
                // when it is above zero.
                text.append(item.getInt("tokens")).append(" tokena · ").append(item.getString("provider")).append(" · ").append(DateFormat.getDateTimeInstance().format(new Date(item.getLong("purchasedAt")))).append(item.optInt("refundedTokens") > 0 ? " · Vraćeno: " + item.optInt("refundedTokens") : "").append("\n");
            }
            activity.runOnUiThread(() -> { if (!closed) new AlertDialog.Builder(activity).setTitle("Evidencija tokena").setMessage(text.length() == 0 ? "Nema potvrđenih kupnji iz trgovine aplikacija." : text.toString()).setPositiveButton("U redu", null).show(); });
            } catch (Exception ignored) { message("Evidencija kupnji nije dostupna."); }
        }));
        new AlertDialog.Builder(activity).setTitle("Kupi tokene").setView(layout).setNegativeButton("Zatvori", null).show();
        load();
    }

    /**
     * Posts to the UI thread, so worker tasks can call it. It changes nothing after close.
     */
    private void message(String value) { activity.runOnUiThread(() -> { if (!closed && status != null) status.setText(value); }); }

    private void load() {
        if (closed) return;
        io.execute(() -> {
            try {
                // Both server calls run off the UI thread. If either fails, for example when
                // signed out, the status shows a sign-in hint.
                JSONObject catalogue = wallet.storeCatalogue(); String accountId = wallet.storeAccountId(); Map<String, Integer> tokens = new HashMap<>();
                JSONArray values = catalogue.getJSONArray("products");
                for (int i = 0; i < values.length(); i++) tokens.put(values.getJSONObject(i).getString("id"), values.getJSONObject(i).getInt("tokens"));
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    // Shared state changes only here on the UI thread, and products is replaced
                    // wholesale with the server's map of id to token count.
                    enabled = catalogue.optBoolean("googleAvailable"); account = accountId; products.clear(); products.putAll(tokens); offers.removeAllViews();
                    if (!enabled) { message("Google Play kupnja još nije omogućena. TEST nadopuna ostaje odvojena."); return; }
                    // When billing is already connected, the offers are queried at once. Otherwise
                    // they are queried after setup succeeds.
                    if (billing.isReady()) { queryProducts(); recover(); }
                    else billing.startConnection(new BillingClientStateListener() {
                        @Override public void onBillingServiceDisconnected() { message("Veza s Google Playom je prekinuta. Osvježi ponudu."); }
                        @Override public void onBillingSetupFinished(BillingResult result) { if (result.getResponseCode() != BillingResponseCode.OK) message("Google Play kupnja trenutačno nije dostupna."); else { queryProducts(); recover(); } }
                    });
                });
            } catch (Exception ignored) { message("Prijavi račun tokena i provjeri vezu s poslužiteljem."); }
        });
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> query = new ArrayList<>();
        // Every catalogue id is requested as a one-time in-app product, and ids Play does not know
        // produce no button.
        for (String id : products.keySet()) query.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        if (query.isEmpty()) { message("Nema konfiguriranih paketa."); return; }
        // The result is moved to the UI thread before any view is touched.
        billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(query).build(), (result, details) -> activity.runOnUiThread(() -> {
            if (closed) return; offers.removeAllViews(); if (result.getResponseCode() != BillingResponseCode.OK) { message("Ponuda Google Playa nije dostupna."); return; }
            for (ProductDetails value : details.getProductDetailsList()) {
                List<ProductDetails.OneTimePurchaseOfferDetails> offersForProduct = value.getOneTimePurchaseOfferDetailsList();
                // Products without one-time offers are skipped. Each offer gets a button showing
                // the server's token count and Play's formatted price.
                if (offersForProduct == null || offersForProduct.isEmpty()) continue; for (ProductDetails.OneTimePurchaseOfferDetails offer : offersForProduct) {
                    Button buy = new Button(activity); buy.setText(products.get(value.getProductId()) + " tokena · " + offer.getFormattedPrice()); offers.addView(buy);
                    buy.setOnClickListener(ignored -> buy(value, offer));
                }
            }
            message(offers.getChildCount() == 0 ? "Paketi još nisu dostupni za ovu aplikaciju ili Play račun." : "Cijenu i potvrdu kupnje prikazuje Google Play.");
        }));
    }

    private void buy(ProductDetails value, ProductDetails.OneTimePurchaseOfferDetails offer) {
        // The account is captured on the UI thread and checked against the server's current id
        // before launching. If the account changed since load, the user is asked to refresh
        // instead of buying.
        if (!enabled || closed) return; String snapshot = account;
        io.execute(() -> { try {
            if (!snapshot.equals(wallet.storeAccountId())) { message("Račun je promijenjen. Osvježi ponudu."); return; }
            activity.runOnUiThread(() -> {
                if (closed) return; ProductDetailsParams.Builder product = ProductDetailsParams.newBuilder().setProductDetails(value);
                // The offer token is set only when Play supplied a non-empty one.
                if (offer.getOfferToken() != null && !offer.getOfferToken().isEmpty()) product.setOfferToken(offer.getOfferToken());
                // The account id travels with the purchase, and onPurchasesUpdated later requires
                // it to match the server's current account.
                if (billing.launchBillingFlow(activity, BillingFlowParams.newBuilder().setObfuscatedAccountId(snapshot).setProductDetailsParamsList(List.of(product.build())).build()).getResponseCode() != BillingResponseCode.OK)
                    message("Kupnja nije pokrenuta. Pokušaj ponovno.");
            });
        } catch (Exception ignored) { message("Prijavi račun tokena prije kupnje."); } });
    }

    void resume() { load(); }

    void recover() {
        // Owned purchases go through the same callback as new ones. This does nothing until load
        // has enabled billing and it is connected.
        if (!closed && enabled && billing.isReady()) billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this::onPurchasesUpdated);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) { message("Kupnja je otkazana."); return; }
        // A null list with an OK code is treated like a failed result.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) { message("Kupnja nije potvrđena. Provjeri nedovršene kupnje."); return; }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { message("Kupnja čeka Google Play potvrdu. Tokeni još nisu dodani."); continue; }
            // Only single-product purchases in the PURCHASED state, for a catalogue product, are
            // credited. Others are skipped without a message.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().size() != 1 || !products.containsKey(purchase.getProducts().get(0))) continue;
            String purchaseToken = purchase.getPurchaseToken();
            // A token already being submitted is skipped, so a recover during a submission does
            // not send it twice. The token is released in finally, whether or not the submission
            // succeeds, so a later check can retry it.
            synchronized (processing) { if (!processing.add(purchaseToken)) continue; }
            io.execute(() -> {
                try {
                    String current = wallet.storeAccountId();
                    // A purchase without account identifiers, or tagged for another account, is
                    // not submitted and ends in the retry message.
                    if (purchase.getAccountIdentifiers() == null || !current.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId())) throw new IllegalStateException();
                    int balance = wallet.submitGooglePurchase(purchase.getProducts().get(0), purchaseToken);
                    activity.runOnUiThread(() -> { if (!closed) { onBalance.accept(balance); message("Kupnja potvrđena; tokeni su na zajedničkom saldu."); } });
                } catch (Exception ignored) { message("Kupnja još nije dovršena za ovaj račun. Ponovi provjeru; nemoj ponovno kupovati isti paket zbog prekida veze."); }
                finally { synchronized (processing) { processing.remove(purchaseToken); } }
            });
        }
    }

    /**
     * closed is set before the connection ends, so callbacks still queued see it and skip UI work.
     * load, buy and recover do nothing afterwards.
     */
    void close() { closed = true; billing.endConnection(); }
}
