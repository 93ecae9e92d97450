/*
 * Plain holder pairing the name shown in a row with the sort letters that SortAdapter and
 * PinyinComparator group and order by; both fields start null.
 */
package com.alnora.training.ui.widget.sortListView;

/**
 * 排序列表的一项：显示的名称及其拼音首字母（A-Z，其他为"#"）。
 */
public class SortModel {

    private String name;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
