/*
 * Reports app and device details to a web API in the background. buildParams gathers the stored
 * identifier, app version, OS version and device model into JSON. send encodes that JSON with
 * Codec and hands it to an ApiTask, which calls returnToMain on the listener when it finishes.
 * ApiTask reads context, host, path and completionListener directly, so they stay package-private,
 * and the listener must be set before send.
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

public class ApiRequester {
	Context context = null;
	WebApiBase apiClient = null;

	String host = "";
	String path = "api/gyakuten/access";

	private String appType = "2";

	ApiCompletionListener completionListener = null;
	/**
	 * Each requester holds one task, and an AsyncTask can execute only once, so a second send on
	 * the same requester throws IllegalStateException.
	 */
	private AsyncTask task = new ApiTask(this);
	
	public ApiRequester(Context context) {
		this.context = context;
		
		boolean isDebug = context.getResources().getBoolean(R.bool.debug_code_enable);
		host = "api.service.example";
		// When the debug resource flag is true the host gets a "test." prefix, so
		// api.service.example becomes test.api.service.example.
		if(isDebug){
			host = "test." + host;
		}
	}

	private String buildParams() {
		UserIdentityStore store = new UserIdentityStore(context);

		String appVersion = null;
		try {
			// If the package lookup fails, app_version goes into the map as null.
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

		return JsonEncoder.encode(values);
	}
	
	public void send(){		
		// 接続環境があるか確認
		NetworkChecker networkChecker = new NetworkChecker();
		boolean isConnected = networkChecker.isConnected(context);
		// While offline, nothing is sent and returnToMain is called at once.
		if(isConnected){
			// The whole JSON is Codec-encoded and sent as a single "param=..." value.
			String params[] = {
				"param=" + Codec.encode(this.buildParams())
			}; 
			task.execute(params);
		} else if(completionListener != null){
			completionListener.returnToMain();
		}
	}
	
	public void setCompletionListener(ApiCompletionListener listener){
		this.completionListener = listener;
	}
}
