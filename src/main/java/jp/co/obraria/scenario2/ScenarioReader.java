/*
 * Plays a scenario stored as a Shift-JIS CSV asset, one row per scene, and turns each row into
 * message, choice, background, character, speaker, wait and jump fields that the getters expose.
 * The constructor reads saved progress from a ScenarioOne instance. It then loads the CSV chosen
 * by chapter, episode and an extra-scenes check, and skips ahead to the saved scene. playScene
 * parses the row at currentScene and moves currentScene on to the next row. prepare steps
 * sceneIndex back and restores that scene from the serialized history, or replays the current row
 * when the history has no entry for it.
 */
package jp.co.obraria.scenario2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.co.obraria.scenario.Scenario;

public class ScenarioReader extends Scenario {
    private final String tag = "ConanNaraScenarioUtility";

    /**
     * Holds saved progress (chapter, episode, scene count, player name) and receives the saved
     * event and item images; it is set in the constructor before anything reads it.
     */
    private ScenarioOne dataSource = null;

    public ScenarioReader(Context context) {
        super(context, 1);

        // 第1章のインスタンスを生成
        dataSource = new ScenarioOne(context);

        // Must exist before loadScenarioCsv appends rows to it.
        csvRows = new ArrayList<String[]>();

        // ユーザの進行状態を取得
        chapter = dataSource.getChapter();
        // chapter and episode must be set before loading, because both hasExtraScenes and the CSV
        // file name are computed from them.
        episode = dataSource.getEpisode();

        // シナリオデータをロード
        currentScene = dataSource.getSceneCount(); // データソースから開始シーンを決定
        // finished records whether the asset was read; after an IOException it is false and the
        // skip-ahead below does not run.
        finished = loadScenarioCsv();

        // 指定シーンまで早送り
        if (finished) {
            // A saved count of 0 means the chapter starts from its first row, so nothing is
            // replayed.
            if (currentScene > 0) {
                playUpTo(context, currentScene);
            }
        }
    }

    // ----- ゲッター -----

    // キャラクター2のy座標を取得
    @Override
    public int getCharacter2PosY() {
        return character2PosY;
    }

    @Override
    public int getCharacter2Effect() {
        return character2Effect;
    }

    @Override
    public boolean getCharacter3NeedToChange() {
        return character3NeedToChange;
    }

    @Override
    public String getCharacter3Image() {
        return character3Image;
    }

    @Override
    public int getCharacter3PosX() {
        return character3PosX;
    }

    @Override
    public int getCharacter3PosY() {
        return character3PosY;
    }

    @Override
    public int getCharacter3Effect() {
        return character3Effect;
    }

    @Override
    public boolean getPending() {
        return pending;
    }

    // ----- セッター -----

    // キャラクター3のセッター
    @Override
    public void setCharacter3NeedToChange(boolean bCharacter3NeedToChange) {
        // Only a setter lowers this flag; playScene raises it or leaves it as it was.
        this.character3NeedToChange = bCharacter3NeedToChange;
    }

    // 現在のシーン番号を保存
    @Override
    public void saveCurrentScene() {
        // Stores currentScene as it stands; after playScene it is the index of the row after the
        // one just parsed.
        dataSource.setSceneCount(currentScene);
    }

    // 章のシーンカウントをリセット
    @Override
    public void resetScene() {
        // The stored count is reset only when a data source exists, but the local counter is
        // zeroed either way.
        if (null != dataSource) {
            dataSource.resetSceneCount();
        }
        currentScene = 0;
    }

    // 次の話へ
    @Override
    public void saveNextHanashi() {
        if (null != dataSource) {
            dataSource.advanceHanashi();
        }
    }

    @Override
    public int getCurrentShou() {
        // Reads the chapter from the data source on each call rather than from the chapter field.
        return dataSource.getChapter();
    }

    @Override
    public int getCurrentHanashi() {
        // Falls back to episode 1 when there is no data source.
        return (null != dataSource) ? dataSource.getEpisode() : 1;
    }

    // 指定された INDEX の名前を取得
    // 1-based!
    @Override
    protected String getCharacterName(int index) {

        // Converts the 1-based speaker index from the CSV to an array index; 0, from an empty
        // speaker cell, becomes -1 and yields an empty name, as does any index above the name
        // count.
        index = index - 1;
        if (index < 0 || index >= ScenarioOne.speakerNames.length)
            return "";

        return ScenarioOne.speakerNames[index];
    }

    // 解析済みシナリオデータを準備
    @Override
    public void prepare(Context context) {
        // Steps back one entry before the lookup, and history keys are indices as strings:
        // sceneIndex 5 becomes 4, and key "4" is read.
        sceneIndex--;
        if (history.containsKey(String.valueOf(sceneIndex))) {
            Map<?, ?> details = serializer.deserialize((String) history.get(String.valueOf(sceneIndex)));
            if (details == null) {
                // An entry that fails to deserialize leaves every field unchanged, although
                // sceneIndex has already been decremented.
                return;
            }

            // Numeric values are stored as strings; a missing or non-numeric one makes
            // Integer.valueOf throw NumberFormatException.
            currentScene = Integer.valueOf((String) details.get("currentSceneNumber"));
            messageText = (String) details.get("messageText");
            choices = (String) details.get("choices");
            if (choices != null && choices.length() > 0) {
                choiceArray = choices.split("<br>");
            } else {
                choiceArray = null;
            }
            background1Image = (String) details.get("background1Image");
            background2Image = (String) details.get("background2Image");
            character1Image = (String) details.get("character1Image");
            character1PosX = Integer.valueOf((String) details.get("character1PosX"));
            character1PosY = Integer.valueOf((String) details.get("character1PosY"));
            character2Image = (String) details.get("character2Image");
            character2PosX = Integer.valueOf((String) details.get("character2PosX"));
            character2PosY = Integer.valueOf((String) details.get("character2PosY"));
            character3Image = (String) details.get("character3Image");
            character3PosX = Integer.valueOf((String) details.get("character3PosX"));
            character3PosY = Integer.valueOf((String) details.get("character3PosY"));
            characterName = (String) details.get("characterName");
            // wait is not restored, so a scene shown from history is displayed with no delay.
            wait = 0;
            // A non-empty stored label marks the scene as pending, the same way playScene treats
            // the label cell.
            if (details.get("jumpLabel") != null && ((String) details.get("jumpLabel")).length() > 0) {
                jumpLabel = (String) details.get("jumpLabel");
                pending = true;
            } else {
                jumpLabel = "";
                pending = false;
            }
        } else {
            // There is no history for this index, so the current row is parsed and recorded.
            playScene(context, true);
        }
    }

    @Override
    // 現在のシーンの行を解析し、指定があれば保存する
    public void playScene(Context context, boolean save) {
        // Past the last row, both counters become -1 and no field changes; with 10 rows,
        // currentScene 10 ends here and 9 is still parsed.
        if (csvRows.size() - 1 < currentScene) {
            currentScene = -1;
            sceneIndex = -1;
            return;
        }
        // Cells are padded to 28 because String.split drops trailing empty fields, so short rows
        // can still be read safely up to cell 27.
        String[] row = new String[28];
        Arrays.fill(row, "");

        // シーン番号チェック
        if (currentScene < 0) {
            // A negative counter, such as the -1 set at the end, restarts playback from the first
            // row.
            currentScene = 0;
            sceneIndex = 0;
        }
        // 再生始めの場合は変数の状態をリセットする
        if (currentScene == 0 && sceneIndex == 0) {
            // Inherited state is cleared only on the first scene of a run, so images and positions
            // carry over between later rows.
            super.clearState();
        }
        String[] scene = (String[]) csvRows.get(currentScene);
        // Longer rows are cut to 28 cells. Cell 0 holds the 1-based number assigned at load, so
        // the next statement moves currentScene on: index 0 reads "1", and the next call parses
        // index 1.
        System.arraycopy(scene, 0, row, 0, (scene.length < row.length) ? scene.length : row.length);

        // シーン番号
        currentScene = Integer.valueOf(row[0]);
        /* 解析開始 */
        // メッセージテキスト
        String messageText = row[2];
        // Marker texts (select, suiri, getimage, or anything starting with <noimage) pass through
        // unchanged; ordinary text is formatted into exactly three lines.
        if (null != messageText && messageText.length() > 0 && !messageText.equals("select") && !messageText.equals("suiri") && !messageText.equals("getimage")
            && !messageText.startsWith("<noimage")) {
            String playerName = dataSource.getPlayerName();
            if (null != playerName && playerName.length() > 0) {
                // %NAME% is replaced only when a player name is set; otherwise the placeholder
                // stays in the text.
                messageText = messageText.replace("%NAME%", dataSource.getPlayerName());
            }
            String[] texts = messageText.split("<br>");
            // A line that opens with 「 or （ gets no leading full-width space; other first lines
            // and every continuation line get one.
            if (messageText.startsWith("「") || messageText.startsWith("（")) {
                messageText = texts[0] + "\n";
            } else {
                messageText = "　" + texts[0] + "\n";
            }
            for (int i = 1; i < 3; i++) {
                if (i < texts.length) {
                    messageText += "　" + texts[i] + "\n";
                } else {
                    messageText += "　\n";
                }
            }
        }
        if (null != messageText && messageText.length() > 0) {
            this.messageText = messageText;
        } else {
            this.messageText = "";
        }

        // 選択肢
        String choices = row[3];
        // Choices are kept both as the <br>-joined string and in split form; an empty cell clears
        // both.
        if (null != choices && choices.length() > 0) {
            this.choices = choices;
            this.choiceArray = choices.split("<br>");
        } else {
            this.choices = null;
            this.choiceArray = null;
        }
        // 背景1の画像
        String background1Image = row[4];
        // An empty image cell keeps the previous image and leaves the change flag as it was; only
        // a non-empty cell raises it.
        if (null != background1Image && background1Image.length() > 0) {
            this.background1Image = background1Image;
            background1NeedToChange = true;
        } else {
            if (!background1NeedToChange) {
                background1NeedToChange = false;
            }
        }

        // 背景1の効果
        String effect = row[7];
        // Effects last a single row: an empty cell resets the effect to 0, whereas images and
        // positions persist.
        if (null != effect && effect.length() > 0) {
            this.background1Effect = Integer.valueOf(effect);
        } else {
            this.background1Effect = 0;
        }

        // 背景2の画像
        String background2Image = row[8];
        if (null != background2Image && background2Image.length() > 0) {
            this.background2Image = background2Image;
            background2NeedToChange = true;
        } else {
            if (!background2NeedToChange) {
                background2NeedToChange = false;
            }
        }

        // 背景2の効果
        effect = row[11];
        if (null != effect && effect.length() > 0) {
            this.background2Effect = Integer.valueOf(effect);
        } else {
            this.background2Effect = 0;
        }

        // キャラクター1の画像
        String character1Image = row[12];
        if (null != character1Image && character1Image.length() > 0) {
            this.character1Image = character1Image;
            // Character flags are lowered only through the setters, so a raised flag survives
            // later rows whose image cell is empty.
            character1NeedToChange = true;
        } else {
            if (!character1NeedToChange) {
                character1NeedToChange = false;
            }
        }

        // キャラクター1のX座標
        String posX = row[13];
        // An empty coordinate cell keeps the previous position.
        if (null != posX && posX.length() > 0) {
            this.character1PosX = Integer.valueOf(posX);
        }

        // キャラクター1のY座標
        String posY = row[14];
        if (null != posY && posY.length() > 0) {
            this.character1PosY = Integer.valueOf(posY);
        }

        // キャラクター1の効果
        effect = row[15];
        if (null != effect && effect.length() > 0) {
            this.character1Effect = Integer.valueOf(effect);
        } else {
            this.character1Effect = 0;
        }

        // キャラクター2の画像
        String character2Image = row[16];
        if (null != character2Image && character2Image.length() > 0) {
            this.character2Image = character2Image;
            character2NeedToChange = true;
        } else {
            if (!character2NeedToChange) {
                character2NeedToChange = false;
            }
        }

        // キャラクター2のX座標
        posX = row[17];
        if (null != posX && posX.length() > 0) {
            this.character2PosX = Integer.valueOf(posX);
        }

        // キャラクター2のY座標
        posY = row[18];
        if (null != posY && posY.length() > 0) {
            this.character2PosY = Integer.valueOf(posY);
        }

        // キャラクター2の効果
        effect = row[19];
        if (null != effect && effect.length() > 0) {
            this.character2Effect = Integer.valueOf(effect);
        } else {
            this.character2Effect = 0;
        }

        // キャラクター3の画像
        String character3Image = row[20];
        if (null != character3Image && character3Image.length() > 0) {
            this.character3Image = character3Image;
            character3NeedToChange = true;
        } else {
            if (!character3NeedToChange) {
                character3NeedToChange = false;
            }
        }

        // キャラクター3のX座標
        posX = row[21];
        if (null != posX && posX.length() > 0) {
            this.character3PosX = Integer.valueOf(posX);
        }

        // キャラクター3のY座標
        posY = row[22];
        if (null != posY && posY.length() > 0) {
            this.character3PosY = Integer.valueOf(posY);
        }

        // キャラクター3の効果
        effect = row[23];
        if (null != effect && effect.length() > 0) {
            this.character3Effect = Integer.valueOf(effect);
        } else {
            this.character3Effect = 0;
        }

        // メッセージの話者名
        String characterNameIndex = row[25];
        int index = 0;
        // An empty speaker cell gives index 0, which getCharacterName maps to an empty name.
        if (null != characterNameIndex && characterNameIndex.length() > 0) {
            index = Integer.valueOf(characterNameIndex);
        }
        this.characterName = getCharacterName(index);

        // 待ち時間
        String waitTime = row[26];
        if (null != waitTime && waitTime.length() > 0) {
            // Rows without a value fall back to a wait of 0.
            this.wait = Integer.valueOf(waitTime);
        } else {
            this.wait = 0;
        }

        // ジャンプ先ラベル
        String jumpLabel = row[27].trim();
        // A non-empty label sets pending; a cell holding only spaces is trimmed to empty and
        // counts as no label.
        if (null != jumpLabel && jumpLabel.length() > 0) {
            this.jumpLabel = jumpLabel;
            pending = true;
        } else {
            this.jumpLabel = "";
            pending = false;
        }
        /* 解析完了 */

        if (save)
            super.saveScene();
    }

    @Override
    public void seekToLabel(String label) {
        // Delegates to the inherited two-argument overload and passes the stored context.
        seekToLabel(context, label);
    }

    @Override
    protected boolean hasExtraScenes() {
        int count = 0;
        // Only these four chapter and episode pairs have an alternate CSV; for them,
        // getSeikaiCount for the chapter decides.
        if ((chapter == 2 && episode == 14) || (chapter == 4 && episode == 12) || (chapter == 5 && episode == 14) || (chapter == 6 && episode == 14)) {
            count = dataSource.getSeikaiCount(chapter);
        }
        // More than four, that is five or more, selects the extra-scene file; every other pair
        // returns false.
        return count > 4;
    }

    @Override
    public String getChoice(int idx) {
        // 配列から 1つ選択肢文字列を取得
        if (null != choices && choices.length() > 0) {
            // The string is split again on each call so choiceArray matches choices; idx must be
            // below the number of choices, and a scene without choices leaves the array null.
            choiceArray = choices.split("<br>");
        }

        return choiceArray[idx];
    }

    @Override
    public void getEventImage(String filename) {
        // イベント画像取得
        if (null != dataSource) {
            dataSource.saveEventImage(filename);
        }
    }

    @Override
    public void setCharacter1NeedToChange(boolean bCharacter1NeedToChange) {
        this.character1NeedToChange = bCharacter1NeedToChange;
    }

    // シナリオCSVロード
    @Override
    protected boolean loadScenarioCsv() {
        boolean result = true;

        // 追加シーンがある場合CSV名を変更
        boolean hasExtra = hasExtraScenes();
        // The name is 000, the chapter, the extra flag, eight zeros and a two-digit episode:
        // chapter 2, episode 14 with extras gives 000210000000014.csv.
        String filename = String.format(Locale.US, "000%d%d00000000%02d.csv", chapter, (hasExtra ? 1 : 0), episode);

        // csvファイルをassetsから読み込む
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "Shift-JIS"));

            String line;
            int sceneNumber = 1;
            while ((line = br.readLine()) != null) {
                // "," 区切りで分割
                String[] data = line.split(",");
                // Lines with fewer than two comma-separated fields, such as blank lines, are
                // skipped and get no scene number.
                if (null != data && data.length > 1) {
                    // シーン番号
                    data[0] = String.valueOf(sceneNumber);
                    // Cell 0 is overwritten with a running 1-based count of kept lines, which
                    // playScene uses to advance currentScene.
                    sceneNumber++;
                    csvRows.add(data);
                }
            }

            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset or a read error yields false; rows read before the failure stay in
            // csvRows.
            result = false;
        }

        return result;
    }

    @Override
    public void getItemImage(String filename) {
        // アイテム画像取得
        if (null != dataSource) {
            dataSource.saveItemImage(filename);
        }
    }

    @Override
    public void setCharacter2NeedToChange(boolean bCharacter2NeedToChange) {
        this.character2NeedToChange = bCharacter2NeedToChange;
    }

    @Override
    public int getSceneIndex() {
        // This is -1 after playScene has passed the last row.
        return sceneIndex;
    }

    @Override
    public String getJumpLabel() {
        return jumpLabel;
    }

    @Override
    public boolean getFinished() {
        // False when the scenario CSV could not be opened or read.
        return finished;
    }

    @Override
    public int getWait() {
        return wait;
    }

    @Override
    public String getCharacterName() {
        // Empty when the current row names no speaker or names an out-of-range one.
        return characterName;
    }

    @Override
    public String getMessageText() {
        return messageText;
    }

    @Override
    public String[] getChoices() {
        if (choices != null && choices.length() > 0) {
            // The string is split again here for the same reason as in getChoice.
            choiceArray = choices.split("<br>");
        }
        // Null when the current scene has no choices.
        return choiceArray;
    }

    @Override
    public boolean getBackground1NeedToChange() {
        return background1NeedToChange;
    }

    @Override
    public String getBackground1Image() {
        return background1Image;
    }

    @Override
    public int getBackground1Effect() {
        return background1Effect;
    }

    @Override
    public boolean getBackground2NeedToChange() {
        return background2NeedToChange;
    }

    @Override
    public String getBackground2Image() {
        return background2Image;
    }

    @Override
    public int getBackground2Effect() {
        return background2Effect;
    }

    @Override
    public boolean getCharacter1NeedToChange() {
        return character1NeedToChange;
    }

    @Override
    public String getCharacter1Image() {
        return character1Image;
    }

    @Override
    public int getCharacter1PosX() {
        return character1PosX;
    }

    @Override
    public int getCharacter1PosY() {
        return character1PosY;
    }

    @Override
    public int getCharacter1Effect() {
        return character1Effect;
    }

    @Override
    public boolean getCharacter2NeedToChange() {
        return character2NeedToChange;
    }

    @Override
    public String getCharacter2Image() {
        return character2Image;
    }

    @Override
    public int getCharacter2PosX() {
        return character2PosX;
    }

}
