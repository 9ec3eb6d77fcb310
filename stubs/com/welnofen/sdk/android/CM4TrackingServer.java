// Stand-in for part of the outside ad-tracking SDK (com.welnofen.sdk.android): the tracking service is
// not rebuilt; this keeps the logs it is handed and sends nothing.
package com.welnofen.sdk.android;

import java.util.ArrayList;
import java.util.List;

public class CM4TrackingServer {

	private static CM4TrackingServer instance = null;

	private final List<CM4TrackLog> logs = new ArrayList<CM4TrackLog>();

	public static synchronized CM4TrackingServer getInstance() {
		if (instance == null) {
			instance = new CM4TrackingServer();
		}
		return instance;
	}

	public synchronized void addLog(CM4TrackLog log) {
		logs.add(log);
	}

	/** The logs handed in so far (for tests). */
	public synchronized List<CM4TrackLog> getLogs() {
		return new ArrayList<CM4TrackLog>(logs);
	}
}
