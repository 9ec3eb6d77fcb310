/*
 * Turns the image names of the current set-2 scene into decoded bitmaps and passes progress calls
 * on to its player or store. withContext must be called first: it binds the context, sets up paths
 * for set 2, and builds the player, which loads and replays the scenario CSV, along with the
 * store. Every image getter reads a name from the player, returns null for null or "0", looks for
 * a png or jpg variant in resourceDir and decodes it. Event, item, episode and reset calls reach
 * the player's own store, while saveSeikai goes through this loader's store.
 */
package jp.co.obraria.scenario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jp.co.obraria.scenario2.ScenarioTwo;

/**
 * Image loader for scenario set 2. It builds a ScenarioTwoScenePlayer and a ScenarioTwo store, both
 * bound to this.context.
 */
public class ScenarioTwoImageLoader extends SceneImages {

private static final String TAG = ScenarioFourImageLoader.class.getName();
	
	/**
	 * This ScenarioTwo instance is distinct from the player's, and in this class only saveSeikai
	 * uses it.
	 */
	private ScenarioTwo store = null;

	@Override
	public SceneImages withContext(Context ctx) {
		// This runs first because the player and store below are built from this.context, not from
		// ctx.
		super.withContext(ctx);
		
		// The 2 here matches the number ScenarioTwoScenePlayer passes to its base constructor; change
		// both together.
		setupPaths(2);
		this.scenario = new ScenarioTwoScenePlayer(this, this.context);
		this.store = new ScenarioTwo(this.context);
		
		return this;
	}
	
	/**
	 * Tries resourceDir + name.png, _name.png, name.jpg and then _name.jpg, and the first existing
	 * file wins. For example, "bg01" checks "bg01.png" before "_bg01.png". Returns null when none
	 * of the four exist.
	 */
	private String findImageFile(String name) {
		
		String pngPath = resourceDir + name + ".png";
		String pngUnderscorePath = resourceDir + "_" + name + ".png";
		String jpgPath = resourceDir + name + ".jpg";
		String jpgUnderscorePath = resourceDir + "_" + name + ".jpg";
		String resolvedPath = null;
		
		if (new File(pngPath).exists()) {
			resolvedPath = pngPath;
		}
		else if (new File(pngUnderscorePath).exists()) {
			resolvedPath = pngUnderscorePath;
		}
		else if (new File(jpgPath).exists()) {
			resolvedPath = jpgPath;
		}
		else if (new File(jpgUnderscorePath).exists()) {
			resolvedPath = jpgUnderscorePath;
		}
		
		return resolvedPath;
	}

	@Override
	public Bitmap getBackground1Image() {

		Bitmap result = null;
		
		// The name comes from the player's current state, so it can be a background carried over
		// from an earlier row.
		String background1 = this.scenario.getBackground1Image();
		
		// A null name or "0" means no background, so null is returned without touching the disk.
		if (background1 != null && !background1.contentEquals("0")) {

			// The path is null when no candidate file exists, and it is handed to loadFileBitmap
			// without a check.
			String path = findImageFile(background1);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Backgrounds decode as RGB_565, which has no alpha. The character loaders use
			// ARGB_4444, which keeps an alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// inMutable requests a decoded bitmap that can be changed after loading.
			options.inMutable = true;
			options.inPurgeable = true;
			result = loadFileBitmap(path, options);
			
		}
		
		return result;
	}

	@Override
	public Bitmap getBackground2Image() {
		
		Bitmap result = null;
		
		String background2 = this.scenario.getBackground2Image();
		
		// Follows the first background's rule: a null or "0" name skips the lookup and returns
		// null.
		if (background2 != null && !background2.contentEquals("0")) {

			String path = findImageFile(background2);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inMutable = true;
			options.inPurgeable = true;
			
			result = loadFileBitmap(path, options);
			
		}
		
		return result;
	}
	
	/**
	 * The caller's options object is changed in place: its config, inMutable and inPurgeable
	 * values are overwritten and stay that way after the call.
	 */
	@Override
	public Bitmap getCharacter1Image(BitmapFactory.Options options) {

		Bitmap result = null;
		
		String character1 = this.scenario.getCharacter1Image();
		
		// The options object is only changed when a name is present, so a null or "0" name returns
		// null and leaves it as it was.
		if (character1 != null && !character1.contentEquals("0")) {
			
			String path = findImageFile(character1);
			// ARGB_4444 keeps an alpha channel at two bytes per pixel, half of what ARGB_8888
			// needs.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inMutable = true;
			options.inPurgeable = true;
			
			result = loadFileBitmap(path, options);

		}
		
		return result;
	}

	@Override
	public Bitmap getCharacter2Image(BitmapFactory.Options options) {
		Bitmap result = null;
		
		String character2 = this.scenario.getCharacter2Image();
		
		if (character2 != null && !character2.contentEquals("0")) {
			
			String path = findImageFile(this.scenario.getCharacter2Image());
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inMutable = true;
			options.inPurgeable = true;
			
			result = loadFileBitmap(path, options);
			
		}
		
		return result;
	}

	@Override
	public Bitmap getCharacter3Image(BitmapFactory.Options options) {
		Bitmap result = null;
		
		String character3 = this.scenario.getCharacter3Image();
		
		if (character3 != null && !character3.contentEquals("0")) {
			
			String path = findImageFile(this.scenario.getCharacter3Image());
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inMutable = true;
			options.inPurgeable = true;
			
			result = loadFileBitmap(path, options);
			
		}
		
		return result;
	}

	@Override
	public void getEventImage(String eventId) {
		// Nothing is returned: the player saves the event id through its store.
		this.scenario.getEventImage(eventId);
	}

	@Override
	public void getItemImage(String itemId) {
		// The item id is recorded by the player's store, and no bitmap is loaded.
		this.scenario.getItemImage(itemId);
	}

	@Override
	public void saveNextHanashi() {
		// The episode is advanced in the player's store rather than in this loader's store.
		this.scenario.saveNextHanashi();
	}

	@Override
	public void resetScene() {
		// Clears both the persisted scene count and the player's current position.
		this.scenario.resetScene();
	}

	@Override
	public void saveSeikai() {
		this.store.saveSeikai();
	}

	/**
	 * finished comes from the CSV load in the player's constructor, so a failed load means this
	 * returns null.
	 */
	@Override
	public Scenario getScenarioData() {
		// Returns null while the player reports not finished, so callers must check for null.
		return !this.scenario.getFinished() ? null : this.scenario;
	}

	

}
