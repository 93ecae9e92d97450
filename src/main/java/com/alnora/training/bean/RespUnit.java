/*
 * Response for a tutorial's units. rs holds Unit records, each with ids, name, picture, completion
 * and two version strings. Comparing the two versions through needForceRefresh tells the client
 * whether a cached paper for that unit may be stale.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 单元列表
 */
public class RespUnit extends Result<RespUnit.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespUnit() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts null, so callers must check for null before iterating.
         */
        private ArrayList<Unit> units;

        public ResultSet() {
        }

        public ArrayList<Unit> getUnits() {
            return units;
        }

        public void setUnits(ArrayList<Unit> units) {
            this.units = units;
        }
    }

    /**
     * 单元: version comes from the server; hisVersion is the version this unit had in the list
     * shown before (set by the client), so a changed version asks for the paper to be reloaded.
     */
    public static class Unit implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        /**
         * Separate from id. PageNavigator.openQuestion's unitId parameter takes this paper id.
         */
        private Long paperId;
        private String name;
        private String picture;
        private int completed;
        private String version;
        private String hisVersion;

        public Unit() {
        }

        /**
         * True when the unit was already listed with another version, so a cached paper is stale.
         */
        public boolean needForceRefresh() {
            // A null hisVersion gives false, as on the first listing. "3" against "3" gives false.
            // "3" against "4" gives true, and so does "3" against a null version, because
            // equals(null) is false.
            return hisVersion != null && !hisVersion.equals(version);
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getPaperId() {
            return paperId;
        }

        public void setPaperId(Long paperId) {
            this.paperId = paperId;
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

        public int getCompleted() {
            return completed;
        }

        public void setCompleted(int completed) {
            this.completed = completed;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getHisVersion() {
            return hisVersion;
        }

        public void setHisVersion(String hisVersion) {
            this.hisVersion = hisVersion;
        }
    }
}
