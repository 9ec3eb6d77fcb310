/*
 * Passes each connectivity broadcast on to NetworkMonitor's listener as a single connected flag,
 * and skips it when no listener is set.
 */
package jp.co.obraria.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * NetworkMonitor's receiver: tells the owner's listener whether a connection is available after a connectivity broadcast.
 */
class ConnectivityReceiver extends BroadcastReceiver {
	final NetworkMonitor owner;

	ConnectivityReceiver(NetworkMonitor owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(owner.listener != null){
			// A missing EXTRA_NO_CONNECTIVITY defaults to false, which reports connected.
			owner.listener.onConnectivityChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		}
	}
}
