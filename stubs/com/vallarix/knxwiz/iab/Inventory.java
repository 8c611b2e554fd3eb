/*
 * Stand-in for the Play billing helper's inventory: the products owned and their prices, as the
 * billing query found them.
 */
package com.vallarix.knxwiz.iab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

    private final Set<String> purchases = new HashSet<String>();
    private final Map<String, String> prices = new HashMap<String, String>();

    Inventory(Set<String> purchases) {
        this.purchases.addAll(purchases);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }

    // the price the store gives for the product, or null when it gave none
    public String getPrice(String sku) {
        return prices.get(sku);
    }
}
