/*
 * Receives DownloadManager completion broadcasts for a ConanDownloader. On each one it clears the
 * owner's downloading flag and passes the owner's currentItem to the owner's listener.
 */
package jp.co.obraria.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DownloadCompleteReceiver extends BroadcastReceiver {
	final ConanDownloader owner;

	DownloadCompleteReceiver(ConanDownloader owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Matches the action by substring, and does not check a download ID.
		if(action.indexOf("DOWNLOAD_COMPLETE") != -1){
			owner.downloading = false;
			
			DebugLog.d("ConanDownloadManager", "Finished download ...: " + action);
			
			if(owner.listener != null){
				owner.listener.onDownloadFinished(owner.currentItem);
			}
		} else {
			DebugLog.d("ConanDownloadManager", "Finished download with error: " + action);
		}
	}
};
