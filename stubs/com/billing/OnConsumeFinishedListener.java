// Stand-in for the outside in-app billing library (com.billing): callback of BillingHelper.
package com.billing;

public interface OnConsumeFinishedListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
