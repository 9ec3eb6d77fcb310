/*
 * Implementers get the page index and that page's view in one call.
 */
package jp.co.obraria.utilities;

import android.view.View;

/**
 * Callback taking the page scrolled to and that page's view.
 */
public interface PageChangedListener {
	public void onPageChanged(int page,View view);
}
