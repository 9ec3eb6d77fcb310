/*
 * Fills ScenarioBase's getters for story 2 from fixed tables: getEvent and getSubtitle index
 * arrays directly, getSynopsisFile returns a constant name, and getScenarioTitle reads a string
 * resource through the inherited context. Nothing is computed or cached, so each call reads the
 * tables or resources afresh.
 */
package jp.co.obraria.scenario2;

import android.content.Context;

import jp.co.obraria.conannara.R;

/**
 * Scenario data for story 2, with the number handed to the base constructor. getSynopsisFile
 * returns the synopsis CSV file name.
 */
public class ScenarioTwo extends ScenarioBase {
    /**
     * getEvent indexes this array directly, so valid indices are 0 to 17. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String eventIds[] = { "eve36", "eve37", "eve38", "eve39", "eve40", "eve41", "eve301", "eve302",
                                              "eve303", "eve401", "eve402", "eve403", "eve501", "eve502", "eve503", "eve601",
                                              "eve602", "eve603" };

    /**
     * Forty-three names; entries containing ・ put two names in one speaker label.
     */
    public static final String speakerNames[] = { "コナン", "蘭", "小五郎", "怪盗キッド", "園子", "次郎吉", "中森警部", "目暮警部",
                                                  "佐藤刑事", "高木刑事", "トメさん", "田辺", "庵野", "ティエール", "フォシュ", "類",
                                                  "加辺", "馬場", "富良野", "黒戸", "古田", "警備員", "怪斗", "警察官", "コナン・蘭",
                                                  "コナン・小五郎", "コナン・怪盗キッド", "コナン・園子", "コナン・次郎吉", "蘭・小五郎",
                                                  "蘭・園子", "小五郎・中森警部", "園子・怪盗キッド", "中森・怪盗キッド", "犬", "？？？",
                                                  "母親", "男", "作業員たち", "部下", "ウエイター", "デレビクルー", "アナウンサー" };

    /**
     * getSubtitle only accepts 0 to 5, one index per title.
     */
    private static final String chapterTitles[] = { "キッドの予告状", "キッドの正体", "密室の殺人事件", "３体目のビスクドール", "神社の謎",
                                                    "ダイヤの秘密" };

    /**
     * Story 2's synopsis file, carrying the two-digit number 02.
     */
    private final String csvName = "arasuji02.csv";

    public ScenarioTwo(Context context) {
        super(context, 2);
    }

    @Override
    public String getSynopsisFile() {
        return csvName;
    }

    @Override
    public String getEvent(int index) {
        // The first six IDs run from eve36 to eve41, and three-digit groups follow, so getEvent(6)
        // returns "eve301".
        return eventIds[index];
    }

    @Override
    public String getSubtitle(int index) {
        // There is no bounds check: getSubtitle(6) throws rather than returning null.
        return chapterTitles[index];
    }

    @Override
    public String getScenarioTitle() {
        // With no context there is no resource lookup, so callers get null.
        if (null == context)
            return null;
        // Looked up on each call, so the title follows the current resource configuration.
        return context.getResources().getString(R.string.scenario_title2);
    }

    @Override
    public int getEventTableSize() {
        // Returns the event ID count, which is 18 for this story.
        return eventIds.length;
    }
}
