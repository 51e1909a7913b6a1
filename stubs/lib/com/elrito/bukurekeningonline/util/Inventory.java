package com.elrito.bukurekeningonline.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's Inventory: the purchases the user owns, by SKU. Nothing
 * in the billing stand-in adds to it, so it stays empty unless a test fills it.
 */
public class Inventory {

    public final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The owned purchase of sku, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
