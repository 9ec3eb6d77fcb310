/*
 * Extracts a downloaded add-on archive off the UI thread through the activity's downloader. It
 * then hands the product and the Boolean outcome back to the activity.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.os.AsyncTask;

import jp.co.obraria.utilities.LogUtil;

class AddonDecompressTask extends AsyncTask<AddonProduct, Void, Boolean> {
	final AddonActivity2 activity;
	private AddonProduct product = null;

	AddonDecompressTask(final AddonActivity2 activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(AddonProduct... params) {
		// Only the first product passed is decompressed. It is kept so onPostExecute can report
		// it.
		product = params[0];
					
		LogUtil.d("AddonActivity2", "\u5727\u7e2e\u30d5\u30a1\u30a4\u30eb\u3092\u89e3\u51cd\u4e2d " + product.getFileName());
		// The Boolean from extractZip becomes the task result, and any exception it throws is not
		// caught in this method.
		return activity.downloader.extractZip(product);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Runs on the UI thread, handing the product back together with the decompress result.
		activity.onDecompressFinished(product, result);
	}
}
