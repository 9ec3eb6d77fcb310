/*
 * Runs on the Cosmic4 handler's thread after a positive install check, building the install URL
 * and passing it to launchBrowser.
 */
package com.welnofen.sdk.android;

class InstallBrowserRunnable implements Runnable {
	final InstallCheckRunnable checkTask;

	InstallBrowserRunnable(InstallCheckRunnable checkTask) {
		this.checkTask = checkTask;
	}

	@Override
	public void run() {
		checkTask.cosmic4.launchBrowser(checkTask.cosmic4.installUrl());
	}
}
