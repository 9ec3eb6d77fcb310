/*
 * Holds the system ConnectivityManager and the active network info read at construction.
 * startMonitoring registers a ConnectivityReceiver for connectivity broadcasts, and stopMonitoring
 * removes it. The receiver is given this monitor, and the listener is package-private for its use.
 */
package jp.co.obraria.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
	NetworkListener listener = null;

	private Context context = null;
	private ConnectivityManager connectivityManager = null;
	private NetworkInfo activeNetworkInfo = null;

	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	public NetworkMonitor(Context context) {
		this.context = context;
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 現在接続中のインフォメーションを取得
		if(this.connectivityManager != null){
			// isConnected reads this info, which is fetched only here and stays null when there is
			// no manager or no active network.
			this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
		}
	}
	
	public void setListener(NetworkListener listener){
		this.listener = listener;
	}
	
	public boolean isConnected(){
		boolean result = false;
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
			result = true;
		}
		
		return result;
	}
	
	public void startMonitoring(){
		if (context != null) {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(connectivityReceiver, intentFilter);
		}
	}
	
	public void stopMonitoring(){
		// ブロードキャストレシーバー登録解除
		if (context != null) {
			// Throws IllegalArgumentException unless startMonitoring registered the receiver
			// first.
			context.unregisterReceiver(connectivityReceiver);
		}
	}
}
