package jp.co.obraria.scenario;

import android.graphics.Bitmap;

/**
 * Scene data for one scenario; Scenario gets an instance from StorageFactory and passes the
 * current chapter to getSceneCount.
 */
public interface ScenarioSource {
	void clearCache();
	int getCount();
	int getSceneCount(int chapter);
	String getName(int index);
	String getLabel(int index);
	String getTitle();
	void setTitle(String name);
	String getSubtitle2();
	int getVersion();
	Bitmap loadBitmap(String imageName);
	Bitmap loadThumbnail(String imageName);
	boolean isImageAvailable(String eventImage);
	String getPath();
	boolean isAvailable(String itemImage);
	void setChapter(int chapter);
	int getChapter();
	void setEpisode(int episode);
	int getEpisode();
}
