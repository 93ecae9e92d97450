/*
 * Model of a paper as a list of parts, each holding its sections, plus a conversion into drawer
 * rows. There is no Result envelope here: parts sit at the top level. Part.setChildren replaces
 * null with an empty list, which lets toUnitSlider add up section counts without a null check.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 试卷(单元详情): parts, each with its sections (children).
 */
public class RespQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Part> parts;

    public RespQuestion() {
    }

    public List<Part> getParts() {
        return parts;
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    /**
     * One drawer entry per part, carrying the part's sections; QuestionSliderAdapter lays them out
     * as a group row followed by a row per section. index is the flat index (over all parts) of
     * the part's first section.
     */
    public ArrayList<RespUnitSlider> toUnitSlider() {
        ArrayList<RespUnitSlider> sliders = new ArrayList<RespUnitSlider>();
        if (parts == null) {
            return sliders;
        }
        // Counts the sections before the current part. For example, parts with 3, 2 and 4 sections
        // get indexes 0, 3 and 5.
        int sectionIndex = 0;
        for (Part part : parts) {
            // For a group row, sectionId and sectionName are null and submitted and checked are
            // false. Only id, index and the sections list describe the part.
            RespUnitSlider slider = new RespUnitSlider(true, part.getId(), part.getName(),
                    sectionIndex, null, null, false, false);
            slider.setSections(part.getChildren());
            sliders.add(slider);
            // getChildren is non-null when the list comes from setChildren or the field
            // initialiser. A null written straight into the field would throw a
            // NullPointerException here.
            sectionIndex += part.getChildren().size();
        }
        return sliders;
    }

    /**
     * 大题
     */
    public static class Part implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private List<Section> children = new ArrayList<Section>();

        public Part() {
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

        public List<Section> getChildren() {
            return children;
        }

        public void setChildren(List<Section> children) {
            // Replaces a null list with an empty one, so size() and iteration on children need no
            // null check.
            this.children = children != null ? children : new ArrayList<Section>();
        }
    }

    /**
     * 小节: submitted = 已提交
     */
    public static class Section implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private boolean submitted;

        public Section() {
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

        public boolean isSubmitted() {
            return submitted;
        }

        public void setSubmitted(boolean submitted) {
            this.submitted = submitted;
        }
    }
}
