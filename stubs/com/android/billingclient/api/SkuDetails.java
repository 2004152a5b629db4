// Stand-in for Google Play Billing: a product's details, kept as the store's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Accepts JSON without a productId, which Play Billing's constructor rejects as an empty SKU.
     */
    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
