// Stand-in for part of the outside ad-tracking SDK (com.welnofen.sdk.android): one tracking request.
package com.welnofen.sdk.android;

public class CM4TrackLog {

	private final String url;
	private final Cosmic4.TrackType type;

	public CM4TrackLog(String url, Cosmic4.TrackType type) {
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public Cosmic4.TrackType getType() {
		return type;
	}
}
