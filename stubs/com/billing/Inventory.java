// Stand-in for the outside in-app billing library (com.billing): the owned purchases a query returned.
// The app's com.billing.Inventory and com.billing.ProductInventory both name this class.
package com.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new LinkedHashMap<String, Purchase>(purchases);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
