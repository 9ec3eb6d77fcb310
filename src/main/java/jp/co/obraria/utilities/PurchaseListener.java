/*
 * Receives the BillingHelper result of a purchase launched by startPurchase. A failure logs
 * purchaseFailedMessage, clears the activity's stored purchase and calls onPurchaseFailure; a
 * success stores the purchase and logs its fields. onPurchaseSuccess is not called here;
 * onActivityResult calls it after its own signature check.
 */
package jp.co.obraria.utilities;

import com.billing.BillingResult;
import com.billing.OnPurchaseFinishedListener;
import com.billing.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 購入時のリスナ
 */
class PurchaseListener implements OnPurchaseFinishedListener {

    final BillingActivity activity;

    PurchaseListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

        LogUtil.debug("BillingActivity", "Purchase finished: " + result + ", purchase: " + purchase);
        if (result.isFailure()) {
            this.activity.logError(this.activity.purchaseFailedMessage + result);
            this.activity.setPurchase(null);
            this.activity.onPurchaseFailure(result, purchase);
        } else {
            LogUtil.debug("BillingActivity", "Purchase successful.");
            // サブクラスで拡張可能
            this.activity.setPurchase(purchase);
            // The success branch reads the purchase without a null check, so it relies on the
            // helper passing one.
            LogUtil.debug("BillingActivity", "order id :" + purchase.getOrderId());
            LogUtil.debug("BillingActivity", "token    :" + purchase.getToken());
            LogUtil.debug("BillingActivity", "signature:" + purchase.getSignature());
            LogUtil.debug("BillingActivity", "sku      :" + purchase.getSku());
            LogUtil.debug("BillingActivity", "payload  :" + purchase.getDeveloperPayload());
            LogUtil.debug("BillingActivity", "item type:" + purchase.getItemType());
            // purchaseTime is used as milliseconds since the epoch and formatted with Japanese
            // locale rules, for the log only.
            LogUtil.debug("BillingActivity", "datetime :" + new SimpleDateFormat("yyyyMMddHHmmSSS", Locale.JAPAN).format(new Date(purchase.getPurchaseTime())));
            String status = "UNKNOWN";
            // Maps the state code to a label only for the log line; codes not listed, such as 2,
            // leave "UNKNOWN".
            switch (purchase.getPurchaseState()) {
                case 0:
                    status = "BILLING_RESPONSE_RESULT_OK";
                    break;
                case 1:
                    status = "BILLING_RESPONSE_RESULT_USER_CANCELED";
                    break;
                case 3:
                    status = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
                    break;
                case 4:
                    status = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
                    break;
                case 5:
                    status = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
                    break;
                case 6:
                    status = "BILLING_RESPONSE_RESULT_ERROR";
                    break;
                case 7:
                    status = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
                    break;
                case 8:
                    status = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
                    break;
            }
            LogUtil.debug("BillingActivity", "state   :" + status);
        }
    }
}
