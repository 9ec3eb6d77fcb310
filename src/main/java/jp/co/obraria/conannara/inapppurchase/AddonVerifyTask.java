/*
 * Background task that sends the verification parameters to the server URL built from the
 * webapi_domain and webapi_verify resources, then hands the response to the owner's callback on
 * the UI thread.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.os.AsyncTask;

import jp.co.obraria.conannara.R;
import jp.co.obraria.utilities.WebApiBase;

class AddonVerifyTask extends AsyncTask<String, Void, String> {
	final AddonPurchaseVerifier owner;

	AddonVerifyTask(final AddonPurchaseVerifier owner) {
		this.owner = owner;
	}

	@Override
	protected String doInBackground(String... params) {
		String domain = owner.context.getResources().getString(R.string.webapi_domain);
		String verify = owner.context.getResources().getString(R.string.webapi_verify);
		String response = null;
		
		owner.apiClient = new WebApiBase(owner.context, domain);
		try {
			response = owner.apiClient.request(verify, params);
		} catch (Exception e){
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if( owner.callback != null ){
			owner.callback.onPurchaseVerified(owner.purchase, result);
		}
	}	
}
