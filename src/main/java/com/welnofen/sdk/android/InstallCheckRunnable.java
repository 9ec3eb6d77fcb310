package com.welnofen.sdk.android;

class InstallCheckRunnable implements Runnable {
	final Cosmic4 cosmic4;

	InstallCheckRunnable(Cosmic4 cosmic4) {
		this.cosmic4 = cosmic4;
	}

	@Override
	public void run() {
		if (cosmic4.show_browser) {
			boolean check = cosmic4.installCheck();
			if (check)
				cosmic4.handler.post(new InstallBrowserRunnable(this));
		}
	}
}
