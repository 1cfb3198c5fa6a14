package com.garrebex.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON purchase data and that data's signature.
 */
public class IabPurchase {
    String itemType;
    String json;
    String signature;
    String sku;
    int purchaseState;

    public IabPurchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;

        JSONObject o = new JSONObject(this.json);
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /**
     * The product id, which is the purchase's key in a DataStore.
     */
    public String getId() {
        return sku;
    }

    /**
     * The item type, by which a DataStore groups its purchases.
     */
    public String getParentId() {
        return itemType;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "IabPurchase(type:" + itemType + "):" + json;
    }
}
