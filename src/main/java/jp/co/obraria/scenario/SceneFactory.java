/*
 * Picks the image loader for a scenario number from 1 to 4 and hands it the context through
 * withContext before returning it; any other number throws IndexOutOfBoundsException.
 */
package jp.co.obraria.scenario;

import android.content.Context;

public class SceneFactory {
	public static SceneImages create(Context context, int number) {
		SceneImages result = null;
	    switch(number) {
	        case 1:
	        	result = new ResourceSceneLoader().withContext(context);
	        	break;
	        case 2:
	        	result = new ScenarioTwoImageLoader().withContext(context);
	        	break;
	        case 3:
	        	result = new FileSceneLoader().withContext(context);
	        	break;
	        case 4:
	            result = new ScenarioFourImageLoader().withContext(context);
	    		break;
	    	default:
	    		// For example, 0 or 5 ends here, so callers must pass a supported number.
	    		throw new IndexOutOfBoundsException("ストーリー番号[" + number + "]は、提供されていません");
	    }
	    return result;
	}
}
