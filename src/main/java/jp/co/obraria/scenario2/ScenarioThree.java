/*
 * Supplies the fixed data for scenario 3 on top of the progress ScenarioBase stores: event ids,
 * chapter subtitles, the synopsis file name and the title from a string resource, with all storage
 * keys using scenario number 3.
 */
package jp.co.obraria.scenario2;

import android.content.Context;

import jp.co.obraria.conannara.R;

public class ScenarioThree extends ScenarioBase{

	/**
	 * 18 ids; getEventTableSize returns this length. getEvent indexes from 0.
	 */
	public static final String[] eventIds = {			
		"eve39",
		"eve40",			
		"eve41",
		"eve42",			
		"eve43",			
		"eve44",
		"eve45",			
		"eve46",
		"eve47",
		"eve48",
		"eve49",			
		"eve50",			
		"eve51",
		"eve52",
		"eve53",
		"eve54",
		"eve55",	
		"eve56",
	};	
	
	/**
	 * Public table of speaker names; some entries join two names with "・".
	 */
	public static final String[] speakerNames = {
		"コナン",
		"コナン",
		"蘭",
		"蘭",
		"小五郎",
		"小五郎",

		"新一",
		"山村ミサオ",
		"遠藤良夫",
		"柴田美恵子",
		"柴田良治",

		"母親",
		"店員",
		"犬",


		"桃園薫",
		"土井昭三",
		"氷野英二",

		"苗場早紀",
		"細田ヒカル",
		"窪川冬美",
		"結城晃",
		"結城智也",
		"月島雫",
		// 組み合わせ
		"コナン・蘭",
		"コナン・小五郎",
		"蘭・小五郎",
		"小五郎・山村ミサオ",
		"蘭・山村ミサオ",
		"コナン・山村ミサオ",
		"友人Ａ",
		"友人Ｂ",
		"友人Ｃ",
		"？？？",
		"観光客Ａ",
		"観光客Ｂ",
		"観光客Ｃ",
		"観光客Ｄ",

		"男の子",
		"観光客",			
		"ジャック",
		"清掃員",
		"薫・冬美",
		"薫・細田",
		"土井・結城",
		"小五郎・結城",					
		"氷野・早紀",
		"蘭・早紀"					

	};

	/**
	 * Six entries, the same as getMaxSeikai(). An index outside 0..5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] subtitles = {
		"コナン達との再会",
		"高速道路の追跡劇",
		"銀髪の男",
		"突然の電話",
		"新一の推理",
		"事件の真相",
	};

	/* synopsis table */
	private final String synopsisFile;
	

	
	public ScenarioThree(Context context) {
		super(context, 3);
		synopsisFile = "arasuji03.csv";
	}
	
	
	@Override
	public String getSynopsisFile() {		
		return "arasuji03.csv";
	}
	
	@Override
	public String getEvent(int index) {
		// Any index outside 0 to 17 throws ArrayIndexOutOfBoundsException.
		return eventIds[index];
	}
	

	@Override
	public String getSubtitle(int index) {
		return subtitles[index];
	}
	
	


	@Override
	public String getScenarioTitle() {		
		// With no context there are no resources to read, so the title is null.
		if (context == null) {
			return null;
		} else {
			return context.getResources().getString(R.string.scenario_title3);			
		}
	}

	@Override
	public int getEventTableSize() {
		return eventIds.length;
	}
	
	
}
