/*
 * Fills ScenarioBase's abstract getters for story 4 from fixed tables: event IDs and chapter
 * subtitles by index, the synopsis CSV name, and a title read from string resources through the
 * inherited context. Each getter is a plain array or field read with no bounds check, so callers
 * must keep indices inside the tables.
 */
package jp.co.obraria.scenario2;

import android.content.Context;

import jp.co.obraria.conannara.R;

/**
 * Scenario data for story 4, with the number handed to the base constructor. getSynopsisFile
 * returns the synopsis CSV file name.
 */
public class ScenarioFour extends ScenarioBase {
    /**
     * getEvent indexes this array directly, so valid indices are 0 to 17. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String eventIds[] = { "eve57", "eve58", "eve59", "eve60", "eve61", "eve62", "eve63", "eve64", "eve65",
                                              "eve66", "eve67", "eve68", "eve69", "eve70", "eve71", "eve72", "eve73", "eve74" };

    /**
     * Forty-nine names; an entry containing ・ joins two names in one label.
     */
    public static final String speakerNames[] = { "コナン", "観客", "蘭", "おじさん", "小五郎", "コナン・蘭", "コナン・小五郎", "蘭・小五郎",
                                                  "？？？", "釜石悟", "佐原京子", "岡村健", "川崎信吾", "仲山次郎", "会沢忠", "四紀智一",
                                                  "ルイス武田", "三崎信一", "信条浩二", "田野内光太郎", "金本勇樹", "アナウンサー", "宿泊客",
                                                  "警察官", "司会", "子供達", "女子高生", "通行人A", "通行人B", "医師", "レポーター", "母",
                                                  "サポーター", "女子観客Ａ", "女子観客Ｂ", "看護師", "釜石・ルイス", "川崎・四紀", "岡村・仲山",
                                                  "住民Ａ", "男Ａ", "男Ｂ", "男Ｃ", "金本", "新一", "ウェイトレス", "係員", "チアリーダー",
                                                  "事務員" };

    /**
     * getSubtitle only accepts 0 to 5, one index per title.
     */
    private static final String chapterTitles[] = { "キックオフ", "レッドカード", "殺人未遂", "殺人事件", "犯人のアジト", "事件の真相" };

    /**
     * Each story class names its own file; story 1's name has no number in it.
     */
    private final String csvName = "arasuji04.csv";

    public ScenarioFour(Context context) {
        super(context, 4);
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
        // getSubtitle(3) returns "殺人事件", the fourth title.
        return chapterTitles[index];
    }

    @Override
    public String getScenarioTitle() {
        // With no context there is no resource lookup, so callers get null.
        if (null == context)
            return null;
        // The string is looked up on every call rather than cached.
        return context.getResources().getString(R.string.scenario_title4);
    }

    @Override
    public int getEventTableSize() {
        // Returns the event ID count, which is 18 for this story.
        return eventIds.length;
    }
}
