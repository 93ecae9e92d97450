/*
 * Response for the home screen. rs holds the tab map, a list of trainings, a list of readings, and
 * a helper that merges the two lists. The tab map iterates in insertion order. The two lists start
 * null and stay null when absent. getAllTutorial builds a new list on each call, so callers can
 * change the result without touching the response.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 首页(教材)数据: tabs (catalog key -> tab title, kept in server order), trainings and readings.
 */
public class RespIndex extends Result<RespIndex.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespIndex() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Declared as the concrete LinkedHashMap so the type itself fixes an insertion-ordered
         * map.
         */
        private LinkedHashMap<String, String> tabs;
        private ArrayList<Tutorial> trainings;
        private ArrayList<Tutorial> readings;

        public ResultSet() {
        }

        public LinkedHashMap<String, String> getTabs() {
            return tabs;
        }

        public void setTabs(LinkedHashMap<String, String> tabs) {
            this.tabs = tabs;
        }

        public ArrayList<Tutorial> getTrainings() {
            return trainings;
        }

        public void setTrainings(ArrayList<Tutorial> trainings) {
            this.trainings = trainings;
        }

        public ArrayList<Tutorial> getReadings() {
            return readings;
        }

        public void setReadings(ArrayList<Tutorial> readings) {
            this.readings = readings;
        }

        /**
         * Tutorials listed for diagnosis: trainings first; privileged users (teachers) also get the
         * readings after them.
         */
        public List<Tutorial> getAllTutorial(boolean privileged) {
            // For example, 3 trainings and 2 readings give 5 items for a privileged caller and 3
            // for anyone else. A null list adds nothing, so the result is never null, though it
            // may be empty.
            List<Tutorial> all = new ArrayList<Tutorial>();
            if (trainings != null) {
                all.addAll(trainings);
            }
            if (privileged && readings != null) {
                all.addAll(readings);
            }
            return all;
        }
    }

    /**
     * 教材
     */
    public static class Tutorial implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A boxed Long, so an absent id stays null. PageNavigator.openTutorial treats a null id as
         * "no tutorial" and shows the list of all tutorials instead.
         */
        private Long id;
        private String name;
        private String picture;
        private int isActive;
        private int isPublished;
        private int completed;

        public Tutorial() {
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public int getIsActive() {
            return isActive;
        }

        public void setIsActive(int isActive) {
            this.isActive = isActive;
        }

        public int getIsPublished() {
            return isPublished;
        }

        public void setIsPublished(int isPublished) {
            this.isPublished = isPublished;
        }

        public int getCompleted() {
            return completed;
        }

        public void setCompleted(int completed) {
            this.completed = completed;
        }
    }
}
