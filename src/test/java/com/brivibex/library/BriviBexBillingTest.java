/*
 * Tests Play billing through the BillingConnector that BriviBexActivity builds in InitGame. That
 * call passes consumable coins, non-consumable noads and subscription vip, plus the Base64 public
 * key of an RSA pair made here. start() reads the private connector field. connectStore() swaps in
 * Store, a BillingClient whose queues answer product and purchase queries in turn, and reconnects.
 * update() calls the private onPurchasesUpdated directly. Every purchase is signed SHA1withRSA
 * with the private key, and the activity's answers are compared as RecordingCallback strings.
 */
package com.brivibex.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.*;
import com.brivibex.library.billing.BillingConnector;
import com.brivibex.library.billing.BillingEventListener;

import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Play billing through BriviBexActivity; the test's own key pair signs its purchases. */
@RunWith(RobolectricTestRunner.class)
public class BriviBexBillingTest {
    /**
     * Static so the RSA pair is generated once and reused across tests; purchase() signs with it.
     */
    private static KeyPair keys;
    private BriviBexActivity activity;
    private BillingConnector connector;
    private final RecordingCallback cb = new RecordingCallback();
    private final Store store = new Store();

    private void start() throws Exception {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
        activity.InitGame(new String[]{"coins"}, new String[]{"noads"}, new String[]{"vip"}, "", "", "", "", "",
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "", cb);
        // Lets InitGame's posted work finish before the connector is read.
        idle();
        // The connector is private, so it is read by reflection.
        connector = (BillingConnector) field(BriviBexActivity.class, "mBillingConnector").get(activity);
        // Cleared so only answers after setup are compared.
        cb.calls.clear();
    }

    /** The Play Store's part: the test's products and purchases instead of the device's. */
    private void connectStore() throws Exception {
        // Must follow InitGame, which creates the connector. connect() then runs against Store's
        // immediate callbacks.
        field(BillingConnector.class, "billingClient").set(connector, store);
        connector.connect();
        idle();
    }

    @Test
    public void pricesOnceEveryIdHasOne() throws Exception {
        start();
        // Each connect polls two detail batches: here [coins] and [vip]. noads lacks a price, so
        // no prices callback yet.
        store.details.add(asList(details("coins", "$1"))); // noads missing
        store.details.add(asList(details("vip", "$3")));
        connectStore();
        assertEquals(List.of(), cb.calls);
        store.details.add(List.of()); // a later batch brings noads; coins keeps its first price
        // The second connect polls [] and [noads, coins]. Every id now has a price, and coins
        // keeps its first price $1 rather than $9.
        store.details.add(asList(details("noads", "$2"), details("coins", "$9")));
        connectStore();
        assertEquals(asList("prices [coins, vip, noads] [$1, $3, $2]"), cb.calls);
    }

    @Test
    public void ownedAcknowledgedPurchasesReplayedAtStart() throws Exception {
        start();
        // Of this batch only coins is replayed: noads is unacknowledged and old carries a bad
        // signature.
        store.owned.add(asList(purchase("coins", true, 0, true), purchase("noads", false, 0, true),
                purchase("old", true, 0, false)));
        // The vip subscription is reported twice, first through the subs callback and then as a
        // buy.
        store.owned.add(asList(purchase("vip", true, 0, true)));
        connectStore();
        assertEquals(asList("buy true coins", "subs vip true 5", "buy true vip"), cb.calls);
        // Replaying owned purchases doesn't set the pay-user flag.
        assertFalse(activity.IsPayUser());
    }

    @Test
    public void buyItemWithoutStoreAnswersUnpaid() throws Exception {
        start();
        // Before connectStore the connector has no working store, so coins fails as unavailable.
        // The unknown id fails as not found.
        activity.BuyItem("coins");
        activity.BuyItem("unknown");
        idle();
        assertEquals(asList("buy false service unavailable on device", "buy false the product was not found"),
                cb.calls);
        assertFalse(activity.IsPayUser());
    }

    @Test
    public void signedPurchasesSettledBadSignatureStops() throws Exception {
        start();
        store.details.add(asList(details("coins", "$1"), details("noads", "$2")));
        store.details.add(asList(details("vip", "$3")));
        connectStore();
        // The proxy records each listener method name, then forwards the call to the original
        // listener, so the activity still answers.
        Object real = field(BillingConnector.class, "billingEventListener").get(connector);
        List<String> events = new ArrayList<>(); // the connector's events, passed on to the activity's listener
        connector.setBillingEventListener((BillingEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BillingEventListener.class}, (p, m, a) -> { events.add(m.getName()); return m.invoke(real, a); }));
        cb.calls.clear();

        activity.BuyItem("noads");
        // A bad signature stops processing: only BuyItem's launch reaches the store, and the
        // activity hears "Invalid signature".
        update(0, purchase("noads", false, 0, false));
        assertEquals(asList("launch"), store.calls);
        assertEquals(asList("onBillingError"), events);
        assertEquals(asList("buy false Invalid signature"), cb.calls);

        events.clear();
        cb.calls.clear();
        update(0, purchase("noads", false, 0, true), purchase("coins", false, 0, true), purchase("vip", false, 0, true));
        // store.calls still holds the earlier launch. noads and vip are acknowledged, and coins is
        // consumed.
        assertEquals(asList("launch", "ack tok-noads", "consume tok-coins", "ack tok-vip"), store.calls);
        assertEquals(asList("onProductsPurchased", "onPurchaseAcknowledged", "onPurchaseConsumed",
                "onPurchaseAcknowledged"), events);
        assertEquals(asList("buy true noads", "buy true coins", "subs vip true 5", "buy true vip"), cb.calls);
        // A settled paid purchase is persisted under pay_user_key.
        assertTrue(activity.getSharedPreferences("preference_file_key", 0).getBoolean("pay_user_key", false));
    }

    @Test
    public void billingErrorsGiveMessages() throws Exception {
        start();
        // Codes -1 to 8, skipping OK. Both -1 and 6 map to "error", and the other codes have their
        // own messages.
        for (int code = -1; code <= 8; code++) {
            if (code != 0) update(code);
        }
        // The cast makes the varargs array itself null, which update passes on as a null list,
        // giving "null purchase list".
        update(0, (Purchase[]) null);
        update(0, purchase("coins", false, 4, true)); // pending
        assertEquals(asList("buy false error", "buy false user canceled", "buy false service unavailable",
                "buy false billing unavailable", "buy false requested product is not available for purchase",
                "buy false developer error", "buy false error", "buy false The user already owns this item",
                "buy false item not owned", "buy false null purchase list", "buy false purchase error"), cb.calls);
    }

    private void update(int code, Purchase... purchases) throws Exception {
        // Private listener method, invoked by reflection so the test can feed results without the
        // store.
        var m = BillingConnector.class.getDeclaredMethod("onPurchasesUpdated", BillingResult.class, List.class);
        m.setAccessible(true);
        m.invoke(connector, BillingResult.newBuilder().setResponseCode(code).build(),
                purchases == null ? null : asList(purchases));
        // Lets posted answers reach the callback before assertions.
        idle();
    }

    private static Purchase purchase(String id, boolean acked, int state, boolean goodSignature) throws Exception {
        // Token is "tok-" plus the id, which the ack and consume records show.
        String json = "{'productId':'" + id + "','purchaseToken':'tok-" + id + "','purchaseTime':5000,'purchaseState':"
                + state + ",'acknowledged':" + acked + ",'autoRenewing':true}";
        Signature sign = Signature.getInstance("SHA1withRSA");
        sign.initSign(keys.getPrivate());
        // Appending a space signs different bytes from the JSON the Purchase carries, so
        // verification fails.
        sign.update((goodSignature ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(sign.sign()));
    }

    private static ProductDetails details(String id, String price) throws Exception {
        // ProductDetails has only a private JSON constructor, reached by reflection.
        var c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        // vip gets a subscription offer with one pricing phase, and the others get a one-time
        // offer. Either way the formatted price feeds the prices callback.
        String offer = id.equals("vip")
                ? "'subs','subscriptionOfferDetails':[{'offerIdToken':'o','pricingPhases':[{'formattedPrice':'" + price + "'}]}]"
                : "'inapp','oneTimePurchaseOfferDetails':{'formattedPrice':'" + price + "'}";
        return c.newInstance("{'productId':'" + id + "','type':" + offer + "}");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        var f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A connected store: answers queries from the queues in turn, grants every request. */
    private static class Store extends BillingClient {
        final Deque<List<ProductDetails>> details = new ArrayDeque<>();
        final Deque<List<Purchase>> owned = new ArrayDeque<>();
        final List<String> calls = new ArrayList<>();
        final BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();

        /**
         * Reports setup as OK synchronously, so connect() completes within the call.
         */
        public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(ok); }
        public boolean isReady() { return true; }
        /**
         * 2 is the CONNECTED connection state.
         */
        public int getConnectionState() { return 2; }
        public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
            // An empty queue answers an empty list, so extra queries don't fail.
            l.onProductDetailsResponse(ok, details.isEmpty() ? List.of() : details.poll());
        }
        public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
            l.onQueryPurchasesResponse(ok, owned.isEmpty() ? List.of() : owned.poll());
        }
        /**
         * Only records the launch. No purchase update follows, so tests deliver results through
         * update().
         */
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { calls.add("launch"); return ok; }
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            calls.add("ack " + p.getPurchaseToken()); l.onAcknowledgePurchaseResponse(ok);
        }
        /**
         * Answers with the same token that was consumed.
         */
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            calls.add("consume " + p.getPurchaseToken()); l.onConsumeResponse(ok, p.getPurchaseToken());
        }
        /**
         * The remaining abstract methods do nothing.
         */
        public void endConnection() { }
        public BillingResult isFeatureSupported(String f) { return ok; }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return ok; }
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        public void queryPurchaseHistoryAsync(String s, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String s, PurchasesResponseListener l) { }
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }
}
