/*
 * Callback that the billing proxy uses to report purchase outcomes.
 */
package com.cyvatix.puzzleheroes;

//google回传支付结果的监听
public interface GooglePay2Unity{
    /**
     * Receives the raw purchase JSON, its signature and the SKU, for both new and replayed
     * purchases.
     */
    void FinishPay(String json, String sign, String sku);
    void FinishPayEvent(String title, String PriceCurrencyCode, float Price, String sku);
    void PayFailed();//支付未完成
}
