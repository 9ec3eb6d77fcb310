/*
 * Fills ScenarioBase's getters for story 1 from fixed tables, as the other story classes do: event
 * IDs and subtitles by index, the synopsis file name, and a resource title that is null without a
 * context. Unlike stories 2 and 4, its event table is private, so only getEvent reaches it.
 */
package jp.co.obraria.scenario2;

import android.content.Context;

import jp.co.obraria.conannara.R;

/**
 * Scenario data for story 1. ScenarioReader reads speakers only from this class, whatever chapter
 * is loaded.
 */
public class ScenarioOne extends ScenarioBase {
    /**
     * The IDs are not consecutive: getEvent(2) returns "eve13" and getEvent(3) returns "eve21".
     */
    private static final String eventIds[] = { "eve11", "eve12", "eve13", "eve21", "eve22", "eve23", "eve24", "eve25", "eve26",
                                               "eve27", "eve28", "eve29", "eve30", "eve31", "eve32", "eve33", "eve34", "eve35" };

    /**
     * ScenarioReader.getCharacterName looks names up 1-based here: 1 is "コナン" and 36 is
     * "コナン･小五郎".
     */
    public static final String speakerNames[] = { "コナン", "蘭", "小五郎", "平次", "和葉", "貴美子", "天野", "加田", "観光客", "沙良",
                                                  "店員", "アナウンサー", "？？？", "従業員", "教師", "早藤", "須々木", "貴橋", "仲居",
                                                  "コナン・蘭", "鹿角", "捜査官", "支配人", "謎の男", "刈谷誠", "古橋礼一", "古橋香奈恵",
                                                  "古橋礼治", "行信", "巫女", "刑事", "鑑識", "八坂", "コナン･平次", "運転手", "コナン･小五郎" };

    /**
     * getSubtitle only accepts 0 to 5.
     */
    private static final String chapterTitles[] = { "コナン達との出会い", "小五郎の推理", "呪われた神社", "舞台に隠された謎", "密輸団の正体", "別れと予感"
    };

    private final String csvName = "arasuji.csv";

    public ScenarioOne(Context context) {
        super(context, 1);
    }

    @Override
    public String getSynopsisFile() {
        return csvName;
    }

    @Override
    public String getEvent(int index) {
        return eventIds[index];
    }

    @Override
    public String getSubtitle(int index) {
        // There is no check, so indices outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return chapterTitles[index];
    }

    @Override
    public String getScenarioTitle() {
        // Without a context there is nothing to read resources from, so the title is null.
        if (null == context)
            return null;
        return context.getResources().getString(R.string.scenario_title1);
    }

    @Override
    public int getEventTableSize() {
        // Returns the event ID count, which is 18.
        return eventIds.length;
    }
}
