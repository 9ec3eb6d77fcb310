/*
 * Shows one chapter's section list and restarts the scenario at the chosen section. onCreate reads
 * story and chapter numbers from the intent, opens the story's save storage and scene records,
 * inflates the layout and adds sectionCount buttons tagged "1" upward. onClick either returns to
 * StoryActivity from the close button or writes the chosen position and calls restartScenario,
 * which clears the route's saved string and index before relaunching ScenarioActivity.
 */
package jp.co.obraria.conannara;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnofen.sdk.android.Cosmic4;

import jp.co.obraria.scenario.Scenario;
import jp.co.obraria.scenario.SceneFactory;
import jp.co.obraria.scenario.SceneImages;
import jp.co.obraria.scenario.ScenarioSource;
import jp.co.obraria.scenario.StorageFactory;
import jp.co.obraria.scenario2.ScenarioPrefs;
import jp.co.obraria.utilities.ResourceActivity;

/**
 * Lists sectionCount numbered section buttons for one chapter. Choosing one stores the position
 * and restarts ScenarioActivity.
 */
@SuppressLint("ValidFragment")
public class SectionChooserDialog extends ResourceActivity implements View.OnClickListener {

	/**
	 * Application context set in onCreate; restartScenario builds ScenarioPrefs from it, so
	 * onClick relies on onCreate having run.
	 */
	private Context context = null;
	/**
	 * Number of section buttons built in onCreate, which is also the highest tag value.
	 */
	private int sectionCount = 15;

	private final String storyNumberKey = "storyNumber";
	private final String chapterNumberKey = "chapterNumber";
	private int storyNumber = 1;
	private int chapterNumber = 1;
	private ScenarioSource saveData = null;
	private View chapterView = null;
	private SceneImages storyRecords = null;
	private Scenario progressRecord = null;

	@Override
	public void onStart()
	{
		super.onStart();
		Cosmic4.getInstance().trackView(this);
	}

	private void restartScenario() {
		// The key comes from the story number; the string stored under it is cleared and its last
		// index set to 0.
		ScenarioPrefs prefs = new ScenarioPrefs(context);
		String key = prefs.getSuffixForRoute(storyNumber);
		prefs.saveString(key, null);
		prefs.saveLastIndex(key, 0);

		Intent intent = new Intent(this, ScenarioActivity.class);
		// CLEAR_TOP removes activities above an existing ScenarioActivity in the task, and this
		// chooser finishes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(storyNumberKey, storyNumber);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chooser_btn_close) {
			Intent intent = new Intent(this, StoryActivity.class);
			// NO_HISTORY keeps the launched StoryActivity out of the back stack once the user
			// leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(storyNumberKey, storyNumber);
			startActivity(intent);
			finish();
		} else {
			// Tags run from "1" to sectionCount. Any positive section stores the chapter and
			// resets the scene count and the episode to 1; sections 2 and up then write their
			// episode.
			int section = Integer.valueOf(v.getTag().toString());
			if (section > 0) {
				saveData.setChapter(chapterNumber);
				saveData.resetEpisode();
				if (section > 1) {
					saveData.setEpisode(section);
				}
				if (progressRecord != null) {
					progressRecord.resetScene();
				}
			}
			restartScenario();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		if (intent != null) {
			storyNumber = intent.getIntExtra(storyNumberKey, 1);
			chapterNumber = intent.getIntExtra(chapterNumberKey, 1);
		}

		saveData = StorageFactory.createStorage(getApplicationContext(), storyNumber);
		try {
			storyRecords = SceneFactory.create(getApplicationContext(), storyNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressRecord = storyRecords.getScenarioData();

		context = this.getApplicationContext();
		// Running out of memory while loading the background finishes the activity and shows a
		// long toast telling the user to go back to the title menu and retry; the return skips all
		// later setup.
		try {
			chapterView = LayoutInflater.from(context).inflate(R.layout.activity_chapter, null);
			ImageView background = (ImageView) chapterView.findViewById(R.id.view_hanashiselect);
			setBitmapFromResource(background, R.drawable.bg_hanashiselect);
		} catch (OutOfMemoryError ome) {
			System.gc();
			finish();
			Toast.makeText(context, "タイトルメニューへ戻り、やり直してください", Toast.LENGTH_LONG).show();
			return;
		}

		setContentView(chapterView);

		String textFormat = context.getResources().getString(R.string.lebel_chapter_header);
		// Example: chapter 3 fills the placeholder of the header format string.
		String labelText = String.format(textFormat, chapterNumber);
		TextView label = (TextView) chapterView.findViewById(R.id.textView1);
		if (labelText != null && label != null) {
			label.setText(labelText);
		}

		Button returnButton = (Button) chapterView.findViewById(R.id.chooser_btn_close);
		if (returnButton != null) {
			returnButton.setOnClickListener(this);
		}

		LinearLayout dynamicButtons = (LinearLayout) chapterView.findViewById(R.id.layout_button_root);

		textFormat = context.getResources().getString(R.string.lebel_chapter_button_title);

		// Button i gets id i and tag i+1, so the first button carries tag "1"; onClick reads the
		// tag, not the id.
		for (int i = 0; i < sectionCount; i++) {
			Button addButton = new Button(context);
			String buttonTag = String.valueOf(i + 1);
			addButton.setText(String.format(textFormat, i + 1));
			addButton.setId(i);
			addButton.setTag(buttonTag);
			addButton.setOnClickListener(this);
			if (dynamicButtons != null) {
				dynamicButtons.addView(addButton);
			}
		}
	}

}
