/*
 * Receives the result of the inventory query started by returnToMain. On success it stores the
 * inventory in the activity and calls onInventoryReceived. Otherwise it logs queryFailedMessage
 * with the result and calls onInventoryFailure with whatever inventory arrived.
 */
package jp.co.obraria.utilities;

import com.billing.BillingResult;
import com.billing.OnInventoryQueriedListener;
import com.billing.Inventory;

/**
 * 商品情報受け取り用のリスナ
 */
class InventoryListener implements OnInventoryQueriedListener {

    final BillingActivity activity;

    InventoryListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {
        LogUtil.debug("BillingActivity", "Query inventory finished.");
        if (result.isSuccess()) {
            LogUtil.debug("BillingActivity", "Query inventory was successful.");
            // サブクラスで拡張可能
            this.activity.setInventory(inventory);
            this.activity.onInventoryReceived(inventory);
        } else {
            this.activity.logError(this.activity.queryFailedMessage + result);
            this.activity.onInventoryFailure(inventory);
        }
    }
}
