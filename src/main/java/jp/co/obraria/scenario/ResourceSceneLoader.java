/*
 * Supplies scene images from the app's drawable resources, with no file lookup. Each image getter
 * turns the engine's current image name into a drawable identifier and decodes it with
 * loadResourceBitmap. Progress and image-record calls are forwarded to the engine, and saveSeikai
 * to the store. withContext has to be called before anything else, because engine and store stay
 * null until then.
 */
package jp.co.obraria.scenario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.obraria.scenario2.ScenarioOne;
import jp.co.obraria.scenario2.ScenarioReader;

/**
 * Scene images taken from packaged drawable resources. Scenario state comes from ScenarioReader
 * and "seikai" saves go to a ScenarioOne.
 */
public class ResourceSceneLoader extends SceneImages {
   /**
    * Assigned only in withContext; every scene method dereferences it.
    */
   private Scenario engine = null;
   private ScenarioOne store = null;
   
   @Override
   public Bitmap getCharacter1Image(BitmapFactory.Options options) {
      Bitmap result = null;
      // The name gets an underscore prefix, so "bg01" looks up drawable "_bg01". getIdentifier
      // returns 0 when no such drawable exists, and that is the only absent-image check here, so a
      // "0" or null name is looked up as "_0" or "_null".
      int resourceId = context.getResources().getIdentifier("_" + engine.getCharacter1Image(), "drawable", context.getPackageName());
      if(resourceId != 0) {
         // These settings are written into the caller's options object, so they stay set after the
         // call returns.
         options.inPreferredConfig = Bitmap.Config.ARGB_4444;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadResourceBitmap(resourceId, options);
      }
      return result;
   }
   
 
   @Override
   public Scenario getScenarioData() {
      // Gives null when the scenario CSV did not load, so callers must handle a missing scenario.
      return engine.getFinished() ? engine : null;
   }

   @Override
   public SceneImages withContext(Context context) {
      // Runs first so this.context is set for the two constructors below.
      super.withContext(context);
      
      // No resource directory is prepared here; images are found only through resource
      // identifiers.
      this.engine = new ScenarioReader(this.context);
      this.store = new ScenarioOne(this.context);
      return this;
   }

   @Override
   public void getEventImage(String eventImage) {
      // Passes the name to the engine; nothing is returned to the caller.
      engine.getEventImage(eventImage);
   }

   @Override
   public Bitmap getCharacter2Image(BitmapFactory.Options options) {
      Bitmap result = null;
      int resourceId = context.getResources().getIdentifier("_" + engine.getCharacter2Image(), "drawable", context.getPackageName());
      if(resourceId != 0) {
         options.inPreferredConfig = Bitmap.Config.ARGB_4444;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadResourceBitmap(resourceId, options);
      }
      return result;
   }

   @Override
   public void resetScene() {
      this.engine.resetScene();
   }

   @Override
   public void getItemImage(String itemImage) {
      engine.getItemImage(itemImage);
   }

   @Override
   public Bitmap getCharacter3Image(BitmapFactory.Options options) {
      Bitmap result = null;
      int resourceId = context.getResources().getIdentifier("_" + engine.getCharacter3Image(), "drawable", context.getPackageName());
      if(resourceId != 0) {
         options.inPreferredConfig = Bitmap.Config.ARGB_4444;
         options.inMutable = true;
         options.inPurgeable = true;
         result = this.loadResourceBitmap(resourceId, options);
      }
      return result;
   }

   @Override
   public void saveNextHanashi() {
      engine.saveNextHanashi();
   }

   @Override
   public void saveSeikai() {
      this.store.saveSeikai();
   }

   @Override
   public Bitmap getBackground1Image() {
      Bitmap result = null;
      int resourceId = context.getResources().getIdentifier("_" + engine.getBackground1Image(), "drawable", context.getPackageName());
      if(resourceId != 0) {
         // Backgrounds use a fresh options object; RGB_565 has no alpha channel and takes two
         // bytes per pixel.
         BitmapFactory.Options opt = new BitmapFactory.Options();
         opt.inPreferredConfig = Bitmap.Config.RGB_565;
         opt.inMutable = true;
         opt.inPurgeable = true;
         result = this.loadResourceBitmap(resourceId, opt);
      }
      return result;
   }


   @Override
   public Bitmap getBackground2Image() {
      Bitmap result = null;
      int resourceId = context.getResources().getIdentifier("_" + engine.getBackground2Image(), "drawable", context.getPackageName());
      if(resourceId != 0) {
         BitmapFactory.Options opt = new BitmapFactory.Options();
         opt.inPreferredConfig = Bitmap.Config.RGB_565;
         opt.inMutable = true;
         opt.inPurgeable = true;
         result = this.loadResourceBitmap(resourceId, opt);
      }
      return result;
   }

   
}
