// Stand-in for the outside in-app billing library (com.billing): the helper that talks to the store's
// billing service. The service is not rebuilt: setup succeeds, every purchase is answered unpaid
// (user cancelled), and a query returns only the purchases a test recorded with
// recordOwnedPurchaseForTest. Main code never calls that method.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingHelper {

	private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<String, Purchase>();

	private static final String[] DESCRIPTIONS = {
		"OK", "User cancelled", "Unknown", "Billing unavailable", "Item unavailable",
		"Developer error", "Error", "Item already owned", "Item not owned"
	};

	public BillingHelper(Context context, String publicKey) {
	}

	/** For tests only: records a purchase the store then reports as owned. */
	public static synchronized void recordOwnedPurchaseForTest(Purchase purchase) {
		ownedPurchases.put(purchase.getSku(), purchase);
	}

	public static String getResponseDescription(int response) {
		return response >= 0 && response < DESCRIPTIONS.length ? response + ":" + DESCRIPTIONS[response] : response + ":Unknown";
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnSetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(0, "Setup successful."));
	}

	public void queryInventory(OnInventoryQueriedListener listener) {
		Inventory inventory;
		synchronized (BillingHelper.class) {
			inventory = new Inventory(ownedPurchases);
		}
		listener.onInventoryQueried(new BillingResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchase(Activity activity, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String payload) {
		listener.onPurchaseFinished(new BillingResult(1, "Not paid: the stand-in billing service sells nothing."), null);
	}

	public void consume(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned;
		synchronized (BillingHelper.class) {
			owned = ownedPurchases.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, owned ? new BillingResult(0, "Successful consume of sku " + purchase.getSku())
				: new BillingResult(8, "Item not owned: " + purchase.getSku()));
	}

	/** No purchase screen is ever started, so no result is this helper's to handle. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
