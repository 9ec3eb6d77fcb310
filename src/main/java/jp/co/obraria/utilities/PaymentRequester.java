/*
 * Reports an add-on purchase to the payment API in the background. buildParams adds the product's
 * SKU, description and price to the same device fields the access report sends. send Codec-encodes
 * the JSON and runs a PaymentTask, which calls onComplete on completionListener. That field is
 * package-private and can only be set from this package.
 */
package jp.co.obraria.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import com.network.check.NetworkChecker;

import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;
import jp.co.obraria.common.json.JsonEncoder;
import jp.co.obraria.conannara.R;
import jp.co.obraria.conannara.inapppurchase.AddonProduct;

public class PaymentRequester {
	Context context = null;
	WebApiBase apiClient = null;

	private AddonProduct item = null;

	String host = "api.service.example";
	String path = "api/gyakuten/payment";

	private String appType = "2";

	CompletionListener completionListener = null;
	/**
	 * One AsyncTask per requester, so send can run only once; a second call throws
	 * IllegalStateException.
	 */
	private AsyncTask task = new PaymentTask(this);
	
	public PaymentRequester(Context context, AddonProduct item) {
		this.context = context;
		this.item = item;
		
		boolean isDebug = context.getResources().getBoolean(R.bool.debug_code_enable);
		// A debug build targets test.api.service.example instead.
		if(isDebug){
			host = "test." + host;
		}
	}

	private String buildParams() {
		new JsonEncoder();

		UserIdentityStore store = new UserIdentityStore(context);

		String appVersion = null;
		try {
			// A failed package lookup leaves app_version null in the map.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Map<String, String> values = new HashMap<String, String>();
		values.put("uuid",			store.getIdentifier());
		values.put("app_type",		appType);
		values.put("app_version",	appVersion);
		values.put("os_version",	Build.VERSION.RELEASE);
		values.put("device_name",	Build.MODEL);
		values.put("device_name",	Build.MODEL);

		// Without an item, only the device fields are sent.
		if(item != null){
			values.put("product_id",		item.getSku());
			values.put("product_name",		item.getDescription());
			// The price is sent as text from String.valueOf.
			values.put("payment_amount",	String.valueOf(item.getPrice()));
		}

		String result = JsonEncoder.encode(values);
		return result;
	}
	
	public void send(){
		// 接続環境があるか確認
		NetworkChecker networkChecker = new NetworkChecker();
		boolean isConnected = networkChecker.isConnected(context);
		// While offline, nothing is sent and completionListener is not called.
		if(isConnected){
			String params[] = {
				"param=" + Codec.encode(this.buildParams())
			}; 
			task.execute(params);
		}
	}
}
