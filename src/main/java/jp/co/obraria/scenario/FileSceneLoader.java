/*
 * Supplies scene images for scenario 3 from image files on disk, and forwards scenario progress
 * calls to a ScenarioSession. withContext must run first, because it prepares the paths and
 * creates the session and a ScenarioThree store that every other method uses. Each image getter
 * asks the session for the current image name, resolves it to a .png or .jpg file under
 * resourceDir and decodes it with loadFileBitmap. Progress calls go to the session, except
 * saveSeikai, which goes to the loader's own store.
 */
package jp.co.obraria.scenario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jp.co.obraria.scenario2.ScenarioThree;

public class FileSceneLoader extends SceneImages {
   
   @SuppressWarnings("unused")
   private static final String tag = ScenarioFourImageLoader.class.getName();
   /**
    * Set only in withContext; it is a separate ScenarioThree instance from the one the session
    * creates for its own storage.
    */
   private ScenarioThree store = null;
   
   // Looks for the image as .png or .jpg, with or without a leading underscore
   private String resolvePath(String imageName) {
      // The first existing candidate wins and null is returned if none exists: for "bg01" the
      // order is resourceDir+"bg01.png", "_bg01.png", "bg01.jpg", then "_bg01.jpg". resourceDir is
      // joined with no separator added, so it must already end with one.
      String path = resourceDir + imageName + ".png";
      String pngUnderscorePath = resourceDir + "_" + imageName + ".png";
      String jpgPath = resourceDir + imageName + ".jpg";
      String jpgUnderscorePath = resourceDir + "_" + imageName + ".jpg";

      if(!new File(path).exists()) {
         if(new File(pngUnderscorePath).exists()) {
            path = pngUnderscorePath;
         } else if(new File(jpgPath).exists()) {
            path = jpgPath;
         } else if(new File(jpgUnderscorePath).exists()) {
            path = jpgUnderscorePath;
         } else {
            path = null;
         }
      }
      return path;
   }

   
   @Override
   public Bitmap getCharacter1Image(BitmapFactory.Options options) {
      Bitmap result = null;
      String character1Image = scenario.getCharacter1Image();
      
      // A null name or "0" means the slot has no image, so null is returned without touching the
      // file system.
      if(character1Image != null && !character1Image.contentEquals("0")) {
         String path = this.resolvePath(character1Image);
         // These settings are written into the caller's options object; ARGB_4444 keeps a 4-bit
         // alpha channel at two bytes per pixel.
         options.inPreferredConfig = Bitmap.Config.ARGB_4444;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadFileBitmap(path, options);
      }
      return result;
   }
   
 
   /**
    * シーンデータを取得
    */
   @Override
   public Scenario getScenarioData() {
      // Null when the scenario CSV did not load.
      return scenario.getFinished() ? scenario : null;
   }

   @Override
   public SceneImages withContext(Context context) {
      // Runs before anything below, since this.context is read by the two constructors that
      // follow.
      super.withContext(context);
      
      // The 3 matches the scenario number ScenarioSession passes to its superclass and the
      // ScenarioThree store created next.
      super.setupPaths(3);
      
      this.scenario = new ScenarioSession(this, this.context);
      this.store = new ScenarioThree(this.context);
      return this;
   }

   @Override
   public void getEventImage(String eventImage) {
      // Despite the name, nothing is returned: the session records the name through its
      // ScenarioThree storage.
      scenario.getEventImage(eventImage);
   }

   @Override
   public Bitmap getCharacter2Image(BitmapFactory.Options options) {
    Bitmap result = null;
    String character2Image = scenario.getCharacter2Image();
    if(character2Image != null && !character2Image.contentEquals("0")) {
      String path = this.resolvePath(scenario.getCharacter2Image());
      options.inPreferredConfig = Bitmap.Config.ARGB_4444;
      options.inMutable = true;
      options.inPurgeable = true;
      result = this.loadFileBitmap(path, options);
    }
    return result;
   }

   @Override
   public void resetScene() {
      // The session clears the stored scene count and sets its current scene back to 0.
      scenario.resetScene();
   }

   @Override
   public void getItemImage(String itemImage) {
      scenario.getItemImage(itemImage);
   }

   @Override
   public Bitmap getCharacter3Image(BitmapFactory.Options options) {
      Bitmap result = null;
      String character3Image = scenario.getCharacter3Image();
      if(character3Image != null && !character3Image.contentEquals("0")) {
         String path = this.resolvePath(scenario.getCharacter3Image());
         options.inPreferredConfig = Bitmap.Config.ARGB_4444;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadFileBitmap(path, options);
      }
      return result;
   }

   @Override
   public void saveNextHanashi() {
      scenario.saveNextHanashi();
   }

   @Override
   public void saveSeikai() {
      this.store.saveSeikai();
   }

   @Override
   public Bitmap getBackground1Image() {
      Bitmap result = null;
      String background1Image = scenario.getBackground1Image();
      if(background1Image != null && !background1Image.contentEquals("0")) {
         String path = this.resolvePath(background1Image);
        
         // Backgrounds build their own options instead of taking the caller's; RGB_565 has no
         // alpha channel and uses two bytes per pixel.
         BitmapFactory.Options options = new BitmapFactory.Options();
         
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadFileBitmap(path, options);
      }
      return result;
   }


   @Override
   public Bitmap getBackground2Image() {
      Bitmap result = null;
      String background2Image = scenario.getBackground2Image();
      if(background2Image != null && !background2Image.contentEquals("0")) {
         String path = this.resolvePath(background2Image);

         BitmapFactory.Options options = new BitmapFactory.Options();

         options.inPreferredConfig = Bitmap.Config.RGB_565;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadFileBitmap(path, options);
      }
      return result;
   }

}
