package jp.co.obraria.scenario;

import android.content.Context;

import jp.co.obraria.scenario2.ScenarioBase;
import jp.co.obraria.scenario2.ScenarioOne;
import jp.co.obraria.scenario2.ScenarioTwo;
import jp.co.obraria.scenario2.ScenarioFour;
import jp.co.obraria.scenario2.ScenarioThree;

public class StorageFactory {
	/**
	 * Maps scenarios 1 to 4 to their storage classes. Any other number returns null, so callers
	 * must check the result.
	 */
	public static ScenarioSource createStorage(Context context, int scenarioNumber) {
		ScenarioBase result = null;
		switch(scenarioNumber) {
		case 1:
			result = new ScenarioOne(context);
			break;
		case 2:
			result = new ScenarioTwo(context);
			break;
		case 3:
			result = new ScenarioThree(context);
			break;
		case 4:
			result = new ScenarioFour(context);
			break;
		default:
			result = null;
			break;
		}
		
		return result;
	}
}
