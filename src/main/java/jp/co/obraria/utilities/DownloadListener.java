/*
 * Callback that receives the add-on product whose download has finished.
 */
package jp.co.obraria.utilities;

import jp.co.obraria.conannara.inapppurchase.AddonProduct;

public interface DownloadListener {
	public void onDownloadFinished(AddonProduct downloadedItem);
}
