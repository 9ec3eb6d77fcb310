/*
 * Receives the result of the asynchronous helper setup started in onCreate. A null or failed
 * result is logged with setupProblemMessage; on success only the finished message is logged.
 */
package jp.co.obraria.utilities;

import com.billing.BillingResult;
import com.billing.OnSetupFinishedListener;

/**
 * 課金前処理のリスナ
 */
class SetupListener implements OnSetupFinishedListener {

    final BillingActivity activity;

    SetupListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        LogUtil.debug("BillingActivity", "Setup finished.");
        if (result == null || !result.isSuccess()) {
            this.activity.logError(this.activity.setupProblemMessage + result);
        }
    }
}
