/*
 * Starts server-side verification of a purchase: verifyPurchase stores the purchase and runs an
 * AddonVerifyTask with purchase= and signature= parameters, and the task reports back through the
 * callback.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.content.Context;

import com.billing.Purchase;

import jp.co.obraria.utilities.WebApiBase;

public class AddonPurchaseVerifier {
	Context context = null;
	WebApiBase apiClient = null;
	Purchase purchase = null;
	AddonVerifyCallback callback = null;
	
	public AddonPurchaseVerifier( Context context ){
		this.context = context;
	}

	public void verifyPurchase( final Purchase purchase, final String signedData, String signature ) {
		this.purchase = purchase;
		AddonVerifyTask task = new AddonVerifyTask(this);
		final String[] params = new String[] {
				"purchase=" + signedData,
				"signature=" + signature
			};
		task.execute(params);
	}

	/**
	 * Set this before the task finishes, otherwise the result is dropped.
	 */
	public void setCallback(AddonVerifyCallback callback) {
		this.callback = callback;
	}
}
