// Stand-in for the outside in-app billing library (com.billing): callback of BillingHelper.
package com.billing;

public interface OnPurchaseFinishedListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
