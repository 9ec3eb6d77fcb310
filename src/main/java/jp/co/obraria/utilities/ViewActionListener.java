package jp.co.obraria.utilities;

import android.view.View;

/**
 * Callback taking an integer action code and the view it applies to.
 */
public interface ViewActionListener {
	public void onAction(int action,View view);
}
