/*
 * Runs on a background thread started by trackInstall; if show_browser is set and installCheck
 * succeeds, it posts InstallBrowserRunnable to the Cosmic4 handler.
 */
package com.welnofen.sdk.android;

class InstallCheckRunnable implements Runnable {
	final Cosmic4 cosmic4;

	InstallCheckRunnable(Cosmic4 cosmic4) {
		this.cosmic4 = cosmic4;
	}

	@Override
	public void run() {
		if (cosmic4.show_browser) {
			if (cosmic4.installCheck())
				cosmic4.handler.post(new InstallBrowserRunnable(this));
		}
	}
}
