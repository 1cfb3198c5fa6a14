/*
 * Holds two raw maps keyed by id: SkuDetails by product id and IabPurchase by id. Only package
 * code can create the store or add entries, while outside callers can only read by id.
 */
package com.garrebex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStore {
    Map events = new HashMap<>();
    Map todos = new HashMap<>();

    DataStore() {
    }

    public SkuDetails getEvent(String id) {
        return (SkuDetails) this.events.get(id);
    }

    public IabPurchase getTodo(String id) {
        return (IabPurchase) this.todos.get(id);
    }

    List getIdsByGroup(String parentId) {
        List ids = new ArrayList<>();

        for (IabPurchase p : (Collection<IabPurchase>) this.todos.values()) {
            if (p.getParentId().equals(parentId)) {
                ids.add(p.getId());
            }
        }

        return ids;
    }

    void putEvent(SkuDetails skuDetails) {
        this.events.put(skuDetails.getProductId(), skuDetails);
    }

    void putTodo(IabPurchase p) {
        this.todos.put(p.getId(), p);
    }
}
