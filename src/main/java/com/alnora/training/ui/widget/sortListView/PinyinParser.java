/*
 * Converts text char by char with pinyin4j through one lazily created shared instance, whose
 * output format is fixed in the private constructor. Each char's readings array is looked up
 * separately and appended in order, so "A北" gives "Abei".
 */
package com.alnora.training.ui.widget.sortListView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写，不带声调），如"北京" -> "beijing"。
 * <p>
 * Each Chinese character gives its first reading; any other character is kept as it is.
 */
public class PinyinParser {

    private static PinyinParser instance;

    private final HanyuPinyinOutputFormat format;

    private PinyinParser() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so the output uses only the letters a to z.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PinyinParser getInstance() {
        if (instance == null) {
            instance = new PinyinParser();
        }
        return instance;
    }

    public String getPinyin(String text) {
        if (text == null) {
            // PinyinComparator then compares this empty string like any other name.
            return "";
        }
        // Only a starting size; the builder grows when readings are longer.
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The format above is a valid combination; the character is kept as it is.
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
