/*
 * Wraps the Play Billing client for one activity and reports results through a GooglePay2Unity
 * callback. The constructor builds the client and starts connecting. recharge then looks up SKU
 * details, caches them and opens a purchase flow for the requested SKU. The shared purchases
 * listener reports each result, sends a title, currency and price event from the cached in-app
 * details, and then either consumes the item or re-queries subscriptions. onReQueryPurchaess
 * replays purchases the user already owns of both types.
 */
package com.cyvatix.puzzleheroes;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GooglePayProxy {
    String TAG = "UNITY_GOOGLE_PAY";
    Activity mActivityRef;
    BillingClient mBillingClient;
    /**
     * Cache of in-app SKU details, one entry per SKU through skudListAdd. PayFinish reads it to
     * find a purchase's price.
     */
    List<SkuDetails> skudList;
    /**
     * Holds only the most recent non-in-app details seen. The purchase listener uses it to decide
     * whether a purchase is a subscription.
     */
    SkuDetails skudList_SUBS;
    public GooglePayProxy(Activity activity, GooglePay2Unity gp) {

        mActivityRef = activity;
        // The callback must be set before init, because the connection callback may call PayFailed
        // right away.
        gp2u = gp;
        
        init();
    }



    public void init() {
        mBillingClient = BillingClient.newBuilder(mActivityRef)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        skudList = new ArrayList<>();
        ConnectionGoogle();
    }

    public void ConnectionGoogle() {
        // A second connect is only started when the client is not ready. An already-ready client
        // just logs.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "onBillingSetupFinished==ok");
                        } else {
                            // A setup failure is reported as a failed payment even when no
                            // purchase is in progress.
                            gp2u.PayFailed();
                            Log.w(TAG, "onBillingSetupFinished--error==" + billingResult.getDebugMessage() + "====" + billingResult.getResponseCode());
                        }
                    } else {
                        gp2u.PayFailed();
                        Log.w(TAG, "billingResult ==== null");
                    }
                }

                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected");
                    // Nothing reconnects here. The next recharge call starts a new connection.
                    Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.w(TAG, "mBillingClient.isReady()  false");
        }
    }

    /**
     * Replaces an existing entry with the same SKU in place, or appends one. Repeated queries
     * therefore refresh prices without growing the list.
     */
    private void skudListAdd(List<SkuDetails> skudList, SkuDetails sd) {
        boolean exist = false;
        for (int i = 0; i < skudList.size(); i++) {
            if (skudList.get(i).getSku().equals(sd.getSku())) {
                exist = true;
                skudList.set(i, sd);
                break;
            }
        }
        if (!exist) {
            skudList.add(sd);
        }
    }

    //传入商品id和账户id,进行充值购买
    public void recharge(String CurShopID, String CurUid, String gameOrderId,Boolean tf) {
        // If the client is not ready, this call only starts a reconnect and returns. No purchase
        // is attempted, so the caller must call recharge again.
        Log.i(TAG,"shopId = " + CurShopID + " uId = " + CurUid +"  gameOrderId = " + gameOrderId);
        //是否有和google交互的建立连接
        if (mBillingClient.isReady()) {


            List<String> skuList = new ArrayList<>();
            skuList.add(CurShopID);

            // A fixed second SKU is added to every query, so its details get cached as well. Only
            // CurShopID can launch a flow.
            skuList.add("gas");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            Log.i(TAG,"Ready");

            //根据类型查询消耗型商品或订阅商品
            if(tf)params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            else params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            // The result arrives later on the listener, so recharge returns before any purchase
            // flow opens.
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            Log.i(TAG,"onSkuDetailsResponse");
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    // In-app details go into the list cache. Any other type
                                    // overwrites the single subscription slot.
                                    if(skuDetails.getType().equals(BillingClient.SkuType.INAPP)){
                                        Log.i(TAG,"inapp");
                                        skudListAdd(skudList, skuDetails);
                                    }
                                    else {
                                        Log.i(TAG,"type = " + skuDetails.getType());
                                        skudList_SUBS = skuDetails;
                                    }

                                    // Process the result.
                                    String sku = skuDetails.getSku();
                                    Log.i(TAG,"sku = " + sku);
                                    // Only the SKU that was requested opens the purchase screen.
                                    // Other returned details are just cached.
                                    if (CurShopID.equals(sku)) {
                                        Log.i(TAG,"sku can buy ");
                                        Log.i(TAG,skuDetails.toString());

                                        // The user id and game order id are attached to the
                                        // purchase so they travel with it through the billing
                                        // system.
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .setObfuscatedAccountId(CurUid)
                                                .setObfuscatedProfileId(gameOrderId)
                                                .build();
                                        BillingResult result = mBillingClient.launchBillingFlow(mActivityRef, billingFlowParams);
                                        // A failed launch is reported at once. A successful launch
                                        // reports its outcome later through
                                        // mPurchasesUpdatedListener.
                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
                                            gp2u.PayFailed();
                                        }
                                    }
                                }
                            } else {
                                // An OK response with a null list also lands here, because both
                                // conditions at the check above must hold.
                                gp2u.PayFailed();
                                Log.w(TAG,"goods search fail");
                                if (skuDetailsList == null)
                                    Log.w(TAG,"skuDetailsList == null");
                                else
                                    Log.w(TAG,"billingResult.getResponseCode() = " + billingResult.getResponseCode());
                            }
                        }
                    });
        } else {
            //和Googel没有连接成功
            ConnectionGoogle();
        }
    }

    //通过FinishPayEvent向unity回传所购商品的标题、币种和价格
    private void PayFinish(String sku) {

        // Searches only the in-app cache. A SKU whose details were never cached by recharge,
        // including any subscription, sends no event.
        Log.i(TAG,"PayFinish");

        for( SkuDetails skd : skudList){
            Log.i(TAG, "**** sku = " + skd.getSku() + "par = " + sku);
            if(skd.getSku().equals(sku)){
                // Micros are divided as a float, so the fraction stays: 4990000 becomes 4.99.
                gp2u.FinishPayEvent(skd.getTitle(),skd.getPriceCurrencyCode(),skd.getPriceAmountMicros()/1000000f,sku);
                Log.i(TAG, "title = " + skd.getTitle() + " CurrencyCode = " + skd.getPriceCurrencyCode() + "Price = " + skd.getPriceAmountMicros()/1000000f +"sku = " + sku);
                break;
            }
        }
    }

    //消耗已购买的商品，使其可以再次购买
    private void consume(Purchase purchase) {
        // Consuming an in-app purchase lets the same SKU be bought again.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.e(TAG, "onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchase.getPurchaseToken());
                Log.w(TAG, "-->" + purchaseToken);
                // A failed consume is only logged. The item stays owned, so a later
                // onReQueryPurchaess reports it again and retries the consume.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "consume  success ");
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);
    }
    /**
     * Replays purchases the user already owns, for example after an app restart, first the in-app
     * ones and then subscriptions.
     */
    public void onReQueryPurchaess(){
        Log.w(TAG, "onReQueryPurchaess");
        queryPurchases(BillingClient.SkuType.INAPP);
        queryPurchases(BillingClient.SkuType.SUBS);
    }
    private void queryPurchases(String s) {
        Log.w(TAG, "queryPurchases  " + s);
        // Returns synchronously from the client's local purchase data rather than through a
        // listener.
        Purchase.PurchasesResult queryAlreadyPurchasesResult = mBillingClient.queryPurchases(s);
        List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
        queryAlreadyPurchasesResult.getBillingResult();
        if (alreadyPurchases != null) {
            for (Purchase ap : alreadyPurchases) {
                // Only completed purchases are reported; pending ones are skipped until a later
                // query finds them purchased.
                if (ap.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.w(TAG, "json   " + ap.getOriginalJson());
                    gp2u.FinishPay(ap.getOriginalJson(), ap.getSignature(), ap.getSku());
                    // Only the in-app query consumes. Subscription purchases are reported but left
                    // unconsumed.
                    if(BillingClient.SkuType.INAPP == s)consume(ap);
                }
            }
        }
    }

    /**
     * Receives every purchase, event and failure notice from this proxy.
     */
    GooglePay2Unity gp2u;

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * init hands it to the client builder.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // An OK code with a null purchase list falls through to the generic error branch below
            // and counts as a failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {

                    Log.i(TAG, "PurchaseToken->" + purchase.getPurchaseToken());
                    // Every purchase is reported, then PayFinish sends its price event when the
                    // SKU's in-app details are cached.
                    gp2u.FinishPay(purchase.getOriginalJson(), purchase.getSignature(), purchase.getSku());
                    PayFinish(purchase.getSku());
                    // A purchase matching the cached subscription SKU triggers a subscription
                    // re-query, so the callback receives that subscription, and any other active
                    // one, again. All other purchases are consumed.
                    if( skudList_SUBS != null && skudList_SUBS.getSku().equals(purchase.getSku()) ){
                        queryPurchases(BillingClient.SkuType.SUBS);
                    }else consume(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                gp2u.PayFailed();
                // Cancellation shows its own message, distinct from the connection-error message
                // used in the other failure branches.
                Toast.makeText(mActivityRef, mActivityRef.getString(R.string.user_canceled), Toast.LENGTH_LONG).show();
            } else {
                // Handle any other error codes.
                gp2u.PayFailed();
                Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
            }
        }
    };

}
