/*
 * Base Activity for in-app purchases. onCreate loads the key, package name, payload and messages
 * from resources, checks that billing is available and starts BillingHelper setup, whose result
 * arrives in SetupListener. Subclasses call returnToMain, startPurchase and consume, and get the
 * outcomes through empty protected hooks that InventoryListener, PurchaseListener and
 * ConsumeListener call back into. A Google Play purchase returns in onActivityResult, where the
 * signature is checked before onPurchaseSuccess runs. When the googleplay_enable flag is off,
 * startPurchase builds a purchase from test strings and calls onPurchaseSuccess directly.
 */
package jp.co.obraria.utilities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.billing.BillingHelper;
import com.billing.BillingResult;
import com.billing.OnConsumeFinishedListener;
import com.billing.OnInventoryQueriedListener;
import com.billing.OnPurchaseFinishedListener;
import com.billing.Inventory;
import com.billing.Purchase;
import com.billing.check.BillingAvailabilityChecker;

import jp.co.obraria.conannara.R;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * GooglePlayのAPIを扱うActivityクラス<br>
 * このクラスを継承することでIABの処理を記述する記述することが可能
 */
public class BillingActivity extends ResourceActivity {

    /**
     * Log tag for messages written by this class.
     */
    private final String tag3 = "BillingActivity";

    /** IAB対応しているか */
    private boolean billingSupported = false;

    /** IABの処理を行うためのヘルパ */
    protected BillingHelper billingHelper = null;

    /** IABの商品情報 */
    private Inventory inventory = null;

    /** IABの購入情報 */
    private Purchase purchase = null;

    /** アプリケーションの公開鍵 */
    public String publicKey = null;

    /** パッケージ名 */
    public String packageName = null;

    /** Payloadの値 */
    public String payload = null;

    /**
     * Static, so every instance shares it and the latest onCreate sets it; it chooses between the
     * Google Play flow and the test flow in startPurchase, and gates consume.
     */
    private static boolean googlePlayEnabled = false;

    // 以下テスト用の定数
    private static String testSignature = null;
    /**
     * Static like the flag above; filled in onCreate and read only by the test branch of
     * startPurchase.
     */
    private static String testToken = null;
    private static String testPayload = null;

    // エラーまたはログメッセージに関する定数
    public String thanksMessage = null;
    public String invalidPackageNameMessage = null;
    public String setupProblemMessage = null;
    public String notSupportedMessage = null;
    public String queryFailedMessage = null;
    public String purchaseFailedMessage = null;

    /**
     * Log texts loaded in onCreate for the helper creation and setup steps.
     */
    public String createHelperLog = null;
    public String startSetupLog = null;
    public String finishSetupLog = null;
    public String setupSuccessLog = null;

    /**
     * コンストラクタ
     */
    public BillingActivity() {
    }

    /**
     * 商品情報の問い合わせを開始する
     */
    public void returnToMain() {
        // The query runs asynchronously: InventoryListener stores the result with setInventory and
        // calls onInventoryReceived, or calls onInventoryFailure. Any exception from starting the
        // query only shows a toast.
        if (billingHelper != null) {
            try {
                billingHelper.queryInventory(inventoryListener);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "課金処理を取りやめています。\nしばらくお待ちください", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param result
     * @param purchase
     */
    protected void onPurchaseFailure(BillingResult result, Purchase purchase) {
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param inventory
     */
    protected void onInventoryReceived(Inventory inventory) {
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param purchase
     */
    protected void onConsumeSuccess(Purchase purchase) {
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param purchase
     * @param purchaseData
     * @param purchaseSinature
     */
    protected void onPurchaseSuccess(Purchase purchase, String purchaseData, String purchaseSinature) {
    }

    /**
     * エラーログ出力
     *
     * @param errorMessage
     */
    void logError(String errorMessage) {
        LogUtil.debug("BillingActivity", "**** Error: " + errorMessage);
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param inventory
     */
    protected void onInventoryFailure(Inventory inventory) {
    }

    /**
     * 継承先Activityで必ず実装するメソッド
     *
     * @param purchase
     */
    protected void onConsumeFailure(Purchase purchase) {
    }

    /**
     * 購入処理
     *
     * @param sku Item-sku
     */
    public void startPurchase(String sku) {
        // Without a helper nothing is launched and only a log line is written.
        if (billingHelper == null) {
            LogUtil.debug("BillingActivity", "IABヘルパーが初期化されていない");
            logError(notSupportedMessage);
        } else {
            String payload = this.payload;
            // Request code 4097 must match the case in onActivityResult, which is where the result
            // is verified. An IllegalStateException from the helper shows a wait toast, and
            // nothing is launched.
            if (billingHelper != null && googlePlayEnabled) {
                try {
                    billingHelper.launchPurchase(this, sku, "inapp", 4097, purchaseListener, payload);
                } catch (IllegalStateException ex) {
                    Toast.makeText(getApplicationContext(), "処理中です。しばらくお待ちください", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 簡易テスト用
                Purchase purchaseData = null;
                // Test branch: builds purchase JSON from fixed fields, packageName, the sku and
                // the test payload and token strings. It passes the JSON with the test signature
                // to onPurchaseSuccess, with no Google Play call and no signature check.
                try {
                    StringBuffer buf = new StringBuffer();
                    buf.append("{")
                            .append("\"orderId\":\"12999763169054705758.1387852671978967\",")
                            .append("\"packageName\":\"").append(packageName).append("\",")
                            .append("\"productId\":\"").append(sku).append("\",")
                            .append("\"purchaseTime\":201402061206915,")
                            .append("\"purchaseState\":0,")
                            .append("\"developerPayload\":\"").append(testPayload).append("\",")
                            .append("\"purchaseToken\":\"").append(testToken).append("\"")
                            .append("}")
                    ;
                    purchaseData = new Purchase("inapp", buf.toString(), testSignature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onPurchaseSuccess(purchaseData, purchaseData.toString(), testSignature);
            }
        }
    }

    /**
     * 商品情報のセット(同期)
     *
     * @param iri
     */
    public void setInventory(Inventory iri) {
        // Called by InventoryListener after a successful query; the stored inventory is private to
        // this class.
        this.inventory = iri;
    }

    /**
     * 購入情報の消費
     *
     * @param purchase
     */
    public void consume(Purchase purchase) {
        // When the flag is off, nothing is consumed and ConsumeListener is never called, so
        // neither consume hook runs.
        if (billingHelper == null) {
            LogUtil.debug(tag3, "IABヘルパーが初期化されていない");
            logError(notSupportedMessage);
        } else if (billingHelper != null && googlePlayEnabled) {
            // 消費
            try {
                // The result arrives in ConsumeListener, which calls onConsumeSuccess or
                // onConsumeFailure.
                billingHelper.consume(purchase, consumeListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by PurchaseListener with null after a failure and with the purchase after a success.
     */
    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug("BillingActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Only the purchase request code is handled; any other code stops after the superclass
        // call.
        switch (requestCode) {
            case 4097:
                LogUtil.debug("BillingActivity", "Purchase transaction result :" + BillingHelper.getResponseDescription(resultCode));
                // The helper sees the result first. Only when it reports the result as handled are
                // the purchase data and signature read from the intent extras and checked here.
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // IABヘルパーで処理できなかった場合
                    LogUtil.debug("BillingActivity", "onActivityResult handled by IABUtil failure.");
                } else {
                    LogUtil.debug("BillingActivity", "Purchase transaction has done.");
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (purchaseData != null) {
                        LogUtil.debug("BillingActivity", purchaseData.toString());
                    } else {
                        LogUtil.debug("BillingActivity", "Purchase_data is null");
                    }

                    String purchaseSinature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (purchaseSinature != null) {
                        LogUtil.debug("BillingActivity", purchaseSinature.toString());
                    } else {
                        LogUtil.debug("BillingActivity", "signature is null");
                    }

                    try {
                        // onPurchaseSuccess runs only when data is present and its signature
                        // verifies against publicKey; a missing or bad signature is only logged.
                        if (purchaseData != null && verifyPurchase(purchaseData, purchaseSinature)) {
                            Purchase purchase = new Purchase("inapp", purchaseData, purchaseSinature);
                            this.onPurchaseSuccess(purchase, purchaseData, purchaseSinature);
                        } else {
                            LogUtil.debug("BillingActivity", "Purchase is failure");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 購入データの署名をアプリケーションの公開鍵で検証する
     *
     * @param signedData 購入データ
     * @param signature  署名
     * @return 署名が正しい場合true
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing key or a null or empty signature fails at once, without trying to verify.
        if (publicKey == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            // publicKey holds a Base64 X.509-encoded RSA key. The signature is Base64 SHA1withRSA
            // over the UTF-8 bytes of the purchase JSON exactly as received, so that string must
            // not be changed before this call. Any decoding or crypto exception returns false.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.debug("BillingActivity", "signature verification failed");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // When getResources returns null, every field below stays null and googlePlayEnabled keeps
        // its previous value.
        if (resources != null) {
            // 以下リソースから公開鍵やパッケージ名等を取得する
            publicKey = resources.getString(R.string.application_public_key);
            packageName = resources.getString(R.string.package_name);
            payload = resources.getString(R.string.payload);
            // テスト用文字列取得
            testSignature = resources.getString(R.string.test_signature);
            testToken = resources.getString(R.string.test_token);
            testPayload = resources.getString(R.string.test_payload);

            // エラーメッセージ等のセット
            thanksMessage = resources.getString(R.string.error_msg_thanks);
            invalidPackageNameMessage = resources.getString(R.string.error_msg_invalid_package_name);
            setupProblemMessage = resources.getString(R.string.error_msg_problem_setting_up_in_app_billing);
            notSupportedMessage = resources.getString(R.string.error_msg_in_app_billing_not_support);
            queryFailedMessage = resources.getString(R.string.error_msg_failed_to_query_inventry);
            purchaseFailedMessage = resources.getString(R.string.error_msg_failed_to_purchase);

            // IAB処理のログ用文字列
            createHelperLog = resources.getString(R.string.log_msg_create_iab_helper);
            startSetupLog = resources.getString(R.string.log_msg_starting_setup_iab_helper);
            finishSetupLog = resources.getString(R.string.log_msg_finished_setup_iab_helper);
            setupSuccessLog = resources.getString(R.string.log_msg_setup_successful);

            // googleplayを使ってお金払うかどうかのフラグ
            googlePlayEnabled = resources.getBoolean(R.bool.googleplay_enable);
        }

        // IABを利用可能かどうかチェック
        final BillingAvailabilityChecker billingAbstract = new BillingAvailabilityChecker();
        // The result only decides whether startSetup is called below.
        billingSupported = billingAbstract.isAvailable(getApplicationContext());

        // IABヘルパーの初期化（非同期）
        String base64EncodedPublicKey = publicKey;

        // パッケージ名のチェック
        if (!getPackageName().startsWith(packageName)) {
            // Checks that the installed package id starts with the package_name resource. A
            // mismatch ends onCreate with an exception carrying invalidPackageNameMessage, before
            // any helper exists.
            throw new RuntimeException(invalidPackageNameMessage);
        }

        // IAB処理
        LogUtil.debug(tag3, createHelperLog);
        // The helper is created even when billing is unavailable, so returnToMain, startPurchase
        // and consume still find a non-null helper; only startSetup is skipped.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        // Debug logging follows the same googleplay_enable resource as the purchase-mode flag.
        boolean mDebugLog = resources.getBoolean(R.bool.googleplay_enable);
        billingHelper.enableDebugLogging(mDebugLog);
        // IABが利用可能な場合
        if (billingSupported) {
            LogUtil.debug(tag3, startSetupLog);
            // Setup finishes asynchronously, and SetupListener only logs a failure, so no hook
            // tells a subclass whether setup worked.
            billingHelper.startSetup(new SetupListener(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug(tag3, "Destroying helper");
        // Setting the field to null after dispose means returnToMain, startPurchase and consume no
        // longer reach the disposed helper.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * 商品情報受け取り用のリスナ
     */
    private OnInventoryQueriedListener inventoryListener = new InventoryListener(this);

    /**
     * 購入時のリスナ
     */
    private OnPurchaseFinishedListener purchaseListener = new PurchaseListener(this);

    /**
     * Like the two listeners above, this one is created with the activity and holds it, so its
     * callbacks reach the hooks of this instance or its subclass.
     */
    private OnConsumeFinishedListener consumeListener = new ConsumeListener(this);
}
