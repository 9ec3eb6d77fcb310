/*
 * Plays the scenario-3 CSV one row at a time, turning each row into the message text, choices,
 * background and character images, positions, effects, speaker name, pause and jump label held in
 * Scenario's fields. The constructor loads the CSV and reads chapter, episode and scene count from
 * ScenarioThree to resume saved progress. playScene reads the row at currentScene and optionally
 * saves it, while prepare steps back through saved history snapshots and falls back to playScene
 * when none is found. Progress, event-image and item-image records go straight to storage.
 */
package jp.co.obraria.scenario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.obraria.scenario2.ScenarioThree;

/**
 * Scenario for the scenario-3 data. Rows come from the scenario CSV and progress is read from and
 * written to ScenarioThree.
 */
class ScenarioSession extends Scenario {
	private ScenarioThree storage = null;
	final FileSceneLoader owner;
	
	public ScenarioSession(FileSceneLoader owner, Context context) {
		super(context, 3);
		this.owner = owner;
		this.storage = new ScenarioThree(context);
		
		this.csvRows = new ArrayList<String[]>();
		this.chapter = this.storage.getChapter();
		this.episode = this.storage.getEpisode();
		this.currentScene = storage.getSceneCount();
		// finished records whether the CSV loaded; FileSceneLoader.getScenarioData returns null
		// while it is false.
		this.finished = this.loadScenarioCsv();
		
		// playUpTo is called only when the CSV loaded and the stored scene count is above 0;
		// otherwise nothing is replayed here.
		if(this.finished && this.currentScene > 0) {
			this.playUpTo(context, this.currentScene);
		}
	}
	
	   
	
	@Override
	public void saveCurrentScene() {
		storage.setSceneCount(currentScene);
	}
	
	@Override
	public void resetScene() {
		storage.resetSceneCount();
		currentScene = 0;
	}
	
	@Override
	public void saveNextHanashi() {
		storage.advanceHanashi();
	}
	
	@Override
	public int getCurrentShou() {
		return storage.getChapter();
	}

	@Override
	public int getCurrentHanashi() {
		return storage.getEpisode();
	}
	
	@Override
	protected String getCharacterName(int index) {
		// Speaker ids are 1-based: id 1 gives speakerNames[0], while 0 (which playScene passes for
		// an empty speaker column) or any id past the array gives an empty name.
		int i = index - 1;
		return (i >= 0 && i < ScenarioThree.speakerNames.length ? ScenarioThree.speakerNames[i] : "");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void prepare(Context context) {
		// Steps back one history entry: with sceneIndex 5 the snapshot stored under key "4" is
		// looked up. sceneIndex stays decremented even when deserialize returns null and nothing
		// is restored.
		sceneIndex--;
		if(super.history.containsKey(String.valueOf(sceneIndex))) {
			Map snapshot = serializer.deserialize((String)super.history.get(String.valueOf(sceneIndex)));
			if(snapshot != null) {
				// Numbers are stored as strings, so each numeric key must be present and parseable
				// or Integer.valueOf throws NumberFormatException.
				currentScene = Integer.valueOf((String)snapshot.get("currentSceneNumber"));
				messageText = (String)snapshot.get("messageText");
				choices = (String)snapshot.get("choices");
				if(choices != null && choices.length() > 0) {
					choiceArray = choices.split("<br>");
				} else {
					choiceArray = null;
				}
				background1Image = (String)snapshot.get("background1Image");
				background2Image = (String)snapshot.get("background2Image");
				character1Image = (String)snapshot.get("character1Image");
				character1PosX = Integer.valueOf((String)snapshot.get("character1PosX"));
				character1PosY = Integer.valueOf((String)snapshot.get("character1PosY"));
				character2Image = (String)snapshot.get("character2Image");
				character2PosX = Integer.valueOf((String)snapshot.get("character2PosX"));
				character2PosY = Integer.valueOf((String)snapshot.get("character2PosY"));
				character3Image = (String)snapshot.get("character3Image");
				character3PosX = Integer.valueOf((String)snapshot.get("character3PosX"));
				character3PosY = Integer.valueOf((String)snapshot.get("character3PosY"));
				characterName = (String)snapshot.get("characterName");
				
				// Wait is not read from the snapshot; it is zeroed.
				this.wait = 0;
				
				// A missing or empty label clears the pending jump and any other label sets it,
				// matching the jump-label handling at the end of playScene.
				if(snapshot.get("jumpLabel") == null || ((String)snapshot.get("jumpLabel")).length() <= 0) {
					this.jumpLabel = "";
					this.pending = false;
				} else {
					this.jumpLabel = (String)snapshot.get("jumpLabel");
					this.pending = true;
				}
			}
		} else {
			// With no snapshot at this index, the row at currentScene is played and saved instead.
			playScene(context, true);
		}
	}
	
	
	@Override
	public void playScene(Context context, boolean save) {
		// Past the last row (currentScene >= row count, e.g. 10 with 10 rows) both counters become
		// -1 and nothing else changes. The next call then passes this check, takes the branch
		// below and restarts at row 0.
		if(csvRows.size() - 1 < currentScene) {
			currentScene = -1;
			sceneIndex = -1;
			return;
		}
		
		// Each row is copied into 28 slots pre-filled with "", so a short row reads as empty
		// trailing columns and a longer one is cut at 28; this also keeps rowToUse[27] non-null
		// for the trim at the end.
		String[] rowToUse = new String[28];
		Arrays.fill(rowToUse, "");
		
		if(currentScene < 0) {
			currentScene = 0;
			sceneIndex = 0;
		}
		
		// Both counters at 0 mark a start from the top, and only then is clearState called.
		if(currentScene == 0 && sceneIndex == 0) {
			this.clearState();
		}
		
		String[] row = (String[])csvRows.get(currentScene);
		System.arraycopy(row, 0, rowToUse, 0, row.length < rowToUse.length ? row.length : rowToUse.length);
		
		// Column 0 holds the row's own scene number, which replaces the list index; it must be a
		// valid integer.
		currentScene = Integer.valueOf(rowToUse[0]);
		String message = rowToUse[2];
		// The markers "select", "suiri", "getimage" and anything starting with "<noimage" skip
		// this formatting and are stored as messageText unchanged.
		if(message != null && message.length() > 0 && !message.equals("select") && !message.equals("suiri") && !message.equals("getimage") && !message.startsWith("<noimage")) { //message text
			String playerName = storage.getPlayerName();
			if(playerName != null && playerName.length() > 0) {
				message = message.replace("%NAME%", storage.getPlayerName());
			}
			String[] msgLines = message.split("<br>");
			if(!message.startsWith("「") && !message.startsWith("（")) {
				message = "　" + msgLines[0] + "\n";
			} else {
				message = msgLines[0] + "\n";
			}
			
			for(int i=1; i<3; i++) {
				if(i < msgLines.length) {
					message += "　" + msgLines[i] + "\n";
				} else {
					message += "　" + "\n";
				}
			}
			
		}
		
		if(message != null && message.length() > 0) {
			messageText = message;
		} else {
			messageText = "";
		}
		
		String choicesColumn = rowToUse[3]; //choices
		if(choicesColumn != null && choicesColumn.length() > 0) {
			choices = choicesColumn;
			choiceArray = choices.split("<br>");
		} else {
			choices = null;
			choiceArray = null;
		}
		
		String background1ImageColumn = rowToUse[4]; //bg1img
		// The change flag is true only on a row that names a new image; an empty column keeps the
		// previous image and clears the flag. The same rule holds for the second background and
		// all three characters.
		if(background1ImageColumn != null && background1ImageColumn.length() > 0) {
			background1Image = background1ImageColumn;
			background1NeedToChange = true;
		} else if(background1NeedToChange) {
			background1NeedToChange = false;
		}
		
		String background1EffectColumn = rowToUse[7]; //bg1effect
		if(background1EffectColumn != null && background1EffectColumn.length() > 0) {
			// Effects apply per row and fall back to 0 when the column is empty.
			background1Effect = Integer.valueOf(background1EffectColumn);
		} else {
			background1Effect = 0;
		}
		
		String background2ImageColumn = rowToUse[8]; //bg2img
		if(background2ImageColumn != null && background2ImageColumn.length() > 0) {
			background2Image = background2ImageColumn;
			background2NeedToChange = true;
		} else if(background2NeedToChange){
			background2NeedToChange = false;
		}
		
		String background2EffectColumn = rowToUse[11]; //bg2effect
		if(background2EffectColumn != null && background2EffectColumn.length() > 0) {
			background2Effect = Integer.valueOf(background2EffectColumn);
		} else {
			background2Effect = 0;
		}
		
		String character1ImageColumn = rowToUse[12]; //char1 image
		if(character1ImageColumn != null && character1ImageColumn.length() > 0) {
			character1Image = character1ImageColumn;
			character1NeedToChange = true;
		} else if(character1NeedToChange) {
			character1NeedToChange = false;
		}
		
		String character1PosXColumn = rowToUse[13]; //char1 pos x
		// An empty X column keeps the position from earlier rows, while an empty Y column resets
		// it to 0; characters 2 and 3 follow the same rule.
		if(character1PosXColumn != null && character1PosXColumn.length() > 0) {
			character1PosX = Integer.valueOf(character1PosXColumn);
		}
		String character1PosYColumn = rowToUse[14]; //char1 pos y
		if(character1PosYColumn != null && character1PosYColumn.length() > 0) {
			character1PosY = Integer.valueOf(character1PosYColumn);
		} else {
			character1PosY = 0;
		}
		String character1EffectColumn = rowToUse[15]; //char1 effect
		if(character1EffectColumn != null && character1EffectColumn.length() > 0) {
			character1Effect = Integer.valueOf(character1EffectColumn);
		} else {
			character1Effect = 0;
		}

		String character2ImageColumn = rowToUse[16]; //char2 image
		if(character2ImageColumn != null && character2ImageColumn.length() > 0) {
			character2Image = character2ImageColumn;
			character2NeedToChange = true;
		} else if(character2NeedToChange) {
			character2NeedToChange = false;
		}
		String character2PosXColumn = rowToUse[17]; //char2 pos x
		if(character2PosXColumn != null && character2PosXColumn.length() > 0) {
			character2PosX = Integer.valueOf(character2PosXColumn);
		}
		String character2PosYColumn = rowToUse[18]; //char2 pos y
		if(character2PosYColumn != null && character2PosYColumn.length() > 0) {
			character2PosY = Integer.valueOf(character2PosYColumn);
		} else {
			character2PosY = 0;
		}
		String character2EffectColumn = rowToUse[19]; //char2 effect
		if(character2EffectColumn != null && character2EffectColumn.length() > 0) {
			character2Effect = Integer.valueOf(character2EffectColumn);
		} else {
			character2Effect = 0;
		}
		
		String character3ImageColumn = rowToUse[20]; //char3 image
		if(character3ImageColumn != null && character3ImageColumn.length() > 0) {
			character3Image = character3ImageColumn;
			character3NeedToChange = true;
		} else if(character3NeedToChange) {
			character3NeedToChange = false;
		}
		String character3PosXColumn = rowToUse[21]; //char3 pos x
		if(character3PosXColumn != null && character3PosXColumn.length() > 0) {
			character3PosX = Integer.valueOf(character3PosXColumn);
		}
		String character3PosYColumn = rowToUse[22]; //char3 pos y
		if(character3PosYColumn != null && character3PosYColumn.length() > 0) {
			character3PosY = Integer.valueOf(character3PosYColumn);
		} else {
			character3PosY = 0;
		}
		String character3EffectColumn = rowToUse[23]; //char3 effect
		if(character3EffectColumn != null && character3EffectColumn.length() > 0) {
			character3Effect = Integer.valueOf(character3EffectColumn);
		} else {
			character3Effect = 0;
		}
		
		String speakerIdColumn = rowToUse[25]; //chara speaker id
		int speakerId = (speakerIdColumn != null && speakerIdColumn.length() > 0 ? Integer.valueOf(speakerIdColumn) : 0);
		characterName = getCharacterName(speakerId);
		
		String waitColumn = rowToUse[26]; //effect pause
		if(waitColumn != null && waitColumn.length() > 0) {
			wait = Integer.valueOf(waitColumn);
		} else {
			wait = 0;
		}
		// A non-empty label marks a pending jump; an empty one clears it.
		String jumpLabelColumn = rowToUse[27].trim(); //jump label
		if(jumpLabelColumn != null && jumpLabelColumn.length() > 0) {
			jumpLabel = jumpLabelColumn;
			pending = true;
		} else {
			jumpLabel = "";
			pending = false;
		}
		
		if(save) {
			super.saveScene();
		}
	}

	@Override
	public void getEventImage(String eventImage) {
		// Despite the get prefix, this only stores the name through ScenarioThree.
		storage.saveEventImage(eventImage);
	}

	@Override
	public void getItemImage(String itemImage) {
		storage.saveItemImage(itemImage);
	}
}
