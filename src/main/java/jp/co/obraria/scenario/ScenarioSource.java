package jp.co.obraria.scenario;

import android.graphics.Bitmap;

/**
 * Scene data for one scenario; Scenario gets an instance from StorageFactory and passes the
 * current chapter to getSeikaiCount.
 */
public interface ScenarioSource {
	void resetEpisode();
	int getMaxSeikai();
	int getSeikaiCount(int chapter);
	String getSubtitle(int index);
	String getEvent(int index);
	String getSynopsisFile();
	void setPlayerName(String name);
	String getPlayerName();
	int getEventTableSize();
	Bitmap loadBitmap(String imageName);
	Bitmap loadThumbnail(String imageName);
	boolean isEventImageAvailable(String eventImage);
	String getScenarioTitle();
	boolean isItemImageAvailable(String itemImage);
	void setChapter(int chapter);
	int getChapter();
	void setEpisode(int episode);
	int getEpisode();
}
