/*
 * Orders SortModel items in three bands by their sort letters ("@", then ordinary letters, then
 * "#"), then by the letters themselves, then by the pinyin of the names. Sort letters must be
 * non-null, because the second step calls compareTo on them.
 */
package com.alnora.training.ui.widget.sortListView;

import java.util.Comparator;

/**
 * 按首字母排序："@"在最前，"#"在最后，其余按字母，同字母按名称拼音。
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        // E.g. "@" against "B" gives 0 - 1 = -1, so "@" sorts first; "A" against "B" ties here and
        // is settled by compareTo.
        int rank = rank(o1.getSortLetters()) - rank(o2.getSortLetters());
        if (rank != 0) {
            return rank;
        }
        int letters = o1.getSortLetters().compareTo(o2.getSortLetters());
        if (letters != 0) {
            return letters;
        }
        PinyinParser parser = PinyinParser.getInstance();
        return parser.getPinyin(o1.getName()).compareTo(parser.getPinyin(o2.getName()));
    }

    private static int rank(String letters) {
        if ("@".equals(letters)) {
            return 0;
        }
        if ("#".equals(letters)) {
            return 2;
        }
        return 1;
    }
}
