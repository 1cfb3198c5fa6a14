/*
 * Holds one product's details parsed from a JSON string: the constructor reads productId, type,
 * price, title and description once, and keeps the raw JSON for toString.
 */
package com.garrebex.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;

        // Only malformed JSON throws here; a key that is absent comes back empty from optString
        // instead of throwing.
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");

    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
