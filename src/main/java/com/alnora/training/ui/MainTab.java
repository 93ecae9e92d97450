/*
 * Lists the main screen's tabs, each pairing an index, a title string resource, a pair of icon
 * drawables and the fragment class to show. Only INDEX exists, and it is backed by
 * StudentFragment.
 */
package com.alnora.training.ui;

import com.alnora.training.R;
import com.alnora.training.ui.fragment.StudentFragment;

public enum MainTab {

    INDEX(0, R.string.main_tab_name_index, new int[] { R.drawable.tag_bg, R.drawable.tag_bg }, StudentFragment.class);
    private int idx;
    private int resName;
    private int resIcon[];
    private Class<?> clz;

    private MainTab(int idx, int resName, int resIcon[], Class<?> clz) {
        this.idx = idx;
        this.resName = resName;
        this.resIcon = resIcon;
        this.clz = clz;
    }

    public int getIdx() {
        return idx;
    }

    /**
     * Enum constants are single shared instances, so these setters change the value for every user
     * of MainTab in the process.
     */
    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getResName() {
        return resName;
    }

    public void setResName(int resName) {
        this.resName = resName;
    }

    public int[] getResIcon() {
        return resIcon;
    }

    public void setResIcon(int[] resIcon) {
        this.resIcon = resIcon;
    }

    public Class<?> getClz() {
        return clz;
    }

    public void setClz(Class<?> clz) {
        this.clz = clz;
    }
}
