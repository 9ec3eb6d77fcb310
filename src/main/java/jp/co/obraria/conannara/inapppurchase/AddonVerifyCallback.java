/*
 * Receives the purchase and the server's verification response, which is null when the request
 * failed.
 */
package jp.co.obraria.conannara.inapppurchase;

import com.billing.Purchase;

public interface AddonVerifyCallback {
	public void onPurchaseVerified(Purchase purchase, String result);
}
