/*
 * Callback that PaymentTask invokes when a payment report has been attempted.
 */
package jp.co.obraria.utilities;

public interface CompletionListener {
	public void onComplete();
}
