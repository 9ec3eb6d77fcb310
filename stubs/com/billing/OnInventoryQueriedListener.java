// Stand-in for the outside in-app billing library (com.billing): callback of BillingHelper.
package com.billing;

public interface OnInventoryQueriedListener {
	void onInventoryQueried(BillingResult result, Inventory inventory);
}
