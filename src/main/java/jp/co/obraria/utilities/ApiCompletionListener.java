/*
 * Callback that ApiRequester and ApiTask invoke when an access report finishes or is skipped
 * offline.
 */
package jp.co.obraria.utilities;

public interface ApiCompletionListener {
	public void returnToMain();
}
