package com.soldevel.passport.sdk.billing;

import org.json.JSONObject;

/** A product's details as the billing service gives them (JSON with productId, price, title). */
public class SkuDetails {
    public final String productId;
    public final String price;
    public final String title;

    public SkuDetails(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            o = new JSONObject();
        }
        productId = o.optString("productId");
        price = o.optString("price");
        title = o.optString("title");
    }
}
