/*
 * Plays scenario set 4 one CSV row at a time and writes each row's columns into the inherited
 * display fields. The constructor reads chapter, episode and the saved scene count from its own
 * ScenarioFour store, loads the CSV, and replays up to the saved scene. playScene parses the row
 * at currentScene and, when asked, saves a snapshot into history. prepare steps sceneIndex back
 * and restores that snapshot, falling back to playScene. Progress, event, item and episode calls
 * are persisted through the store.
 */
package jp.co.obraria.scenario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.obraria.scenario2.ScenarioFour;

/**
 * Scene player for set 4. It works like the set-2 player, except that column 1 controls how empty
 * X positions are handled.
 */
class ScenarioFourScenePlayer extends Scenario {

	final ScenarioFourImageLoader owner;
	
	private ScenarioFour store = null;
	
	public ScenarioFourScenePlayer(ScenarioFourImageLoader parent, Context ctx) {
		super (ctx, 4);
		
		this.owner = parent;
		// This player holds its own ScenarioFour instance, separate from the loader's.
		this.store = new ScenarioFour(ctx);
		// playScene indexes this list by currentScene, so it must hold the loaded rows before any
		// scene is played.
		this.csvRows = new ArrayList<String[]>();
		this.chapter = store.getChapter();
		this.episode = store.getEpisode();
		// The saved scene count is the resume point.
		this.currentScene = store.getSceneCount();
		// finished records whether loading succeeded; the loader's getScenarioData returns null
		// while it is false.
		this.finished = loadScenarioCsv();
		if (this.finished) {
			// Replay happens only when the CSV loaded and saved progress is past scene 0.
			if (this.currentScene > 0)
				playUpTo(ctx, this.currentScene);
		}
		
	}
	
	@Override
	public void getEventImage(String eventId) {
		this.store.saveEventImage(eventId);
	}
	
	@Override
	public void getItemImage(String itemId) {
		this.store.saveItemImage(itemId);
	}
	
	@Override
	public void saveCurrentScene() {
		// Stores currentScene, which after playScene is the number read from column 0 of the
		// played row rather than the list position.
		this.store.setSceneCount(this.currentScene);
	}
	
	@Override
	public void resetScene() {
		this.store.resetSceneCount();
		// Both the stored count and the in-memory count are reset, so the next playScene reads row
		// 0.
		this.currentScene = 0;
	}
	
	@Override
	public void saveNextHanashi() {
		// getCurrentShou and getCurrentHanashi read the store directly, so they reflect this
		// advance without touching the chapter and episode fields.
		this.store.advanceHanashi();
	}
	
	@Override
	public int getCurrentShou() {
		return this.store.getChapter();
	}
	
	@Override
	public int getCurrentHanashi() {
		return this.store.getEpisode();
	}

	@Override
	protected String getCharacterName(int id) {
		// Speaker ids are 1-based, so id 1 gives speakerNames[0]. An id of 0, or any out-of-range
		// id, gives "".
		int newId = id - 1;
		// Example: with three names, ids 1 to 3 map to indexes 0 to 2, and id 4 falls outside and
		// gives "".
		if (newId >= 0 && newId < ScenarioFour.speakerNames.length )
			return ScenarioFour.speakerNames[newId];
		else
			return "";
	}

	@Override
	public void prepare(Context ctx) {
		// The decrement comes before the lookup, so the previous snapshot is restored. When none
		// exists under that index, the current row is played and saved.
		sceneIndex--;
		// History keys are sceneIndex written as a decimal string. For example, a sceneIndex of 3
		// is decremented to 2, and "2" is looked up.
		if (this.history.containsKey(String.valueOf(sceneIndex))) {
			String serializedScene = (String) this.history.get(String.valueOf(sceneIndex));
			// When the snapshot cannot be parsed, every field keeps its value and no row is
			// played.
			final Map<String, String> parsed = this.serializer.deserialize(serializedScene);
			if (parsed != null) {
				// Position keys must hold numeric strings, or Integer.valueOf throws. Effects are
				// not restored and keep their last values.
				currentScene = Integer.valueOf(parsed.get("currentSceneNumber"));
				messageText = parsed.get("messageText");
				// choices is restored as the raw string and split again on <br>, the same way
				// playScene handles column 3.
				choices = parsed.get("choices");
				if (choices != null && choices.length() > 0)
					choiceArray = choices.split("<br>");
				else
					choiceArray = null;
				// The NeedToChange flags are not part of the snapshot, so they keep whatever the
				// last played row set.
				background1Image = parsed.get("background1Image");
				background2Image = parsed.get("background2Image");
				character1Image = parsed.get("character1Image");
				character1PosX = Integer.valueOf(parsed.get("character1PosX"));
				character1PosY = Integer.valueOf(parsed.get("character1PosY"));
				character2Image = parsed.get("character2Image");
				character2PosX = Integer.valueOf(parsed.get("character2PosX"));
				character2PosY = Integer.valueOf(parsed.get("character2PosY"));
				character3Image = parsed.get("character3Image");
				character3PosX = Integer.valueOf(parsed.get("character3PosX"));
				character3PosY = Integer.valueOf(parsed.get("character3PosY"));
				// The stored speaker name is used directly, with no id lookup through
				// getCharacterName.
				characterName = parsed.get("characterName");
				// A restored scene always has wait 0.
				wait = 0;
				// Unlike in playScene, the restored label is not trimmed here.
				if (parsed.get("jumpLabel") != null && parsed.get("jumpLabel").length() > 0) {
					jumpLabel = parsed.get("jumpLabel");
					pending = true;
				}
				else {
					jumpLabel = "";
					pending = false;
				}
			}
		}
		else {
			playScene(ctx, true);
		}
	}

	@Override
	public void playScene(Context ctx, boolean save) {

		// Running past the last row sets both counters to -1. The next call then restarts at row 0
		// through the check below.
		if (csvRows.size() - 1 < currentScene) { // Scenario finished.
			// Example: with 10 rows, a currentScene of 10 fails 9 >= 10, so the scenario ends here
			// and nothing else is parsed.
			this.currentScene = -1;
			this.sceneIndex = -1;
		}
		else {

			// There are 28 columns, pre-filled with "" so missing trailing fields read as empty.
			// Extra columns are ignored.
			String[] dataLine = new String[28];
			Arrays.fill(dataLine, "");
			String scrStr = null;
			
			if (currentScene < 0) {
				// Both counters become 0 here, which meets the clearState condition on the next
				// line.
				this.sceneIndex = 0;
				this.currentScene = 0;
			}
			
			// reset everything
			if (currentScene == 0 && this.sceneIndex == 0) clearState();
			
			// The row is picked by position, and then currentScene is overwritten with column 0.
			// An empty column 0 throws NumberFormatException.
			String[] row = (String[]) csvRows.get(currentScene);
			
			// Example: a 25-field row copies 25 values and leaves indexes 25 to 27 as "", while a
			// 30-field row copies only the first 28.
			System.arraycopy(row, 0, dataLine, 0, row.length < dataLine.length ? row.length : dataLine.length);
			
			// Index 0 = currentScene
			currentScene = Integer.valueOf(dataLine[0]);
			
			// Index 1: when set, missing character X positions are reset to 0.
			scrStr =  dataLine[1];
			// Any non-empty column 1, whatever its content, turns this on for the current row
			// only.
			boolean hasFaceImage = scrStr != null && scrStr.length() > 0;

			// Index 2 = message text
			scrStr = dataLine[2];
			// Marker rows (select, suiri, getimage and <noimage...) stay unformatted. Other text
			// gets %NAME% replaced when a character name is stored.
			if (scrStr != null && scrStr.length() > 0 && !scrStr.equals("select") && !scrStr.equals("suiri") && !scrStr.equals("getimage") && !scrStr.startsWith("<noimage")) {
				String playerName = this.store.getPlayerName();
				if (playerName != null && playerName.length() > 0)
					scrStr = scrStr.replace("%NAME%", this.store.getPlayerName());
				// The text is split on <br> and always rebuilt as exactly three lines. For
				// example, "A<br>B" gives A and B followed by a third line holding only U+3000,
				// and lines after the third are dropped.
				String[] lines = scrStr.split("<br>");
				if (scrStr.startsWith("\u300C") || scrStr.startsWith("\uFF08")) {
					
					// First line begins with 「 or （, don't indent.
					scrStr = lines[0] + "\n";
					
					// Other lines are indented from now on.
					for (int l = 1; l < 3; l++) {
						if (l < lines.length) {
							scrStr += "\u3000" + lines[l] + "\n";
						}
						else
							scrStr += "\u3000\n";
					}
					
				}
				else {
					
					// Indent the first line.
					scrStr = "\u3000" + lines[0] + "\n";
					
					// Other lines are indented from now on.
					for (int l = 1; l < 3; l++) {
						if (l < lines.length) {
							scrStr += "\u3000" + lines[l] + "\n";
						}
						else
							scrStr += "\u3000\n";
					}
				
				}
			}
			
			if (scrStr != null && scrStr.length() > 0) {
				// Marker rows such as select reach this point unchanged and are stored as they
				// are.
				this.messageText = scrStr;
			}
			else {
				this.messageText = "";
			}
			
			// Index 3 = choices
			scrStr =  dataLine[3];
			// The raw string is kept for snapshots; choiceArray is split on <br>.
			if (scrStr != null && scrStr.length() > 0) {
				choices = scrStr;
				// Example: "Yes<br>No" gives a two-element array.
				choiceArray = scrStr.split("<br>");
			}
			else {
				choices = null;
				choiceArray = null;
			}
			
			// Index 4 = background1Image
			scrStr =  dataLine[4];
			// An empty image column keeps the last image name and only clears the change flag.
			if (scrStr != null && scrStr.length() > 0) {
				background1Image = scrStr;
				// The flag is true only for a row that names an image; the next row with an empty
				// column clears it.
				background1NeedToChange = true;
			}
			else if (background1NeedToChange) {
				background1NeedToChange = false;
			}
			
			// Index 7 = background1Effect
			scrStr = dataLine[7];
			// Effects reset to 0 when their column is empty.
			if (scrStr != null && scrStr.length() > 0) {
				// A non-numeric value here throws NumberFormatException, as it does in every
				// numeric column.
				background1Effect = Integer.valueOf(scrStr);
			}
			else {
				background1Effect = 0;
			}
			
			// Index 8 = background2Image
			scrStr =  dataLine[8];
			if (scrStr != null && scrStr.length() > 0) {
				background2Image = scrStr;
				background2NeedToChange = true;
			}
			else if (background2NeedToChange) {
				background2NeedToChange = false;
			}
			
			// Index 11 = background2Effect
			scrStr = dataLine[11];
			if (scrStr != null && scrStr.length() > 0) {
				background2Effect = Integer.valueOf(scrStr);
			}
			else {
				background2Effect = 0;
			}
			
			// Index 12 = character1Image
			scrStr =  dataLine[12];
			if (scrStr != null && scrStr.length() > 0) {
				character1Image = scrStr;
				character1NeedToChange = true;
			}
			else if (character1NeedToChange) {
				character1NeedToChange = false;
			}
			
			// Index 13 = character1PosX
			scrStr = dataLine[13];
			// When both this column and column 1 are empty, the previous X is kept. Y, by
			// contrast, always falls back to 0.
			if (scrStr != null && scrStr.length() > 0) {
				this.character1PosX = Integer.valueOf(scrStr);
			}
			else if (hasFaceImage) {
				this.character1PosX = 0;
			}
			
			// Index 14 = character1PosY
			scrStr = dataLine[14];
			if (scrStr != null && scrStr.length() > 0) {
				this.character1PosY = Integer.valueOf(scrStr);
			}
			else {
				this.character1PosY = 0;
			}
			
			// Index 15 = character1Effect
			scrStr = dataLine[15];
			if (scrStr != null && scrStr.length() > 0) {
				this.character1Effect = Integer.valueOf(scrStr);
			}
			else {
				this.character1Effect = 0;
			}
			
			// Index 16 = character2Image
			scrStr =  dataLine[16];
			if (scrStr != null && scrStr.length() > 0) {
				character2Image = scrStr;
				character2NeedToChange = true;
			}
			else if (character2NeedToChange) {
				character2NeedToChange = false;
			}
			
			// Index 17 = character2PosX
			scrStr = dataLine[17];
			if (scrStr != null && scrStr.length() > 0) {
				this.character2PosX = Integer.valueOf(scrStr);
			}
			else if (hasFaceImage) {
				this.character2PosX = 0;
			}
			
			// Index 18 = character2PosY
			scrStr = dataLine[18];
			if (scrStr != null && scrStr.length() > 0) {
				this.character2PosY = Integer.valueOf(scrStr);
			}
			else {
				this.character2PosY = 0;
			}
			
			// Index 19 = character2Effect
			scrStr = dataLine[19];
			if (scrStr != null && scrStr.length() > 0) {
				this.character2Effect = Integer.valueOf(scrStr);
			}
			else {
				this.character2Effect = 0;
			}
			
			// Index 20 = character3Image
			scrStr =  dataLine[20];
			if (scrStr != null && scrStr.length() > 0) {
				character3Image = scrStr;
				character3NeedToChange = true;
			}
			else if (character3NeedToChange) {
				character3NeedToChange = false;
			}
			
			// Index 21 = character3PosX
			scrStr = dataLine[21];
			if (scrStr != null && scrStr.length() > 0) {
				this.character3PosX = Integer.valueOf(scrStr);
			}
			else if (hasFaceImage) {
				this.character3PosX = 0;
			}
			
			// Index 22 = character3PosY
			scrStr = dataLine[22];
			if (scrStr != null && scrStr.length() > 0) {
				this.character3PosY = Integer.valueOf(scrStr);
			}
			else {
				this.character3PosY = 0;
			}
			
			// Index 23 = character3Effect
			scrStr = dataLine[23];
			if (scrStr != null && scrStr.length() > 0) {
				this.character3Effect = Integer.valueOf(scrStr);
			}
			else {
				this.character3Effect = 0;
			}
			
			// Index 25 = characterName
			scrStr =  dataLine[25];
			// An empty speaker column gives id 0, which maps to "".
			int id = 0;
			if (scrStr != null && scrStr.length() > 0) {
				id = Integer.valueOf(scrStr);
			}
			// Example: a column value of "2" gives speakerNames[1].
			this.characterName = getCharacterName(id);
			
			// Index 26 = delay or wait
			scrStr = dataLine[26];
			if (scrStr != null && scrStr.length() > 0) {
				this.wait = Integer.valueOf(scrStr);
			}
			else {
				this.wait = 0;
			}
			
			// Index 27 = jumpLabel
			scrStr = dataLine[27].trim();
			// A whitespace-only label counts as none. A non-empty label sets pending.
			if (scrStr != null && scrStr.length() > 0) {
				// pending marks that this row carries a jump; prepare sets it by the same rule
				// from a snapshot.
				this.jumpLabel = scrStr;
				this.pending = true;
			}
			else {
				this.jumpLabel = "";
				this.pending = false;
			}
			
			// This stores the snapshot that prepare reads when stepping back.
			if (save) {
				saveScene();
			}
		}
	}

}
