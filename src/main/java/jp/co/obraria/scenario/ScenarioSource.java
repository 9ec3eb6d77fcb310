package jp.co.obraria.scenario;

import android.graphics.Bitmap;

/**
 * Scene data for one scenario; Scenario gets an instance from StorageFactory and passes the
 * current chapter to getSceneCount.
 */
public interface ScenarioSource {
	void clearCache();
	int getCount();
	int getSceneCount(int range);
	String getName(int entry);
	String getLabel(int index);
	String getTitle();
	void setTitle(String subtitle);
	String getSubtitle2();
	int getVersion();
	Bitmap loadBitmap(String tag);
	Bitmap loadThumbnail(String label);
	boolean isImageAvailable(String tag);
	String getPath();
	boolean isAvailable(String label);
	void setChapter(int range);
	int getChapter();
	void setEpisode(int index);
	int getEpisode();
}
