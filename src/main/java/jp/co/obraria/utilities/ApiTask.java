/*
 * Performs the access request off the main thread through a new WebApiBase. Back on the main
 * thread it calls the owner's returnToMain listener, whether or not the request succeeded.
 */
package jp.co.obraria.utilities;

import android.os.AsyncTask;

class ApiTask extends AsyncTask {
	final ApiRequester owner;

	ApiTask(ApiRequester owner) {
		super();
		this.owner = owner;
	}

	protected String doRequest(String... params) {
		String result = null;

		// Each run stores a fresh client on the owner.
		owner.apiClient = new WebApiBase(owner.context, owner.host);
		try {
			result = owner.apiClient.request(owner.path, params);
		} catch (Exception e) {
			// Any failure leaves result null, and finishRequest still notifies the listener.
			e.printStackTrace();
		}
		
		return result;
	}

	protected void finishRequest(String response) {
		super.onPostExecute(response);

		if(owner.completionListener != null){
			owner.completionListener.returnToMain();
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return doRequest((String[]) params);
	}
	
	@Override
	protected void onPostExecute(Object response) {
		finishRequest((String) response);
	}
}
