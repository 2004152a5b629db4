/*
 * Drives GooglePayProxy through its GooglePay2Unity callbacks. Each callback is recorded as a
 * string, so one equality check covers both the order and the arguments. setUp reads the proxy's
 * private mPurchasesUpdatedListener by reflection and hands it to TestStore, so scripted purchases
 * reach the same listener the proxy registered. Tests either keep the client the proxy built and
 * connected at construction, which cancels every purchase, or swap in TestStore through useStore.
 * They then compare the callbacks, toasts, log lines and what TestStore recorded.
 */
package com.cyvatix.puzzleheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePayProxyTest {
    private final List<String> unity = new ArrayList<>();
    private Activity activity;
    private GooglePayProxy proxy;
    /**
     * Must be read after the proxy exists and before TestStore is built, because TestStore's
     * constructor keeps it to report paid purchases.
     */
    private PurchasesUpdatedListener listener;
    private TestStore store;

    /** The store as test code alone sets it: paid, failing or holding purchases; else the unpaid stand-in. */
    static class TestStore extends BillingClient {
        /**
         * Tests set this false to reach the proxy's not-connected path.
         */
        boolean ready = true;
        boolean disconnects;
        /**
         * Passed as-is to onBillingSetupFinished. It is null unless a test sets it, and one test
         * passes null on purpose, expecting PayFailed.
         */
        BillingResult setup;
        /**
         * OK defers to the base client. Any other code fails at once with that code and a null
         * details list.
         */
        int queryCode = BillingResponseCode.OK;
        int launchCode = BillingResponseCode.OK;
        /**
         * When null, launches fall through to the base client, which cancels. Otherwise these
         * purchases reach the proxy's listener as an OK update, synchronously, before
         * launchBillingFlow returns.
         */
        List<Purchase> paid;
        /**
         * Per SKU type, what queryPurchases returns. A type with no entry gives a new empty list.
         */
        final Map<String, List<Purchase>> owned = new HashMap<>();
        /**
         * Purchase tokens in the order the proxy asked to consume them.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * Set even when the launch fails. It stays null only if the proxy never called
         * launchBillingFlow.
         */
        BillingFlowParams launched;

        TestStore(PurchasesUpdatedListener listener) {
            super(listener);
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            if (disconnects) stateListener.onBillingServiceDisconnected();
            else stateListener.onBillingSetupFinished(setup);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // Delegating means SKU details, titles and prices come from the base client's
            // catalogue.json lookup, even in this store.
            if (queryCode == BillingResponseCode.OK) super.querySkuDetailsAsync(params, listener);
            else listener.onSkuDetailsResponse(new BillingResult(queryCode, "query failed"), null);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched = params;
            if (launchCode != BillingResponseCode.OK) return new BillingResult(launchCode, "launch failed");
            // The flow outcome is delivered to the listener before the OK result is returned, so
            // callbacks are already recorded when launchBillingFlow returns.
            if (paid == null) return super.launchBillingFlow(activity, params);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), paid);
            return new BillingResult(BillingResponseCode.OK, "");
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                    owned.getOrDefault(skuType, new ArrayList<>()));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // The token is recorded before delegating. The base client then answers OK within the
            // same call.
            consumed.add(params.getPurchaseToken());
            super.consumeAsync(params, listener);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy = new GooglePayProxy(activity, new GooglePay2Unity() {
            public void FinishPay(String json, String sign, String sku) {
                unity.add("FinishPay " + json + " " + sign + " " + sku);
            }

            public void FinishPayEvent(String title, String PriceCurrencyCode, float Price, String sku) {
                unity.add("FinishPayEvent " + title + " " + PriceCurrencyCode + " " + Price + " " + sku);
            }

            public void PayFailed() {
                unity.add("PayFailed");
            }
        });
        // The name must match the proxy's private field. Otherwise getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        Field field = GooglePayProxy.class.getDeclaredField("mPurchasesUpdatedListener");
        field.setAccessible(true);
        listener = (PurchasesUpdatedListener) field.get(proxy);
        store = new TestStore(listener);
    }

    /**
     * Builds the JSON that Purchase reads. For example, ("gems_100", "t1", 1) gives purchaseToken
     * t1, purchaseState 1 and signature sig-t1.
     */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}", "sig-" + token);
    }

    /**
     * Must match the string the FinishPay callback records in setUp, field for field.
     */
    private String finishPay(Purchase purchase) {
        return "FinishPay " + purchase.getOriginalJson() + " " + purchase.getSignature() + " " + purchase.getSku();
    }

    private void useStore() {
        // The proxy's construction-time connection has already run on its own client; only later
        // calls reach TestStore.
        proxy.mBillingClient = store;
    }

    @Test
    public void connectLogsSetupOkAndReportsFailedOrLostSetup() {
        // Index 0 is the proxy's first log line, written while it was built in setUp.
        assertTrue(ShadowLog.getLogsForTag(proxy.TAG).get(0).msg.contains("onBillingSetupFinished==ok"));
        assertTrue(proxy.mBillingClient.isReady());
        assertEquals(List.of(), unity);

        // With ready false, ConnectionGoogle is expected to start a connection. Both an ERROR
        // result and a null result must each give exactly one PayFailed.
        useStore();
        store.ready = false;
        store.setup = new BillingResult(BillingResponseCode.ERROR, "setup failed");
        proxy.ConnectionGoogle();
        store.setup = null;
        proxy.ConnectionGoogle();
        assertEquals(List.of("PayFailed", "PayFailed"), unity);

        // A lost connection is expected to show the connect-error toast.
        store.disconnects = true;
        proxy.ConnectionGoogle();
        assertEquals(activity.getString(R.string.google_connect_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppPurchaseCancelledByTheUnpaidStore() {
        // The base client cancels every launch, so each recharge gives one PayFailed and the
        // user_canceled toast.
        proxy.recharge("gems_100", "u1", "o1", true);
        proxy.recharge("gems_100", "u1", "o1", true);
        assertEquals(List.of("PayFailed", "PayFailed"), unity);
        assertEquals(activity.getString(R.string.user_canceled), ShadowToast.getTextOfLatestToast());
        // Two recharges of the same SKU must leave skudList at exactly two entries, with gas at
        // index 1.
        assertEquals(2, proxy.skudList.size());
        assertEquals("gas", proxy.skudList.get(1).getSku());
    }

    @Test
    public void paidInAppProductIsReportedWithItsPriceThenConsumed() throws Exception {
        useStore();
        Purchase gems = purchase("gems_100", "t1", Purchase.PurchaseState.PURCHASED);
        store.paid = List.of(gems);
        proxy.recharge("gems_100", "u1", "o1", true);
        assertEquals("gems_100", store.launched.getSkuDetails().getSku());
        assertEquals("u1", store.launched.getObfuscatedAccountId());
        assertEquals("o1", store.launched.getObfuscatedProfileId());
        // FinishPay must come before FinishPayEvent. The event's title, currency and price come
        // from the catalogue entry for gems_100, not from the Purchase. The price 4.99 prints as a
        // float.
        assertEquals(List.of(finishPay(gems), "FinishPayEvent 100 Gems USD 4.99 gems_100"), unity);
        // An in-app purchase is consumed exactly once, by its token.
        assertEquals(List.of("t1"), store.consumed);
    }

    @Test
    public void paidSubscriptionIsRememberedAndRequeriedNotConsumed() throws Exception {
        useStore();
        Purchase vip = purchase("vip_monthly", "t3", Purchase.PurchaseState.PURCHASED);
        store.paid = List.of(vip);
        store.owned.put(BillingClient.SkuType.SUBS, List.of(vip));
        proxy.recharge("vip_monthly", "u1", "o1", false);
        assertEquals("vip_monthly", proxy.skudList_SUBS.getSku());
        // The same purchase is reported twice: once from the paid update and once more from the
        // owned SUBS list. A subscription is never consumed.
        assertEquals(List.of(finishPay(vip), finishPay(vip)), unity);
        assertEquals(List.of(), store.consumed);
    }

    @Test
    public void restoreForwardsPurchasedSkipsPendingAndConsumesInApp() throws Exception {
        useStore();
        Purchase gems = purchase("gems_100", "t1", Purchase.PurchaseState.PURCHASED);
        Purchase vip = purchase("vip_monthly", "t3", Purchase.PurchaseState.PURCHASED);
        // gas is PENDING, so it must give no FinishPay and must not be consumed.
        store.owned.put(BillingClient.SkuType.INAPP, List.of(gems, purchase("gas", "t2", Purchase.PurchaseState.PENDING)));
        store.owned.put(BillingClient.SkuType.SUBS, List.of(vip));
        proxy.onReQueryPurchaess();
        // INAPP purchases are reported before SUBS, in list order.
        assertEquals(List.of(finishPay(gems), finishPay(vip)), unity);
        assertEquals(List.of("t1"), store.consumed);
    }

    @Test
    public void rechargeFailuresReportPayFailed() {
        useStore();
        // A failed details query must give PayFailed without ever launching a flow.
        store.queryCode = BillingResponseCode.ERROR;
        proxy.recharge("gems_100", "u1", "o1", true);
        assertEquals(List.of("PayFailed"), unity);
        assertNull(store.launched);

        store.queryCode = BillingResponseCode.OK;
        // A failed launch gives PayFailed and the connect-error toast rather than the cancel
        // toast.
        store.launchCode = BillingResponseCode.ERROR;
        proxy.recharge("gems_100", "u1", "o1", true);
        assertEquals(List.of("PayFailed", "PayFailed"), unity);
        assertEquals(activity.getString(R.string.google_connect_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientNotReadyReconnectsAndLaunchesNothing() {
        useStore();
        store.ready = false;
        // With ready false and an OK setup, the proxy is expected to reconnect and launch nothing
        // in the same call.
        store.setup = new BillingResult(BillingResponseCode.OK, "");
        ShadowLog.clear();
        proxy.recharge("gems_100", "u1", "o1", true);
        assertNull(store.launched);
        // Logs were cleared just before, so the setup-ok line is expected as the second line of
        // this recharge.
        assertTrue(ShadowLog.getLogsForTag(proxy.TAG).get(1).msg.contains("onBillingSetupFinished==ok"));
    }

    @Test
    public void otherPurchaseErrorShowsTheConnectError() {
        // An unhandled error code with a null purchase list must still give one PayFailed.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "error"), null);
        assertEquals(List.of("PayFailed"), unity);
        assertEquals(activity.getString(R.string.google_connect_error), ShadowToast.getTextOfLatestToast());
    }
}
