/*
 * Shared progress model for one numbered scenario: a chapter counter, an episode counter and a
 * scene counter, lists of event and item image paths, and per-chapter correct-answer lists, all
 * stored as strings through ScenarioStorage under keys suffixed with the scenario number.
 * advanceHanashi wraps the episode past 15 back to 1 and then calls advanceShou, which wraps the
 * chapter past 6 back to 1. saveSeikai reads all three counters and appends an entry to the
 * current chapter's list, so the counters must be set before it is called. Images are looked up in
 * the app's external download folder and decoded as RGB_565. The base versions of the title,
 * subtitle, event and synopsis methods log and return null or 0, leaving subclasses to supply that
 * data.
 */
package jp.co.obraria.scenario2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.obraria.utilities.DebugLog;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;

public class ScenarioBase implements ScenarioSource {
	private final String tag = "ConanScenarioBaseUtility";
	
	protected final String eventImagesKey = "eventImages";
	protected final String itemImagesKey = "itemImages";
	protected final String hanashiCountKey = "hanashiCount";
	protected final String shouCountKey = "shouCount";
	protected final String sceneCountKey = "sceneCount";
	protected final String seikaiKey = "seikai";

	/**
	 * Caps both the value getSeikaiCount returns and the chapter counter in advanceShou;
	 * maxHanashi plays the same role for the episode counter.
	 */
	private final int maxSeikai = 6;
	private final int maxHanashi = 15;
	/**
	 * initialIndex + minIndex is the value the counters restart at after wrapping, which is 1.
	 */
	private final int initialIndex = 0;
	private final int minIndex = 1;
	private final int defaultCount = 1;

	/**
	 * ScenarioStorage appends this to every key as "_n"; getPlayerName and setPlayerName pass 0
	 * instead, which keeps the key bare.
	 */
	private int scenarioNumber = 1;
	
	protected Context context = null;
	AddonCatalog purchaseManager = null;
	
	protected ScenarioBase (Context context, int scenarioNumber)
	{			
		this.context = context;
		this.scenarioNumber = scenarioNumber;
		// resolveImagePath asks this catalog for the scenario's folder name.
		purchaseManager = new AddonCatalog(this.context);
	}	

	/**
	 * Returns null when context is null. On an Exception or running out of memory it logs, runs GC
	 * and decodes once more, so a second failure propagates.
	 */
	private Bitmap decodeBitmapSafely(String path, BitmapFactory.Options options) {
		Bitmap decodedImage = null;

		if (context != null) {
			try {
				decodedImage = BitmapFactory.decodeFile(path, options);
			} catch (Exception | OutOfMemoryError e) {
				DebugLog.log(tag, e.getMessage());
				System.gc();
				decodedImage = BitmapFactory.decodeFile(path, options);
			}	
		}
		
		return decodedImage;
	}

	private String resolveImagePath(String name) {
		// The folder is the external-files Downloads directory, then the catalog's folder name,
		// then the two-digit scenario number, giving "<downloads><folder>/03/img/" for scenario 3;
		// context must be non-null here.
		String baseDir = String.format(
				Locale.US,
				"%s%s/%02d/img/",
				context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				purchaseManager.getFileDirectory(scenarioNumber),
				scenarioNumber
		);

		String imageName = name;
		// A leading underscore is stripped, so "a" and "_a" are checked against the same four
		// candidate files.
		if (imageName.startsWith("_")) {
			imageName = imageName.substring(1);
		}

		String pngPath = baseDir + imageName + ".png";
		String pngUnderscorePath = baseDir + "_" + imageName + ".png";
		String jpgPath = baseDir + imageName + ".jpg";
		String jpgUnderscorePath = baseDir + "_" + imageName + ".jpg";

		// Tries png before jpg, and the bare name before the underscored one; the result stays
		// null if none of the four files exists.
		String resolvedPath = null;
		if (new File(pngPath).exists()) {
			resolvedPath = pngPath;
		} else if (new File(pngUnderscorePath).exists()) {
			resolvedPath = pngUnderscorePath;
		} else if (new File(jpgPath).exists()) {
			resolvedPath = jpgPath;
		} else if (new File(jpgUnderscorePath).exists()) {
			resolvedPath = jpgUnderscorePath;
		}

		return resolvedPath;
	}
	
	/**
	 * 指定した章の正解数を取得する。最大値は6。
	 * @param chapter 章の番号
	 * @return 正解数
	 */
	@Override
	public int getSeikaiCount(int chapter)
	{
		// Counts entries in the correct-answer list for (chapter - 1), capped at 6. Eight stored
		// entries gives 6, and an unset list gives 0.
		int result = maxSeikai;
		// Chapter n reads the list stored under "seikai" + (n - 1), the same key saveSeikai uses
		// for that chapter.
		ArrayList<String> list = ScenarioStorage.loadList(context, scenarioNumber, seikaiKey + (chapter - 1));
		if (list == null)
		{
			result = 0;
		}
		else if (list.size() < maxSeikai)
		{
			result= list.size();
		}
		return result;
	}
	
	/**
	 * 正解数の最大値を返す。
	 * @return 6
	 */
	@Override
	public int getMaxSeikai()					{ return maxSeikai;}
	
	
	/** シーンカウントの保存
	 * @param sceneCount シーンの数
	 */
	public void setSceneCount(int sceneCount) {		ScenarioStorage.saveValue(context, scenarioNumber, sceneCountKey, sceneCount + "");}
	
	/** シーンカウントの取得
	 * @return シーンの数
	 */
	public int getSceneCount()
	{
		// Zero when nothing has been saved; a stored string that is not a number makes
		// Integer.valueOf throw NumberFormatException.
		Integer result = 0;
		String value = ScenarioStorage.loadValue(context, scenarioNumber, sceneCountKey);
		if (value != null)
		{
			result = Integer.valueOf(value);
		}
		return result;
	}
	
	/** シーンカウントをリセットする
	 */
	public void resetSceneCount()			{ ScenarioStorage.saveValue(context, scenarioNumber, sceneCountKey, "0");}
	
	/** イベント画像をリストに追加して保存
	 * @param imageFilePath 保存する画像のファイルパス
	 */
	public void saveEventImage(String imageFilePath)
	{
		ScenarioStorage.appendToList(context, scenarioNumber, eventImagesKey, imageFilePath);
	}
	
	/** アイテム画像をリストに追加して保存
	 * 
	 * @param itemImageFilePath 保存する画像のファイルパス
	 */
	public void saveItemImage(String itemImageFilePath)
	{	
		ScenarioStorage.appendToList(context, scenarioNumber, itemImagesKey, itemImageFilePath);	
	}

	/** 現在施行されているシナリオのリストにデータがあるかどうかの判定
	 * @param imageFilePath 画像のファイルパス
	 * @return ある場合はtrue,ない場合はfalse
	 */
	@Override
	public boolean isEventImageAvailable(String imageFilePath) {
		return ScenarioStorage.containsValue(context, scenarioNumber, eventImagesKey, imageFilePath);		
	}
	
	/** 現在施行されているシナリオのリストにデータがあるかどうかの判定
	 * @param itemImagesFilePath 画像のファイルパス
	 * @return ある場合はtrue,ない場合はfalse
	 */
	@Override
	public boolean isItemImageAvailable(String itemImagesFilePath) {
		return ScenarioStorage.containsValue(context, scenarioNumber, itemImagesKey, itemImagesFilePath);		
	}

	@Override
	public int getChapter() {
		// Defaults to 1 when no chapter has been saved yet; getEpisode follows the same rule.
		Integer result = defaultCount;
		String value = ScenarioStorage.loadValue(context, scenarioNumber, shouCountKey);
		if (value != null)
		{
			result = Integer.valueOf(value);
		}			
		return result;
	}

	@Override
	public void setChapter(int value) {
		ScenarioStorage.saveValue(context, scenarioNumber, shouCountKey, value + "");
	}
	
	@Override
	public int getEpisode() {
		Integer result = defaultCount;
		String value = ScenarioStorage.loadValue(context, scenarioNumber, hanashiCountKey);
		if (value != null)
		{
			result = Integer.valueOf(value);
		}			
		return result;
	}

	@Override
	public void setEpisode(int value) {
		ScenarioStorage.saveValue(context, scenarioNumber, hanashiCountKey, value + "");
	}	
	
	/** ショウカウントを次に進める
	 */
	public void advanceShou() {
		int currentShouCount = getChapter();
		int nextShou = currentShouCount + 1;
		// Example: chapter 6 advances to 7, which exceeds 6, so chapter 1 is saved instead.
		if (nextShou > maxSeikai) {
			nextShou = initialIndex + minIndex;
		}
		setChapter(nextShou);
	}
	
	/** ハナシカウントを次に進める
	 */
	public void advanceHanashi() {
		int currentHanashiCount = getEpisode();
		int nextHanashiCount = currentHanashiCount + 1;
		
		// Episode 15 advances to 16, which moves the chapter forward before the episode restarts
		// at 1; the chapter is saved first, then the episode.
		if (nextHanashiCount > maxHanashi) {
			advanceShou();
			nextHanashiCount = initialIndex + minIndex;
		}
		
		setEpisode(nextHanashiCount);
	}
	
	/** 正解を登録する
	 */
	public void saveSeikai() {
		int shouCount = getChapter();
		int hanashiCount = getEpisode();
		int sceneCount = getSceneCount();
		
		// The entry is "episode_scene", so episode 3, scene 7 in chapter 2 appends "3_7" under
		// "seikai1"; appendToList skips duplicates, so repeating the call does not raise the
		// count.
		ScenarioStorage.appendToList(context, scenarioNumber, seikaiKey + (shouCount - 1), hanashiCount + "_" + sceneCount);		
	}

	/** あらすじファイル名の取得。
	 * 各シナリオ編は、これを継承する。
	 * @return あらすじファイル名
	 */
	@Override
	public String getSynopsisFile() {
		DebugLog.log(tag, "It must implelemnt getSynopsisFile() at sub class.");
		return null;
	}
	
	/** プレイヤーの名前の取得
	 * @return プレイヤーの名前
	 */
	@Override
	public String getPlayerName() {
		// Scenario number 0 keeps the key bare, so every scenario reads and writes the same player
		// name.
		return ScenarioStorage.loadValue(context, 0, "yourName");
	}
	
	@Override
	public void setPlayerName(String name)
	{
		ScenarioStorage.saveValue(context, 0, "yourName", name);
	}
	
	/** 各種データの取得
	 * 各シナリオ編は、これを継承する。
	 * @param index インデックス番号
	 * @return レベル名など文字列のデータ
	 */
	@Override
	public String getEvent(int index) {
		DebugLog.log(tag, "It must implelemnt getEvent() at sub class.");
		return null;
	}	

	/** シナリオのサブタイトルの取得
	 * 各シナリオ編は、これを継承する。
	 * @param index インデックス番号
	 * @return シナリオのサブタイトル
	 */
	@Override
	public String getSubtitle(int index) {
		// It must implement getSubtitle() at sub class.
		DebugLog.log(tag, "It must implelemnt getSubtitle() at sub class.");
		return null;
	}

	/**シナリオ題名を取得
	 * @return シナリオの題名
	 */
	@Override
	public String getScenarioTitle() {
		// It must implement getScenarioTitle() at sub class.
		DebugLog.log(tag, "It must implelemnt getScenarioTitle() at sub class.");
		return null;		
	}
	
	/** サムネイル用画像の取得
	 * @param imageFilePath サムネイル用画像の名前
	 * @return サムネイル用画像
	 */
	@Override
	public Bitmap loadThumbnail(String imageFilePath)  {
		// Decodes exactly as loadBitmap does, with no downsampling; the result is null when no
		// file matches or context is null.
		Bitmap bmThumbnailSource = null;
		
		String imagePath = resolveImagePath(imageFilePath);
		
		if (imagePath == null) {
		} else {		
			BitmapFactory.Options bo = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel and has no alpha channel.
			bo.inPreferredConfig = Bitmap.Config.RGB_565;
			
	        bmThumbnailSource = decodeBitmapSafely(imagePath, bo);   		
		}
		
		return bmThumbnailSource;    	
	}
	
	/**画像の取得
	 * @param imageFilePath 画像の名前
	 * @return 画像
	 */
	@Override
	public Bitmap loadBitmap(String imageFilePath) {
		Bitmap bmSource = null;
		
		String imagePath = resolveImagePath(imageFilePath);
		
		if (imagePath == null) {
			// No image
		} else {		
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inPreferredConfig = Bitmap.Config.RGB_565;
			
			bmSource = decodeBitmapSafely(imagePath, bo);      		
		}
		
        return bmSource;		
	}
	
	/** イベントテーブルのサイズ
	 * 各シナリオ編は、これを継承する。
	 * @return イベントテーブルのサイズ
	 */
	@Override
	public int getEventTableSize() {
		// It must implement getEventTableSize() at sub class.
		DebugLog.log(tag, "It must implelemnt getEventTableSize() at sub class.");
		return 0;		
	}
	


	/**
	 * Sets the scene to 0 and the episode to 1 but leaves the chapter counter unchanged.
	 */
	@Override
	public void resetEpisode() {		
		resetSceneCount();
		ScenarioStorage.saveValue(context, scenarioNumber, hanashiCountKey, defaultCount + "");
	}
}
