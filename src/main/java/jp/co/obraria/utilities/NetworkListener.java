/*
 * Callback reporting whether a network connection is available after a change.
 */
package jp.co.obraria.utilities;

public interface NetworkListener {
	public void onConnectivityChanged(boolean hasConnection);
}
