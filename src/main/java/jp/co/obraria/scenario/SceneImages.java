/*
 * Base for loaders that return scene images as Bitmaps, either from app resources by id or from
 * files under a download directory. withContext stores the context and creates the AddonCatalog,
 * which setupPaths needs to build the csv and img directories, so withContext must run first. Both
 * decode helpers switch the given options to mutable and purgeable and retry once after an
 * OutOfMemoryError. The image, save and scenario methods here only log and return null or nothing.
 */
package jp.co.obraria.scenario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.util.Locale;

import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.utilities.LogUtil;

/** 
 * シナリオ画像を読み込む基底クラスです
 */
public  class SceneImages {
	// ログのタグ
	private final String tag = SceneImages.class.getName();
	protected Context context = null;

	/** 追加素材の状態を管理するヘルパー */
	private AddonCatalog purchaseHelper = null;

	/**
	 * Not assigned here; getScenarioData returns null in this version.
	 */
	protected Scenario scenario;

	/** リソースの格納されたパス  */
	protected String resourceDir = null;
	/**
	 * Set by setupPaths to the csv directory, beside resourceDir.
	 */
	protected String scenarioDir = null;

	/** リソースIDから画像を読み込みます */
	protected Bitmap loadResourceBitmap(int id, BitmapFactory.Options opt) {
    	// The caller's Options object is changed, so later decodes with it keep these flags.
    	opt.inMutable = true;
    	opt.inPurgeable = true;
		Bitmap result = null;
		// Without a context nothing is decoded and null is returned.
		if (context != null) {
			try {
				result = BitmapFactory.decodeResource(context.getResources(), id, opt);
			} catch (OutOfMemoryError e) {
				LogUtil.log(tag, e.getMessage());
				// The decode is retried once after asking for a collection; a second
				// OutOfMemoryError goes to the caller.
				System.gc();
				result = BitmapFactory.decodeResource(context.getResources(), id, opt);
			}
		}
		return result;
	}

	/** シーンを初期化します */
	public void resetScene() {
		LogUtil.log(tag, "It must implelemnt resetScene() at sub class.");
	}

	/** 背景1に表示する画像 */
	public Bitmap getBackground1Image() {
		LogUtil.log(tag, "It must implelemnt getBackground1Image() at sub class.");
		return null;
	}

	/** 背景2に表示する画像 */
	public Bitmap getBackground2Image() {
		LogUtil.log(tag, "It must implelemnt getBackground2Image() at sub class.");
		return null;
	}

	/** キャラクター1に表示する画像 */
	public Bitmap getCharacter1Image(BitmapFactory.Options opt) {
		LogUtil.log(tag, "It must implelemnt getCharacter1Image() at sub class.");
		return null;
	}

	/** キャラクター2に表示する画像 */
	public Bitmap getCharacter2Image(BitmapFactory.Options opt) {
		LogUtil.log(tag, "It must implelemnt getCharacter2Image() at sub class.");
		return null;
	}

	/** キャラクター3に表示する画像 */
	public Bitmap getCharacter3Image(BitmapFactory.Options opt) {
		LogUtil.log(tag, "It must implelemnt getCharacter3Image() at sub class.");
		return null;
	}

	/** ファイルパスから画像を読み込みます */
	protected Bitmap loadFileBitmap(String path, BitmapFactory.Options opt) {
    	opt.inMutable = true;
    	opt.inPurgeable = true;
		Bitmap result = null;
		// The context is checked even though decodeFile does not use it, so null is returned
		// before withContext.
		if (context != null) {
			try {
				// BitmapFactory returns null for a missing or undecodable file.
				result = BitmapFactory.decodeFile(path, opt);
			} catch (OutOfMemoryError e) {
				LogUtil.log(tag, e.getMessage());
				System.gc();
				result = BitmapFactory.decodeFile(path, opt);
			}
		}
		return result;
	}

	public void saveNextHanashi() {
		LogUtil.log(tag, "It must implelemnt saveNextHanashi() at sub class.");
	}

	public void saveSeikai() {
		LogUtil.log(tag, "It must implelemnt saveSeikai() at sub class.");
	}

	protected void setupPaths(int scenarioNumber) {
        // Scenario 4 gives ".../04/csv/" here and ".../04/img/" below, both under the same catalog
        // directory.
        this.scenarioDir = String.format(
        	Locale.US,
        	"%s%s/%02d/csv/",
        	context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
        	purchaseHelper.getFileDirectory(scenarioNumber),
        	scenarioNumber
        );
        LogUtil.log(tag, "Scenario file: " + this.scenarioDir);
        this.resourceDir = String.format(
    		Locale.US,
    		"%s%s/%02d/img/", 
    		context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
    		purchaseHelper.getFileDirectory(scenarioNumber), 
    		scenarioNumber 
    	);
        LogUtil.log(tag, "Resource file: " + this.resourceDir);

	}

	/** コンテキストをセットします */
	public SceneImages withContext(Context _context) {
		this.context = _context;
		// A new AddonCatalog is made on each call and replaces any earlier one.
		purchaseHelper = new AddonCatalog(context);
		return this;
	}

	/** シナリオのデータを取得します */
	public Scenario getScenarioData() {
		LogUtil.log(tag, "It must implelemnt getScenarioData() at sub class.");
		return null;
	}

	/** イベント画像を取得します */
	public void getEventImage(String eventName) {
		LogUtil.log(tag, "It must implelemnt getEventImage() at sub class.");
	}

	/** アイテム画像を取得します */
	public void getItemImage(String itemName) {
		LogUtil.log(tag, "It must implelemnt getItemImage() at sub class.");
	}

}
