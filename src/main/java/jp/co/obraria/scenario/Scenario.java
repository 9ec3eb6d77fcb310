/*
 * Holds the playback state of one scenario: the current lines, speaker, choices, background and
 * standing-figure images with their effects and positions, the wait time and the jump label. The
 * constructor first restores the saved history and index through loadState, then builds the CSV
 * directory and finally gets a ScenarioSource. loadScenarioCsv reads one Shift-JIS CSV into
 * csvRows, and seekToLabel and playUpTo replay those rows through playScene. saveScene turns the
 * current fields into a map and keeps it in history under a growing index, writing both to
 * ScenarioPrefs. currentScene, chapter and episode are static, so every instance shares them, and
 * most methods whose base version only logs return 0 or null here.
 */
package jp.co.obraria.scenario;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.scenario.data.MapSerializer;
import jp.co.obraria.scenario2.ScenarioPrefs;
import jp.co.obraria.utilities.LogUtil;

public class Scenario {
	// ログのタグ
	private final String tag = Scenario.class.getName();
	/**
	 * Kept so that the one-argument seekToLabel and playScene and reload can pass it on.
	 */
	protected Context context = null;

	/** スクリプト格納ディレクトリ */
	protected String scenarioPath = null;

	/** 追加素材の状態を管理するヘルパー */
	protected AddonCatalog purchaseHelper = null;
	/** シナリオ番号です */
	protected int scenarioNumber = 1;

	/**
	 * Assigned last in the constructor; hasExtraScenes asks it for the count of a chapter.
	 */
	private ScenarioSource scenarioSource = null;

	/**
	 * Created in loadState; every save and clear goes through it under saveKey.
	 */
	protected ScenarioPrefs sceneStorage;
	/**
	 * Replaced by a new LinkedHashMap on each serializeScene call, so its keys keep the order in
	 * which they are put.
	 */
	protected Map sceneValues;
	/** 一つシナリオ記録部品を格納するマップです*/
	protected Map history;
	/** 保存済みシーン番号です */
	protected int sceneIndex = 0;
	/** 保存キー */
	protected String saveKey = null;
	/** マップと文字列の変換オブジェクトです */
	protected MapSerializer serializer;
	/** CSVの内容が格納されています */
	protected ArrayList csvRows;
	/** 分割した選択肢 */
	protected String[] choiceArray; 
	
	/** 選択肢 */
	protected String choices;
	/** 話位置 */
	protected static int currentScene;
	/** 章数 */
	protected static int chapter;
	/** 集数 */
	protected static int episode;
	/** 補助テキスト1 */
	protected String auxText1;
	/** 補助テキスト2 */
	protected String auxText2;
	/** 補助テキスト3 */
	protected String auxText3;
	/** 補助テキスト4 */
	protected String auxText4;
	/** 補助テキスト5 */
	protected String auxText5;

	/** 会話 */
	protected String messageText;
	/** 話者 */
	protected String characterName;

	/** 背景画像1の種別 */
	protected String background1Image;
	/** 背景画像2の種別 */
	protected String background2Image;
	/** 背景画像1に変更が生じたか */
	protected boolean background1NeedToChange;
	/** 背景画像2に変更が生じたか */
	protected boolean background2NeedToChange;
	/** 背景画像1のエフェクト */
	protected int background1Effect;
	/** 背景画像2のエフェクト */
	protected int background2Effect;

	/** 立ち絵1の種別 */
	protected String character1Image;
	/** 立ち絵2の種別 */
	protected String character2Image;
	/** 立ち絵3の種別 */
	protected String character3Image;
	/** 立ち絵1に変更が生じたか */
	protected boolean character1NeedToChange;
	/** 立ち絵2に変更が生じたか */
	protected boolean character2NeedToChange;
	/** 立ち絵3に変更が生じたか */
	protected boolean character3NeedToChange;
	/** 立ち絵1のX座標 */
	protected int character1PosX;
	/** 立ち絵1のY座標 */
	protected int character1PosY;
	/** 立ち絵2のX座標 */
	protected int character2PosX;
	/** 立ち絵2のY座標 */
	protected int character2PosY;
	/** 立ち絵3のX座標 */
	protected int character3PosX;
	/** 立ち絵3のY座標 */
	protected int character3PosY;
	/** 立ち絵1のエフェクト */
	protected int character1Effect;
	/** 立ち絵2のエフェクト */
	protected int character2Effect;
	/** 立ち絵3のエフェクト */
	protected int character3Effect;

	/** 据え置き画面の時間 */
	protected int wait;
	/** シナリオの終了フラグ */
	protected boolean finished;

	/** ジャンプ先 */
	protected String jumpLabel;

	/** 保留中フラグ */
	protected boolean pending;

	/** コンストラクタ */
	protected Scenario(Context context, int scenarioNumber) {
		this.context = context;
		this.scenarioNumber = scenarioNumber;
		// The serializer must exist before loadState, which uses it to turn the stored history
		// string back into a map.
		this.serializer = new MapSerializer();

		// 保存済みの状態を復元する
		this.loadState();

		purchaseHelper = new AddonCatalog(context);
		// The download directory is followed by the catalog directory for this number, then the
		// number as two digits; for example, scenario 3 gives ".../03/csv/".
		this.scenarioPath = String.format(
			Locale.US,
			"%s%s/%02d/csv/", 
			context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
			purchaseHelper.getFileDirectory(scenarioNumber),
			scenarioNumber 
		);
		LogUtil.log(tag, "Scenario path: " + scenarioPath);

		// hasExtraScenes reads correct-answer counts from this source, so loadScenarioCsv cannot run
		// before this assignment.
		this.scenarioSource = StorageFactory.createStorage(context, this.scenarioNumber);
	}
	
	public int getCharacter2PosY() {
		return character2PosY;
	}

	public int getCharacter2Effect() {
		return character2Effect;
	}

	public boolean getCharacter3NeedToChange() {
		return character3NeedToChange;
	}

	public String getCharacter3Image() {
		return character3Image;
	}

	public int getCharacter3PosX() {
		return character3PosX;
	}

	public int getCharacter3PosY() {
		return character3PosY;
	}

	public int getCharacter3Effect() {
		return character3Effect;
	}

	public boolean getPending() {
		return pending;
	}

	public void saveCurrentScene() {
		LogUtil.log(tag, "It must implelemnt saveCurrentScene() at sub class.");
	}

	public void resetScene() {
		LogUtil.log(tag, "It must implelemnt resetScene() at sub class.");
	}

	public void saveNextHanashi() {
		LogUtil.log(tag, "It must implelemnt saveNextHanashi() at sub class.");
	}

	public int getCurrentShou() {
		LogUtil.log(tag, "It must implelemnt getCurrentShou() at sub class.");
		return 0;
	}

	public int getCurrentHanashi() {
		LogUtil.log(tag, "It must implelemnt getCurrentHanashi() at sub class.");
		return 0;
	}

	/** シーンを記録する */
	protected void saveScene() {
    	// The index rises before the store, so after clearState (index 0) the first saved scene
    	// goes under key "1".
    	this.sceneIndex++;
    	
    	String data = this.serializeScene();

    	// Removing before putting sends an existing key to the end when history is a
    	// LinkedHashMap, because a plain put would keep the entry where it was first inserted.
    	if (this.history.containsKey(String.valueOf(this.sceneIndex))) {
    		this.history.remove(String.valueOf(this.sceneIndex));
    	}
    	this.history.put(String.valueOf(this.sceneIndex), data);

    	// 履歴マップを文字列に変換します
    	String serializedHistory = serializer.serialize(this.history);
		// The whole history is serialized and written on every save, and the last index is stored
		// next to it so that loadState can resume from there.
		sceneStorage.saveString(this.saveKey, serializedHistory);
    	sceneStorage.saveLastIndex(this.saveKey, this.sceneIndex);
	}

	/** シーンの各項目を文字列に変換します */
	protected String serializeScene() {

		sceneValues = new LinkedHashMap();
		// The number comes from the static currentScene, so it is the position shared by all
		// instances at the moment of saving.
		sceneValues.put("currentSceneNumber", String.format("%d", currentScene));
		sceneValues.put("characterName", this.characterName);
		sceneValues.put("messageText", this.messageText);
		sceneValues.put("choices", this.choices);
		sceneValues.put("background1Image", this.background1Image);
		sceneValues.put("background2Image", this.background2Image);
		sceneValues.put("background1NeedToChange", String.valueOf(this.background1NeedToChange));
		sceneValues.put("background2NeedToChange", String.valueOf(this.background2NeedToChange));
		sceneValues.put("background1Effect", String.format("%d", this.background1Effect));
		sceneValues.put("background2Effect", String.format("%d", this.background2Effect));
		sceneValues.put("character1Image", this.character1Image);
		sceneValues.put("character2Image", this.character2Image);
		sceneValues.put("character3Image", this.character3Image);
		sceneValues.put("character1NeedToChange", String.valueOf(this.character1NeedToChange));
		sceneValues.put("character2NeedToChange", String.valueOf(this.character2NeedToChange));
		sceneValues.put("character3NeedToChange", String.valueOf(this.character3NeedToChange));
		sceneValues.put("character1PosX", String.format("%d", this.character1PosX));
		sceneValues.put("character1PosY", String.format("%d", this.character1PosY));
		sceneValues.put("character2PosX", String.format("%d", this.character2PosX));
		sceneValues.put("character2PosY", String.format("%d", this.character2PosY));
		sceneValues.put("character3PosX", String.format("%d", this.character3PosX));
		sceneValues.put("character3PosY", String.format("%d", this.character3PosY));
		sceneValues.put("character1Effect", String.format("%d", this.character1Effect));
		sceneValues.put("character2Effect", String.format("%d", this.character2Effect));
		sceneValues.put("character3Effect", String.format("%d", this.character3Effect));
		LogUtil.log(tag, "bg1:" + this.background1Image);
		LogUtil.log(tag, "bg2:" + this.background2Image);
		LogUtil.log(tag, "chara1:" + this.character1Image);
		LogUtil.log(tag, "chara1eff:" + this.character1Effect);
		LogUtil.log(tag, "chara2:" + this.character2Image);
		LogUtil.log(tag, "chara2eff:" + this.character2Effect);
		LogUtil.log(tag, "chara3:" + this.character3Image);
		LogUtil.log(tag, "chara3eff:" + this.character3Effect);
		// The jump label and the wait are put last, after the image keys, which fixes their place
		// in the serialized string.
		sceneValues.put("jumpLabel", this.jumpLabel);
		sceneValues.put("wait", String.format("%d", this.wait));

    	// The returned string is one value of history, keyed by sceneIndex in saveScene.
    	return serializer.serialize(sceneValues);
        
	}

	/** シナリオを再開する情報をロードします */
	protected void loadState() {
    	this.sceneStorage = new ScenarioPrefs(context);
    	// The key depends on scenarioNumber, so each scenario keeps its own history and index.
    	saveKey = sceneStorage.getSuffixForRoute(scenarioNumber);
    	
    	// 履歴マップを読み込みます
    	String serializedHistory = sceneStorage.getStringValue(this.saveKey);
    	// A null or empty string skips deserializing, and history then stays null until the check
    	// below.
    	if (serializedHistory != null && 0 < serializedHistory.length()) {
        	this.history = serializer.deserialize(serializedHistory);
    	}
    	// This also covers a deserializer that returns null, so history is never null after
    	// loadState.
    	if (this.history == null) {
    		this.history = new LinkedHashMap();
    	}

    	// sceneIndex resumes from the stored value, and the next saveScene stores one above it.
    	this.sceneIndex = sceneStorage.getLastIndex(this.saveKey);
    	// Called on every construction, including when no history was found.
    	sceneStorage.markStarted(this.saveKey);
	}

	protected void clearState() {
		// The index and stored string are cleared first and the in-memory history after them, so
		// storage and memory both start empty.
		this.sceneIndex = 0;
		sceneStorage.saveLastIndex(this.saveKey, 0);
		sceneStorage.saveString(this.saveKey, null);
		this.history = new LinkedHashMap();
	}

	/** シナリオ情報を初期化します */
	protected void resetSceneImages() {

		/** 背景1の変更要求 */
		background1NeedToChange = true;
		/**　背景1の種別 */
		background1Image = null;
		/** 背景2の変更要求 */
		background2NeedToChange = true;
		/**　背景2の種別 */
		background2Image = null;
		/** 立ち絵1の種別 */
		character1Image = null;
		/** 立ち絵2の種別 */
		character2Image = null;
		/** 立ち絵3の種別 */
		character3Image = null;
		/** 立ち絵1の変更要求 */
		character1NeedToChange = true;
		/** 立ち絵2の変更要求 */
		character2NeedToChange = true;
		/** 立ち絵3の変更要求 */
		character3NeedToChange = true;
		/** 補助テキスト1 */
		auxText1 = null;
		/** 補助テキスト2 */
		auxText2 = null;
		/** 補助テキスト3 */
		auxText3 = null;
		/** 補助テキスト4 */
		auxText4 = null;
		/** 補助テキスト5 */
		auxText5 = null;
	}

	/** 現在のシーンを返します */
	public int getCurrentScene() {
		// Static value, shared by all instances.
		return currentScene;
	}
    
	/** キャラクター名を取得します */
	protected String getCharacterName(int i) {
		// Base version returns null for any index.
		LogUtil.log(tag, "It must implelemnt getCharacterName() at sub class.");
		return null;
	}

	/** ファイル名を組み立てます */
	protected String buildCsvFileName(int number, int chapter, int branch, int index) {
		// Example: number 2, chapter 3, branch 1, index 5 gives "001310000000005.csv". The number
		// is reduced by one. A chapter of two or more digits lengthens the name. The digits are
		// ASCII whatever the device's locale.
		return String.format(
			java.util.Locale.US,
			"00%d%d%d00000000%02d.csv",
			number -1 ,
			chapter, 
			branch, 
			index
		);
	}

	/**
	 * Empty here; reload calls it with the stored context.
	 */
	public void prepare(Context _context) {
		
	}

	/** 現在の位置まで一気に重ねます */
	public void playUpTo(Context context, int index) {
		// Replays rows 0 to index-1 without storing, so history is not touched; index 3 plays rows
		// 0, 1 and 2, while 0 or less plays nothing and leaves currentScene at 0.
		currentScene = 0;
		for (int i = 0; i < index; i++) {
			currentScene = i;
			this.playScene(context, false);
		}
	}
    
	/** ラベルが一致する場所まで実行します */
	public void seekToLabel(Context context, String text) {

		// csvRows must already hold the rows from loadScenarioCsv.
		int rowcount = csvRows.size();
		
		// 行ごとに配列を使い回す
		String[] cols = new String[28];
		for (int i = 0; i < rowcount; i++) {

			// Blanking the array before each copy stops a shorter row from keeping the columns of
			// the row before it.
			Arrays.fill(cols, "");
			String[] record = (String[])csvRows.get(i);
			// At most 28 columns are copied; longer rows lose the extra ones.
			System.arraycopy(record, 0, cols, 0, (record.length < cols.length ? record.length : cols.length));

			// Column 1 holds the label; column 0 is the row number written by loadScenarioCsv.
			String label = cols[1];
			// Only labelled rows are played, and the matching row is played before the return; if
			// nothing matches, every labelled row is played and currentScene ends at the last one.
			if (label != null && 0 < label.length()) {
				currentScene = i;
				playScene(context, false);
	        	if (label.equals(text)) {
	        		return;
	        	}
			}
		}
	}
	

	/** CSVファイルから読み込んだデータを実行します */
	public void playScene(Context context, boolean store) {

	}

	public void seekToLabel(String text) {
		// Uses the context kept by the constructor.
		seekToLabel(this.context, text);
	}

	/** 次のシーンへ行く */
	public void playScene(boolean store) {
		// Uses the context kept by the constructor.
		playScene(this.context, store);
	}

	/** 追加データがあるか確認します */
	protected boolean hasExtraScenes() {
		// Only episode 14 of chapters 2, 4, 5 and 6 uses the extra branch, and only when the
		// source reports more than four correct answers for that chapter.
		if ((( (this.chapter == 2 && this.episode == 14) 
			|| (this.chapter == 4 && this.episode == 14) 
			|| (this.chapter == 5 && this.episode == 14 )
			|| (this.chapter == 6 && this.episode == 14 )
			) && scenarioSource.getSeikaiCount(this.chapter) > 4 )) {
			return true;
		}
		return false;
	}

	/** 選択肢を取得します */
	public String getChoice(int i) {
		// An empty or null choices string keeps the earlier split; "A<br>B" with i = 1 gives "B",
		// and an index past the end throws ArrayIndexOutOfBoundsException.
		if (choices != null && 0 < choices.length()) {
			choiceArray = choices.split("<br>");
		}
		return choiceArray[i];
	}

	/** イベント画像を取得します */
	public void getEventImage(String eventName) {
		LogUtil.log(tag, "It must implelemnt getEventImage() at sub class.");
	}

	/** アイテム画像を取得します */
	public void getItemImage(String itemName) {
		LogUtil.log(tag, "It must implelemnt getItemImage() at sub class.");
	}

	/** 立ち絵1の変更要求を設定します */
	public void setCharacter1NeedToChange(boolean need) {
		character1NeedToChange = need;
	}

	/** シナリオCSVを読み込みます */
	protected boolean loadScenarioCsv() {
		
		String name;
		File scenarioCsv;
		FileInputStream fis = null;
		BufferedReader br;

		// The 1 becomes the branch digit of the file name.
		int extraScene = 0;
		if (hasExtraScenes()) {
			extraScene = 1;
		}
		// Scenario 1, chapter 2, episode 14 with extra scenes gives "000210000000014.csv".
		name = buildCsvFileName(this.scenarioNumber, this.chapter, extraScene, episode);
		scenarioCsv = new File(scenarioPath + name); 

		boolean result = true;
		try {
			fis = new FileInputStream(scenarioCsv);
			// The bytes are decoded as Shift-JIS, not the platform default.
			br = new BufferedReader(new InputStreamReader(fis, "Shift-JIS"));

			String line;
			int pos;
			String[] row;
			pos = 1;
			while ((line = br.readLine()) != null) {
				// The split drops trailing empty fields and does not handle quotes, so a comma
				// inside a field starts a new column.
				row = line.split(",");
				// Lines with fewer than two fields are skipped; a blank line splits to one empty
				// field and is dropped.
				if (row != null && 1 < row.length) {
					// Column 0 is overwritten with a 1-based count of kept rows, so the row at
					// list index 0 holds "1".
					row[0] = String.valueOf(pos);
					pos++;
					// Rows are appended to csvRows, which must already exist; it is not cleared
					// here, so a second load adds to the first.
					csvRows.add(row);
				}
			}
			br.close();
		} catch(IOException e) {
			// A missing file or a read error gives false, and rows already added stay in csvRows.
			result = false;
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here as well, so it is closed even when reading fails
				// before br.close.
				if (fis != null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/** 一つ戻ります。データの消去はしていません */
	public void goBack() {
        // The images are cleared and their change flags set to true, but history keeps the entry
        // for the scene left behind.
        currentScene--;
        resetSceneImages();
	}

	public void setCharacter2NeedToChange(boolean need) {
		character2NeedToChange = need;
	}

	/** 背景1のエフェクトを設定します */
	public void setBackground1Effect(int i) {
		background1Effect = i;
	}

	public void stepBack() {
        // Only the position moves; images and flags stay as they are.
        currentScene--;
	}

	public void setCharacter3NeedToChange(boolean need) {
		character3NeedToChange = need;
	}

	/** 背景2のエフェクトを設定します */
	public void setBackground2Effect(int i) {
		background2Effect = i;
	}

	public void reload() {
		prepare(this.context);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Each collection is emptied and dropped only when it exists.
		if (csvRows != null) {
			csvRows.clear();
			csvRows = null;
		}
		if (history != null) {
			history.clear();
			history = null;
		}
		if (sceneValues != null) {
			sceneValues.clear();
			sceneValues = null;
		}
	}
	
	/** 立ち絵1のエフェクトを設定します */
	public void setCharacter1Effect(int i) {
		character1Effect = i;
	}

	public int getSceneIndex() {
		// Returns the static currentScene, not the sceneIndex field used for saving.
		return currentScene;
	}

	/** 立ち絵2のエフェクトを設定します */
	public void setCharacter2Effect(int i) {
		character2Effect = i;
	}

	public String getJumpLabel() {
		return jumpLabel;
	}

	/** 立ち絵3のエフェクトを設定します */
	public void setCharacter3Effect(int i) {
		character3Effect = i;
	}

	public boolean getFinished() {
		return finished;
	}

	public int getWait() {
		return wait;
	}

	public String getCharacterName() {
		return characterName;
	}

	public String getMessageText() {
		return messageText;
	}

	public String[] getChoices() {
		// Same split as getChoice; without any earlier non-empty choices this returns null.
		if (choices != null && 0 < choices.length()) {
			choiceArray = choices.split("<br>");
		}
		return choiceArray;
	}

	public boolean getBackground1NeedToChange() {
		return background1NeedToChange;
	}

	public String getBackground1Image() {
		return background1Image;
	}

	public int getBackground1Effect() {
		return background1Effect;
	}

	
	public boolean getBackground2NeedToChange() {
		return background2NeedToChange;
	}

	public String getBackground2Image() {
		return background2Image;
	}

	public int getBackground2Effect() {
		return background2Effect;
	}

	public boolean getCharacter1NeedToChange() {
		return character1NeedToChange;
	}

	public String getCharacter1Image() {
		return character1Image;
	}

	public int getCharacter1PosX() {
		return character1PosX;
	}

	public int getCharacter1PosY() {
		return character1PosY;
	}

	public int getCharacter1Effect() {
		return character1Effect;
	}

	public boolean getCharacter2NeedToChange() {
		return character2NeedToChange;
	}

	public String getCharacter2Image() {
		return character2Image;
	}

	public int getCharacter2PosX() {
		return character2PosX;
	}
    
}
