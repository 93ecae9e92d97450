/*
 * One row of the paper drawer, used for both part headers and section rows, with the group flag
 * telling them apart. Which fields matter depends on that flag. RespQuestion.toUnitSlider builds
 * only group rows, each holding its part's sections list.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 试卷目录(抽屉)中的一行: a group row (a part: id = part id, sections = its sections) or a
 * section row (id = part id, index = flat section index, sectionId/sectionName of the section).
 */
public class RespUnitSlider implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean group;
    private String id;
    private String name;
    private int index;
    private String sectionId;
    private String sectionName;
    private boolean submitted;
    private boolean checked;
    /**
     * Starts empty, and setSections replaces null with an empty list, so section rows that get no
     * sections still report an empty list.
     */
    private List<RespQuestion.Section> sections = new ArrayList<RespQuestion.Section>();

    public RespUnitSlider() {
    }

    /**
     * Check the argument order at each call. Two string pairs, (id, name) and (sectionId,
     * sectionName), and two booleans, submitted and checked, sit side by side, so swapped
     * arguments still compile.
     */
    public RespUnitSlider(boolean group, String id, String name, int index, String sectionId,
                          String sectionName, boolean submitted, boolean checked) {
        this.group = group;
        this.id = id;
        this.name = name;
        this.index = index;
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        this.submitted = submitted;
        this.checked = checked;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<RespQuestion.Section> getSections() {
        return sections;
    }

    public void setSections(List<RespQuestion.Section> sections) {
        this.sections = sections != null ? sections : new ArrayList<RespQuestion.Section>();
    }
}
