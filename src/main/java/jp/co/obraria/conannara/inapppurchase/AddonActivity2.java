/*
 * Runs the add-on story shop screen. Catalog index 0 is the story set and indexes 1 to 4 are
 * single stories. A purchase tap stores the requested index in static flags and calls
 * returnToMain; the next inventory in onInventoryReceived goes to handleOwnedItems, which either
 * rejects an owned item or starts the purchase. A successful purchase is verified, by the server
 * or with a fixed OK status, and then recordPurchase updates the buttons, starts a download and
 * reports the sale to Cosmic4. Each download is decompressed, and onDecompressFinished chains the
 * next download or resumes a restore scan, so the static fields carry state between these
 * callbacks.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.billing.BillingResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.scenario2.DisplayUtil;
import jp.co.obraria.conannara.MainActivity3;
import jp.co.obraria.conannara.R;
import jp.co.obraria.utilities.BillingActivity;
import jp.co.obraria.utilities.ConanDownloader;
import jp.co.obraria.utilities.DownloadListener;
import jp.co.obraria.utilities.LogUtil;
import jp.co.obraria.utilities.NetworkListener;
import jp.co.obraria.utilities.NetworkMonitor;
import jp.co.obraria.utilities.PaymentRequester;

/**
 * Handles the screen's buttons, purchase verification results, download completion and
 * connectivity changes, so every callback in the flow arrives at this one instance.
 */
public class AddonActivity2  extends BillingActivity implements View.OnClickListener, AddonVerifyCallback, DownloadListener, NetworkListener {

    // debug
    private final String logTag = "AddonActivity2";

    /**
     * The same key reads the story number in onCreate and passes it back to MainActivity3 in
     * returnToMain2.
     */
    private final String storyExtraKey = "storyNumber";

    /**
     * Every button lookup goes through this view, so updateStoryButtons only works after onCreate
     * has inflated it.
     */
    private ViewGroup rootView = null;

    /**
     * Created in downloadStory and not cancelable; only onDecompressFinished dismisses it and sets
     * it back to null.
     */
    private ProgressDialog progressDialog = null;

    private Context appContext = null;

    /**
     * Stays 1 when the intent has no extra. onCreate builds the header drawable name from it, so 3
     * gives "bg_header_03".
     */
    private int storyNumber = 1;

    /**
     * Read from R.bool.googleplay_enable. When false, onPurchaseSuccess skips server verification
     * and passes a fixed OK status to onPurchaseVerified.
     */
    private boolean googlePlayEnabled2 = false;

    /**
     * When true, checkGooglePlayPurchases feeds a null inventory straight to onInventoryReceived,
     * and onPurchaseSuccess consumes each purchase right after starting verification.
     */
    private boolean debugMode = false;

    /**
     * When true, restoreStories consumes every purchase it restores.
     */
    private boolean debugConsume = false;

    /**
     * Tracking ids sent to Cosmic4: the single stories use 2 to 5 and the set uses 6.
     */
    private int story1ProductId = 2;
    private int story2ProductId = 3;
    private int story3ProductId = 4;
    private int story4ProductId = 5;
    private int storySetProductId = 6;

    /**
     * Ordered by catalog index, so recordPurchase reads productIds[index]. For example, index 0
     * (the set) gives 6 and index 2 gives 3. The initializer works because the fields above are
     * declared and assigned first.
     */
    private int[] productIds = { storySetProductId, story1ProductId,
        story2ProductId, story3ProductId, story4ProductId };
    /**
     * These four values are staged by recordPurchase and read only by trackPurchase2.
     */
    private String trackItemId;
    private String purchaseSku;
    private String purchaseTitle;
    private int purchasePrice;

    /**
     * Static, so it outlives this activity instance. The restore button sets it;
     * onDecompressFinished clears it when a scan completes, and onInventoryFailure clears it on
     * failure.
     */
    private static boolean restoreRequested = false;
    /**
     * Holds the inventory when restoreStories stops early, so onDecompressFinished can resume the
     * scan from the next index.
     */
    private static Inventory pendingInventory = null;

    /**
     * Set by startHistoryCheck together with pendingStoryIndex, where 0 means the set.
     * onInventoryReceived consumes the flag once.
     */
    private static boolean historyCheckPending = false;
    private static int pendingStoryIndex = 0;

    private NetworkMonitor connectionHelper = null;
    private AddonCatalog storyManager;
    ConanDownloader downloader;

    /**
     * インベントリーから購入済みシナリオを復元する
     */
    private boolean restoreStories(Inventory inventory, int start) {

        // Stays true only if the scan reaches the end of the catalog without stopping at an owned
        // item.
        boolean ret = true;

        // Scans from start upward. An item counts as owned when the inventory has its SKU or the
        // catalog already has it enabled.
        for (int i = start; i < storyManager.getProductCount(); ++i) {

            AddonProduct product = storyManager.buildProduct(i);

            if (product == null) {
                continue;
            }

            String sku = product.getSku();

            // A null SKU or a null inventory falls through to the debug branch below; the debug
            // flow in checkGooglePlayPurchases always passes null.
            if (sku != null && inventory != null) {

                if (inventory.hasPurchase(sku) || storyManager.isAddonEnabled(i)) {

                    LogUtil.log(logTag,
                        String.valueOf(sku) + " は購入しています。コンテンツを取得します");

                    // The purchase object is only used when debugConsume is on.
                    Purchase purchase = inventory.getPurchase(sku);

                    // recordPurchase starts a download for every index except 1, and that
                    // download's completion is what resumes this scan.
                    recordPurchase(sku);

                    if (debugConsume) {
                        consume(purchase);
                        LogUtil.log(logTag, "購入履歴情報を削除します: " + sku);
                    }

                    // 購入済みが見つかったら、索引1以外はここで中断する
                    ret = false;
                    // Index 1 goes on scanning because recordPurchase starts no download for it,
                    // so no decompress callback would continue the scan. For example, start 0 with
                    // index 2 owned records 2 and returns false; after index 2 is decompressed,
                    // the scan restarts at 3.
                    if (i != 1) {
                        break;
                    }

                }
                else {
                    LogUtil.log(logTag, String.valueOf(sku) + " は購入していません");
                }

            }
            else {
                // In debug mode only index 0 is handled, so the set is recorded without an
                // inventory. ret stays true, so handleInventory keeps no inventory.
                if (this.debugMode) {
                    if (i == 0) {
                        String storyset = storyManager.getSku(0);
                        LogUtil.log(logTag,
                            String.valueOf(storyset) + " はテスト購入しています");

                        recordPurchase(storyset);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * セットシナリオを購入する
     */
    private void purchaseStorySet() {
        LogUtil.log(logTag,
            String.valueOf(this.storyManager.getProductName(0)) + "購入します");

        // Buys the set only when the single stories checked here are not enabled locally and the
        // set itself is not owned; otherwise a toast explains why.
        if (!storyManager.isAddonEnabled(1) && //
            !storyManager.isAddonEnabled(2) && //
            !storyManager.isAddonEnabled(3) && //
            !storyManager.isAddonEnabled(3)) {

            if (!storyManager.isAddonEnabled(0)) {

                String sku = storyManager.getSku(0);

                // The result comes back through onPurchaseSuccess or onPurchaseFailure.
                this.startPurchase(sku);

            }
            else {
                Toast.makeText(
                    this,
                    String.valueOf(storyManager.getProductName(0)) + "は、既に購入しています",
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                "他のシナリオを購入しています。\n" + this.storyManager.getProductName(0)
                    + "は、購入できません。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 選択画面トップへ遷移する
     */
    private void returnToMain2() {
        Intent intent = new Intent(this, MainActivity3.class);

        // Passes the current story number back, and finish() removes this screen from the back
        // stack.
        intent.putExtra(storyExtraKey, this.storyNumber);

        startActivity(intent);
        finish();
    }

    /**
     * 指定したシナリオの購入履歴を確認する
     */
    private void startHistoryCheck(int index) {
        // Both static fields must be set before returnToMain, because onInventoryReceived reads
        // them to send the next inventory to handleOwnedItems.
        historyCheckPending = true;
        pendingStoryIndex = index;
        Toast.makeText(this.appContext, "購入履歴を確認しています", Toast.LENGTH_LONG).show();
        returnToMain();
    }

    /**
     * 購入イベントをカウントする
     */
    private void recordPurchase(String sku) {
        // The index defaults to 0, so a SKU that matches no catalog entry is still downloaded but
        // is tracked with the set's id, title and price.
        int index = 0;
        // Buying the set marks it done and starts with story 2's download; onDecompressFinished
        // then chains stories 3 and 4. Because sku is reassigned here, purchaseSku is story 2's
        // SKU, while the title and price come from index 0.
        if (sku.contentEquals(storyManager.getSku(0))) {
            updateStoryButtons(0);
            index = 0;
            sku = storyManager.getSku(2);
            downloadStory(sku);
        }
        else if (sku.contentEquals(storyManager.getSku(1))) {
            // Story 1 only switches its button and starts no download.
            updateStoryButtons(1);
            index = 1;
        }
        else {
            this.downloadStory(sku);

            if (sku.contentEquals(storyManager.getSku(2))) {
                index = 2;
            }
            else if (sku.contentEquals(storyManager.getSku(3))) {
                index = 3;
            }
            else if (sku.contentEquals(storyManager.getSku(4))) {
                index = 4;
            }
        }
        // For example, index 3 gives productIds[3] = 4, formatted as "4".
        this.trackItemId = String.format("%d", productIds[index]);
        this.purchaseSku = sku;
        this.purchaseTitle = storyManager.getProductName(index);
        this.purchasePrice = storyManager.getPrice(index);
        trackPurchase2();

    }

    /**
     * コスミック購入イベントをカウントする
     */
    private void trackPurchase2() {
        // Any exception from tracking is caught and printed, so it never reaches the purchase
        // callbacks that called recordPurchase.
        try {
            Cosmic4.getInstance().trackPurchase(this,
                this.trackItemId, this.purchaseSku, this.purchaseTitle, this.purchasePrice);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定したシナリオを購入する
     */
    private void purchaseStory(int index) {
        LogUtil.log(logTag,
            String.valueOf(this.storyManager.getProductName(index)) + "購入します");

        // A single story is refused when it or the set is already enabled locally, because the set
        // covers every single story.
        if (storyManager.isAddonEnabled(index) || //
            storyManager.isAddonEnabled(0)) {
            Toast.makeText(
                this,
                String.valueOf(storyManager.getProductName(index)) + "は、既に購入しています",
                Toast.LENGTH_LONG).show();
            return;
        }

        String sku = storyManager.getSku(index);

        this.startPurchase(sku);
    }

    /**
     * 復元時のインベントリーを処理する
     */
    private void handleInventory(Inventory inventory) {
        boolean finished;
        // When the scan finishes in one pass, nothing is kept. restoreRequested is not cleared
        // here; only onDecompressFinished or onInventoryFailure clear it.
        finished = restoreStories(inventory, 0);

        if (!finished) {
            pendingInventory = inventory;
        }
    }

    /**
     * シナリオのzipファイルをダウンロードする
    */
    private void downloadStory(String sku) {

        // Without a downloader, no receiver, monitor or dialog is set up and nothing is
        // downloaded.
        if (this.downloader == null) {
            return;
        }

        if (this.downloader != null) {
            // The completion receiver and network monitoring started here are released in
            // onDownloadFinished once a product arrives.
            this.downloader.registerCompletionReceiver();
        }

        // While monitoring, onConnectivityChanged reports a connection lost during the download.
        if (this.connectionHelper != null) {
            this.connectionHelper.setListener(this);
            this.connectionHelper.startMonitoring();
        }


        if (this.storyManager != null) {
            progressDialog = new ProgressDialog(this);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog text uses the description of the catalog index that matches this SKU.
            progressDialog
                .setMessage("シナリオの追加処理を実行しています。\n" + this.storyManager.getDescription(this.storyManager
                    .indexOfSku(sku)));

            progressDialog.setCancelable(false);
            progressDialog.show();

            this.downloader.downloadItem(sku);
        }
    }

    private void checkGooglePlayPurchases() {
        LogUtil.log(logTag, "Google Playにて購入状況をチェックする");

        if (!debugMode) {

            // In release mode the inventory for the restore arrives later through
            // onInventoryReceived, which sees restoreRequested set.
            returnToMain();

        }
        else {
            LogUtil.log(logTag, "It is in DEBUG mode");

            // デバッグ時はインベントリーなしで処理する
            onInventoryReceived(null);
        }
    }

    /**
     * 購入エリアのボタンを次状態へ遷移する
     */
    private void updateStoryButtons(int index) {

        // The catalog flag is set first, so later isAddonEnabled checks, for example in
        // purchaseStory, already treat this index as owned.
        this.storyManager.setAddonEnabled(index, true);

        ImageButton button = null;

        switch (index) {
        case 0:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story_set));
            break;
        case 1:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story1));
            break;
        case 2:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story2));
            break;
        case 3:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story3));
            break;
        case 4:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story4));
            break;
        default:
            break;
        }

        // ボタンのDrawable変更処理
        if (button != null) {
            button.setImageDrawable(storyManager.getDoneIcon(index));
            button.setOnClickListener(null);
        }

        // Buying the set dims all four single stories, and buying any single story dims the set.
        // The 0.4 alpha is the value onClick treats as disabled, and removing the listener stops
        // taps as well.
        switch (index) {
        case 0:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story1));
            button.setAlpha(0.4f);
            button.setOnClickListener(null);

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story2));
            button.setAlpha(0.4f);
            button.setOnClickListener(null);

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story3));
            button.setAlpha(0.4f);
            button.setOnClickListener(null);

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story4));
            button.setAlpha(0.4f);
            button.setOnClickListener(null);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story_set));
            button.setAlpha(0.4f);
            button.setOnClickListener(null);
            break;
        default:
            break;
        }
    }

    /**
     * 所有している商品をハンドリングする
     */
    private void handleOwnedItems(Inventory inventory) {

        // Checking stops at the first conflict, so at most one alert is shown.
        boolean ownedSkusError = false;

        for (int i = 0; i < storyManager.getProductCount(); ++i) {

            if (!inventory.hasPurchase(storyManager.getSku(i))) {
                continue;
            }

            switch (i) {
            case 0:
                // An owned set blocks every request, whichever index was asked for.
                AddonPrefs.showAlert(this, getString(R.string.error_title_can_not_purchase_the_item),
                    getString(R.string.error_message_already_bought));
                ownedSkusError = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // セットシナリオを購入する場合
                if (pendingStoryIndex == 0) {
                    AddonPrefs.showAlert(this, getString(R.string.error_title_can_not_purchase_the_item),
                        getString(R.string.error_message_already_bought_others));
                    ownedSkusError = true;
                }
                else if (i == pendingStoryIndex) {
                    AddonPrefs.showAlert(this, getString(R.string.error_title_can_not_purchase_the_item),
                        getString(R.string.error_message_already_bought));
                    ownedSkusError = true;
                }
                break;
            default:
                break;
            }

            if (ownedSkusError) {
                break;
            }

        }

        // With no conflict the purchase starts; purchaseStorySet and purchaseStory still check the
        // local flags first. For example, pendingStoryIndex 3 with only story 2 owned leads to
        // purchaseStory(3).
        if (!ownedSkusError) {
            switch (pendingStoryIndex) {
            case 0:
                purchaseStorySet();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                purchaseStory(pendingStoryIndex);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onPurchaseFailure(BillingResult result, Purchase purchase) {

        super.onPurchaseFailure(result, purchase);

        // Only response code 7 gets the already-bought alert; every other code gets only the base
        // class handling.
        switch (result.getResponse()) {
        case 7:
            AddonPrefs.showAlert(this, getString(R.string.error_title_can_not_purchase_the_item),
                getString(R.string.error_message_already_bought));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onInventoryReceived(Inventory inventory) {

        super.onInventoryReceived(inventory);

        // インベントリーの結果を確認する
        LogUtil.log(logTag, "Google Playにて購入済みの商品を確認します");

        // Inventories that arrive before onCreate has built the catalog are ignored.
        if (this.storyManager == null) {
            return;
        }

        // A restore takes precedence over a pending history check.
        if (restoreRequested) {
            handleInventory(inventory);
        }
        else if (historyCheckPending) {
            // The flag is cleared before handling, so a second inventory does not start another
            // purchase.
            historyCheckPending = false;
            handleOwnedItems(inventory);
        }

    }

    @Override
    protected void onConsumeSuccess(Purchase purchase) {

        super.onConsumeSuccess(purchase);

        // Only logs; a consume is used by the debug paths in restoreStories and onPurchaseSuccess.
        LogUtil.log(logTag, "購入履歴情報を削除しました: " + purchase.getSku());

    }

    @Override
    public void onPurchaseVerified(Purchase purchase, String status) {

        LogUtil.log(logTag, "Response from Server: " + status);

        // Any status containing "OK" counts as verified, such as the fixed JSON built in
        // onPurchaseSuccess. A null status gets the failure toast.
        if (status != null && status.contains("OK")) {
            recordPurchase(purchase.getSku());
        }
        else {
            Toast.makeText(appContext, "サーバにて購入確認ができませんでした。", Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    protected void onPurchaseSuccess(Purchase purchase, String purchase_data, String signature) {

        super.onPurchaseSuccess(purchase, purchase_data, signature);

        // A null purchase stops here, after the base class has handled it.
        if (purchase == null) {
            return;
        }

        if (googlePlayEnabled2) {

            AddonProduct product = null;

            if (this.storyManager != null) {
                product = this.storyManager.findProduct(purchase.getSku());
            }

            // The product may be null when the catalog is missing or the SKU is unknown; it is
            // passed on as it is.
            new PaymentRequester(appContext, product).send();

            // 購入をサーバで確認する
            AddonPurchaseVerifier verifier = new AddonPurchaseVerifier(appContext);
            // The server's answer comes back through onPurchaseVerified, because this activity is
            // the callback.
            verifier.setCallback(this);
            verifier.verifyPurchase(purchase, purchase_data, signature);

            // Consuming is only requested after verification has been started, so the verifier
            // already has the purchase data.
            if (debugMode) {
                consume(purchase);

                LogUtil.log(logTag, "It is debug codes that consume product below:-");
            }

            LogUtil.log(logTag, "--- Purchase ---\n" + purchase.toString());
            LogUtil.log(logTag, "--- JSON ---\n" + purchase_data);
            LogUtil.log(logTag, "--- Signature ---\n" + signature);
        }
        else { // it is DEBUG code

            LogUtil.log(logTag, "It is debug codes that access Example common api payment.");

            AddonProduct product = null;

            if (this.storyManager != null) {
                product = this.storyManager.findProduct(purchase.getSku());
            }

            new PaymentRequester(appContext, product).send();

            // This fixed status contains "OK", so onPurchaseVerified always records the purchase
            // on this path.
            String status = "{\"CODE\":0,\"STATUS\":\"OK\"}";

            onPurchaseVerified(purchase, status);
        }
    }

    @Override
    public void onDownloadFinished(AddonProduct product) {

        AsyncTask decompressTask = new AddonDecompressTask(this);

        // A null product is ignored, and the monitoring and completion receiver stay registered.
        if (product != null) {

            if (this.connectionHelper != null) {
                this.connectionHelper.stopMonitoring();
                this.connectionHelper.setListener(null);
            }

            if (this.downloader != null) {

                this.downloader.unregisterCompletionReceiver();

                // Decompression runs on the AsyncTask, away from the UI thread; the dialog stays
                // up until onDecompressFinished dismisses it.
                decompressTask.execute(new AddonProduct[] { product });
            }
        }
    }

    public void onDecompressFinished(AddonProduct product, boolean succeeded) {

        // The dialog is dismissed whether decompression succeeded or failed.
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }

        if (succeeded) {

            LogUtil.log(logTag, "圧縮ファイルを解凍完了 ");

            if (product != null) {

                int index = product.getIndex();

                // Without the set, each finished story updates its own button and may resume a
                // pending restore scan.
                if (!storyManager.isAddonEnabled(0)) {
                    updateStoryButtons(product.getIndex());

                    if (restoreRequested && pendingInventory != null) {

                        // The scan resumes after the finished index, up to 4. For example, index 2
                        // rescans from 3, while index 4 counts as finished and clears the restore
                        // state.
                        boolean finished = (index + 1 <= 4)
                            ? restoreStories(pendingInventory, index + 1)
                            : true;

                        if (finished) {
                            restoreRequested = false;
                            pendingInventory = null;
                        }
                    }
                }
                else {

                    // With the set owned, downloads chain one at a time: finishing story 2 starts
                    // 3, finishing 3 starts 4, and finishing 4 ends the chain.
                    if ((this.storyManager != null) &&
                        (this.downloader != null)) {

                        switch (index) {
                        case 2:
                            downloadStory(storyManager.getSku(3));
                            break;
                        case 3:
                            downloadStory(storyManager.getSku(4));
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
        else {
            LogUtil.log(logTag, "圧縮ファイルを解凍失敗終了 ");

            Toast.makeText(this.appContext, "追加シナリオ処理が失敗しました", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

        // Only warns; it does not cancel the download, and regaining the connection shows nothing.
        if (!isConnected) {
            Toast.makeText(this.appContext, "ファイルダウンロード中にネットワークが利用できなくなりました。",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onInventoryFailure(Inventory inventory) {

        super.onInventoryFailure(inventory);

        // Both flags are cleared, so the next successful inventory is not mistaken for this failed
        // restore or history check.
        restoreRequested = false;
        historyCheckPending = false;

        Toast.makeText(
            this.appContext,
            "Google Playへの問い合わせが失敗しました。\n" + "ネットワークが繋がる場所にて再度試してください",
            Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Buttons dimmed to 0.4 by updateStoryButtons or onCreate are treated as disabled even if
        // they still have a listener.
        if (view.getAlpha() <= 0.4f) {
            return;
        }

        switch (id) {
        case R.id.btn_addon_story_set:
            // Every purchase button needs a live connection, because the next step asks Google
            // Play for the purchase history.
            if ((this.connectionHelper == null) ||
                !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で購入してください",
                    Toast.LENGTH_LONG).show();
                return;
            }

            startHistoryCheck(0);
            break;

        case R.id.btn_addon_story1:
            if ((this.connectionHelper == null) //
                || !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で購入してください", Toast.LENGTH_LONG).show();

                return;
            }

            {
                // Each button passes its catalog index; handleOwnedItems later uses it to decide
                // what to buy.
                int index = 1;
                startHistoryCheck(index);
            }
            break;

        case R.id.btn_addon_story2:
            if ((this.connectionHelper == null) //
                || !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で購入してください", Toast.LENGTH_LONG).show();

                return;
            }

            {
                int index = 2;
                startHistoryCheck(index);
            }
            break;

        case R.id.btn_addon_story3:
            if ((this.connectionHelper == null) //
                || !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で購入してください", Toast.LENGTH_LONG).show();

                return;
            }

            {
                int index = 3;
                startHistoryCheck(index);
            }
            break;

        case R.id.btn_addon_story4:
            if ((this.connectionHelper == null) //
                || !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で購入してください", Toast.LENGTH_LONG).show();

                return;
            }

            {
                int index = 4;
                startHistoryCheck(index);
            }
            break;

        case R.id.btn_addon_back:
            returnToMain2();
            break;

        case R.id.btn_addon_restore:

            if ((this.connectionHelper == null) //
                || !this.connectionHelper.isConnected()) {
                Toast.makeText(this, "ネットワークが利用できません。ネットワークの利用できる環境で復元してください", Toast.LENGTH_LONG).show();

                return;
            }

            LogUtil.log(logTag, "Google Playにて購入状況をチェックし、購入済みのシナリオをダウンロードする");
            Toast.makeText(this, "Google Playにて購入状況をチェックし、購入済みのシナリオをダウンロードします", Toast.LENGTH_LONG)
                .show();

            // The flag must be set before checkGooglePlayPurchases, because the inventory it leads
            // to is routed by this flag.
            restoreRequested = true;
            checkGooglePlayPurchases();
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Asks for garbage collection before the full-screen background bitmap is decoded.
        System.gc();

        rootView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(
            R.layout.activity_addon2, null);

        setContentView(rootView);

        appContext = getApplicationContext();

        Intent intent = getIntent();

        if (intent != null) {
            storyNumber = intent.getIntExtra(this.storyExtraKey, 1);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
        // background's memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;
        options.inPurgeable = true;

        ImageView splashView = (ImageView) findViewById(R.id.bg_splash);
        splashView
            .setImageBitmap(BitmapFactory
                .decodeResource(getResources(), R.drawable.bg_block, options));

        String name = "bg_header_0" + storyNumber;

        // getIdentifier returns 0 when no drawable has this name, and the header image is then
        // left as the layout sets it.
        int drawId = getResources().getIdentifier(name, "drawable", getPackageName());

        if (drawId != 0) {
            ImageView backImageView = (ImageView) findViewById(R.id.main_view2);
            backImageView.setImageResource(drawId);
        }

        ImageView titleImageView = (ImageView) findViewById(R.id.main_view1);
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleImageView.getLayoutParams();

        // Width and height are both scaled by screen width, which keeps the 269 by 49 aspect
        // ratio.
        titleParams.width = DisplayUtil.scaleForWidth(this, 269);
        titleParams.height = DisplayUtil.scaleForWidth(this, 49);

        titleImageView.setLayoutParams(titleParams);

        // These flags are read before any purchase callback can run, because every later branch
        // depends on them.
        googlePlayEnabled2 = getResources().getBoolean(R.bool.googleplay_enable);

        debugMode = getResources().getBoolean(R.bool.debug_code_enable);

        debugConsume = getResources().getBoolean(R.bool.debug_consume_enable);

        // The monitor, catalog and downloader are created before the buttons are set up, because
        // the button states below read the catalog.
        connectionHelper = new NetworkMonitor(appContext);

        storyManager = new AddonCatalog(appContext);

        this.downloader = new ConanDownloader(appContext);
        this.downloader.setListener(this);

        ImageButton button = null;

        // セットシナリオ
        {
            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story_set));

            if (button != null) {

                // An owned set shows its done icon; otherwise the set stays tappable only while
                // none of the four single stories is enabled, and is dimmed if any is.
                if (this.storyManager.isAddonEnabled(0)) {
                    this.releaseButton(button);
                    button.setImageDrawable(this.storyManager.getDoneIcon(0));
                }
                else {
                    if (!this.storyManager.isAddonEnabled(1) &&
                        !this.storyManager.isAddonEnabled(2) &&
                        !this.storyManager.isAddonEnabled(3) &&
                        !this.storyManager.isAddonEnabled(4)) {
                        button.setOnClickListener(this);
                    }
                    else {
                        button.setAlpha(0.4f);
                    }
                }

            }
        }

        // story 1
        {
            int index = 1;

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story1));

            if (button != null) {

                // Each single story shows its done icon if owned, is dimmed when the set is owned,
                // and is tappable otherwise. The same pattern repeats for stories 2 to 4 below.
                if (this.storyManager.isAddonEnabled(index)) {
                    this.releaseButton(button);
                    button.setImageDrawable(this.storyManager.getDoneIcon(index));
                }
                else {

                    if (this.storyManager.isAddonEnabled(0)) {
                        button.setAlpha(0.4f);
                    }
                    else {
                        button.setOnClickListener(this);
                    }

                }

            }
        }

        // story 2
        {
            int index = 2;

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story2));

            if (button != null) {

                if (this.storyManager.isAddonEnabled(index)) {
                    this.releaseButton(button);
                    button.setImageDrawable(this.storyManager.getDoneIcon(index));
                }
                else {

                    if (this.storyManager.isAddonEnabled(0)) {
                        button.setAlpha(0.4f);
                    }
                    else {
                        button.setOnClickListener(this);
                    }

                }

            }

        }

        // story 3
        {
            int index = 3;

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story3));

            if (button != null) {

                if (this.storyManager.isAddonEnabled(index)) {
                    this.releaseButton(button);
                    button.setImageDrawable(this.storyManager.getDoneIcon(index));
                }
                else {

                    if (this.storyManager.isAddonEnabled(0)) {
                        button.setAlpha(0.4f);
                    }
                    else {
                        button.setOnClickListener(this);
                    }

                }

            }

        }

        // story 4
        {
            int index = 4;

            button = ((ImageButton) rootView.findViewById(R.id.btn_addon_story4));

            if (button != null) {

                if (this.storyManager.isAddonEnabled(index)) {
                    this.releaseButton(button);
                    button.setImageDrawable(this.storyManager.getDoneIcon(index));
                }
                else {

                    if (this.storyManager.isAddonEnabled(0)) {
                        button.setAlpha(0.4f);
                    }
                    else {
                        button.setOnClickListener(this);
                    }

                }

            }

        }

        button = (ImageButton) rootView.findViewById(R.id.btn_addon_back);
        if (button != null) {
            LinearLayout.LayoutParams backParams = (LinearLayout.LayoutParams) button.getLayoutParams();

            // The back button is sized from a 120 by 68 design, scaled by screen width like the
            // title.
            backParams.width = DisplayUtil.scaleForWidth(this, 120);
            backParams.height = DisplayUtil.scaleForWidth(this, 68);

            button.setLayoutParams(backParams);

            button.setOnClickListener(this);
        }

        button = (ImageButton) rootView.findViewById(R.id.btn_addon_restore);
        if (button != null) {
            // Restore is always tappable; onClick checks the connection only when it is pressed.
            button.setOnClickListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the back button, so the story number is passed back,
        // and returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain2();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the activity becomes visible, including after returning
        // from another screen.
        Cosmic4.getInstance().trackView(this);
    }
}
