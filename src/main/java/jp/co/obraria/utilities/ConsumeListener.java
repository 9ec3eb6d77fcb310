/*
 * Passes a BillingHelper consume result back to its activity: onConsumeSuccess when the result
 * succeeds, onConsumeFailure otherwise, with the same purchase in both cases.
 */
package jp.co.obraria.utilities;

import com.billing.BillingResult;
import com.billing.OnConsumeFinishedListener;
import com.billing.Purchase;

/**
 * 購入情報消費の処理結果受け取るリスナ
 */
class ConsumeListener implements OnConsumeFinishedListener {

    final BillingActivity activity;

    ConsumeListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        if (result.isSuccess()) {
            this.activity.onConsumeSuccess(purchase);
        } else {
            this.activity.onConsumeFailure(purchase);
        }
    }
}
