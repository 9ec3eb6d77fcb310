// Stand-in for the outside in-app billing library (com.billing.check): whether in-app billing can be used.
// The stand-in billing service (BillingHelper) is always there; it answers every purchase unpaid.
package com.billing.check;

import android.content.Context;

public class BillingAvailabilityChecker {

	public boolean isAvailable(Context context) {
		return true;
	}
}
