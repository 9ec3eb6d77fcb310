package jp.co.obraria.scenario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.co.obraria.scenario2.ScenarioThree;

/**
 * Scenario for the chapter-3 data. Rows come from the scenario CSV and progress is read from and
 * written to ScenarioThree.
 */
class ScenarioSession extends Scenario {
	private ScenarioThree storage = null;
	final FileSceneLoader owner;
	
	public ScenarioSession(FileSceneLoader owner, Context context) {
		super(context, 3);
		this.owner = owner;
		this.storage = new ScenarioThree(context);
		
		// csvRows must exist before loadScenarioCsv fills it.
		this.csvRows = new ArrayList<String[]>();
		this.chapter = this.storage.getChapter();
		this.episode = this.storage.getEpisode();
		this.currentScene = storage.getSceneCount();
		this.finished = this.loadScenarioCsv();
		
		// Saved progress is replayed only if the CSV loaded and the saved scene is past the first.
		// Otherwise play starts from row 0.
		if(this.finished && this.currentScene > 0) {
			this.playUpTo(context, this.currentScene);
		}
	}
	
	   
	
	@Override
	public void saveCurrentScene2() {
		storage.setSceneCount(currentScene);
	}
	
	@Override
	public void resetScene2() {
		storage.resetSceneCount();
		currentScene = 0;
	}
	
	@Override
	public void saveNextHanashi2() {
		storage.advanceHanashi();
	}
	
	@Override
	public int getCurrentShou2() {
		return storage.getChapter();
	}

	@Override
	public int getCurrentHanashi2() {
		return storage.getEpisode();
	}
	
	@Override
	protected String getCharacterName3(int index) {
		// Speaker ids are 1-based: id 1 maps to speakerNames[0]. Id 0 or an out-of-range id gives
		// an empty name.
		int i = index - 1;
		return (i >= 0 && i < ScenarioThree.speakerNames.length ? ScenarioThree.speakerNames[i] : "");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void prepare(Context context) {
		// Steps back one history entry. If an entry is saved under that index, the scene is
		// restored from it. Otherwise the current CSV row is played and saved.
		sceneIndex--;
		if(super.history.containsKey(String.valueOf(sceneIndex))) {
			Map obj = (Map)serializer.deserialize((String)super.history.get(String.valueOf(sceneIndex)));
			if(obj != null) {
				// History values are stored as strings. A missing numeric key makes
				// Integer.valueOf throw NumberFormatException.
				currentScene = Integer.valueOf((String)obj.get("currentSceneNumber"));
				messageText = (String)obj.get("messageText");
				choices = (String)obj.get("choices");
				if(choices != null && choices.length() > 0) {
					choiceArray = choices.split("<br>");
				} else {
					choiceArray = null;
				}
				background1Image = (String)obj.get("background1Image");
				background2Image = (String)obj.get("background2Image");
				character1Image = (String)obj.get("character1Image");
				character1PosX = Integer.valueOf((String)obj.get("character1PosX"));
				character1PosY = Integer.valueOf((String)obj.get("character1PosY"));
				character2Image = (String)obj.get("character2Image");
				character2PosX = Integer.valueOf((String)obj.get("character2PosX"));
				character2PosY = Integer.valueOf((String)obj.get("character2PosY"));
				character3Image = (String)obj.get("character3Image");
				character3PosX = Integer.valueOf((String)obj.get("character3PosX"));
				character3PosY = Integer.valueOf((String)obj.get("character3PosY"));
				characterName = (String)obj.get("characterName");
				
				// Effects are not kept in history entries, and wait is cleared on restore.
				this.wait = 0;
				
				// pending is true only for a non-empty jump label.
				if(obj.get("jumpLabel") == null || ((String)obj.get("jumpLabel")).length() <= 0) {
					this.jumpLabel = "";
					this.pending = false;
				} else {
					this.jumpLabel = (String)obj.get("jumpLabel");
					this.pending = true;
				}
			}
		} else {
			playScene(context, true);
		}
	}
	
	
	@Override
	public void playScene(Context context, boolean save) {
		// Past the last row, both indices become -1 and nothing is loaded. With 10 rows,
		// currentScene 10 ends play.
		if(csvRows.size() - 1 < currentScene) {
			currentScene = -1;
			sceneIndex = -1;
			return;
		}
		
		// Rows are padded with "" to 28 columns, so short rows read as empty columns. Longer rows
		// are cut at 28.
		String[] rowToUse = new String[28];
		Arrays.fill(rowToUse, "");
		
		// -1, the end marker, restarts from row 0.
		if(currentScene < 0) {
			currentScene = 0;
			sceneIndex = 0;
		}
		
		if(currentScene == 0 && sceneIndex == 0) {
			this.clearState();
		}
		
		String[] row = (String[])csvRows.get(currentScene);
		System.arraycopy(row, 0, rowToUse, 0, row.length < rowToUse.length ? row.length : rowToUse.length);
		
		// From here currentScene is the row's own number in column 0, not the list index used
		// above.
		currentScene = Integer.valueOf(rowToUse[0]);
		String txt1 = rowToUse[2];
		// Column 2 is message text unless it is one of these keywords or starts with "<noimage".
		// Those values are stored unchanged.
		if(txt1 != null && txt1.length() > 0 && !txt1.equals("select") && !txt1.equals("suiri") && !txt1.equals("getimage") && !txt1.startsWith("<noimage")) { //message text
			String charName = storage.getSubtitle2();
			if(charName != null && charName.length() > 0) {
				txt1 = txt1.replace("%NAME%", storage.getSubtitle2());
			}
			String[] msgLines = txt1.split("<br>");
			if(!txt1.startsWith("「") && !txt1.startsWith("（")) {
				txt1 = "　" + msgLines[0] + "\n";
			} else {
				txt1 = msgLines[0] + "\n";
			}
			
			for(int i=1; i<3; i++) {
				if(i < msgLines.length) {
					txt1 += "　" + msgLines[i] + "\n";
				} else {
					txt1 += "　" + "\n";
				}
			}
			
		}
		
		if(txt1 != null && txt1.length() > 0) {
			messageText = txt1;
		} else {
			messageText = "";
		}
		
		String txt2 = rowToUse[3]; //choices
		if(txt2 != null && txt2.length() > 0) {
			choices = txt2;
			choiceArray = choices.split("<br>");
		} else {
			choices = null;
			choiceArray = null;
		}
		
		String txt3 = rowToUse[4]; //bg1img
		// An empty image column keeps the previous image. The NeedToChange flag is true only on
		// rows that name a new image.
		if(txt3 != null && txt3.length() > 0) {
			background1Image = txt3;
			background1NeedToChange = true;
		} else if(background1NeedToChange) {
			background1NeedToChange = false;
		}
		
		String txt6 = rowToUse[7]; //bg1effect
		if(txt6 != null && txt6.length() > 0) {
			background1Effect = Integer.valueOf(txt6);
		} else {
			background1Effect = 0;
		}
		
		String txt7 = rowToUse[8]; //bg2img
		if(txt7 != null && txt7.length() > 0) {
			background2Image = txt7;
			background2NeedToChange = true;
		} else if(background2NeedToChange){
			background2NeedToChange = false;
		}
		
		String txt10 = rowToUse[11]; //bg2effect
		if(txt10 != null && txt10.length() > 0) {
			background2Effect = Integer.valueOf(txt10);
		} else {
			background2Effect = 0;
		}
		
		String txt11 = rowToUse[12]; //char1 image
		if(txt11 != null && txt11.length() > 0) {
			character1Image = txt11;
			character1NeedToChange = true;
		} else if(character1NeedToChange) {
			character1NeedToChange = false;
		}
		
		// An empty X keeps the previous value. An empty Y or effect resets to 0.
		String txt12 = rowToUse[13]; //char1 pos x
		if(txt12 != null && txt12.length() > 0) {
			character1PosX = Integer.valueOf(txt12);
		}
		String txt13 = rowToUse[14]; //char1 pos y
		if(txt13 != null && txt13.length() > 0) {
			character1PosY = Integer.valueOf(txt13);
		} else {
			character1PosY = 0;
		}
		String txt13b = rowToUse[15]; //char1 effect
		if(txt13b != null && txt13b.length() > 0) {
			character1Effect = Integer.valueOf(txt13b);
		} else {
			character1Effect = 0;
		}

		String txt14 = rowToUse[16]; //char2 image
		if(txt14 != null && txt14.length() > 0) {
			character2Image = txt14;
			character2NeedToChange = true;
		} else if(character2NeedToChange) {
			character2NeedToChange = false;
		}
		String txt15 = rowToUse[17]; //char2 pos x
		if(txt15 != null && txt15.length() > 0) {
			character2PosX = Integer.valueOf(txt15);
		}
		String txt16 = rowToUse[18]; //char2 pos y
		if(txt16 != null && txt16.length() > 0) {
			character2PosY = Integer.valueOf(txt16);
		} else {
			character2PosY = 0;
		}
		String txt17 = rowToUse[19]; //char2 effect
		if(txt17 != null && txt17.length() > 0) {
			character2Effect = Integer.valueOf(txt17);
		} else {
			character2Effect = 0;
		}
		
		String txt18 = rowToUse[20]; //char3 image
		if(txt18 != null && txt18.length() > 0) {
			character3Image = txt18;
			character3NeedToChange = true;
		} else if(character3NeedToChange) {
			character3NeedToChange = false;
		}
		String txt19 = rowToUse[21]; //char3 pos x
		if(txt19 != null && txt19.length() > 0) {
			character3PosX = Integer.valueOf(txt19);
		}
		String txt20 = rowToUse[22]; //char3 pos y
		if(txt20 != null && txt20.length() > 0) {
			character3PosY = Integer.valueOf(txt20);
		} else {
			character3PosY = 0;
		}
		String txt21 = rowToUse[23]; //char3 effect
		if(txt21 != null && txt21.length() > 0) {
			character3Effect = Integer.valueOf(txt21);
		} else {
			character3Effect = 0;
		}
		
		String txt23 = rowToUse[25]; //chara speaker id
		// An empty speaker id is 0, which gives an empty name.
		int speakerId = (txt23 != null && txt23.length() > 0 ? Integer.valueOf(txt23) : 0);
		characterName = getCharacterName3(speakerId);
		
		String txt24 = rowToUse[26]; //effect pause
		if(txt24 != null && txt24.length() > 0) {
			wait = Integer.valueOf(txt24);
		} else {
			wait = 0;
		}
		String txt25 = rowToUse[27].trim(); //jump label
		if(txt25 != null && txt25.length() > 0) {
			jumpLabel = txt25;
			pending = true;
		} else {
			jumpLabel = "";
			pending = false;
		}
		
		// History is written only when the caller asks for it.
		if(save) {
			super.saveScene();
		}
	}

	@Override
	public void getEventImage2(String eventImage) {
		storage.saveEventImage(eventImage);
	}

	@Override
	public void getItemImage2(String itemImage) {
		storage.saveItemImage(itemImage);
	}
}
