/*
 * School list response. rs maps school names to ids in a HashMap, which has no defined iteration
 * order, so callers that show the names in a fixed order must sort them.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 学校列表: rs.schoolsMap (学校名称 -> 学校id)
 */
public class RespSchool extends Result<RespSchool.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespSchool() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        private Map<String, Integer> schoolsMap = new HashMap<String, Integer>();

        public ResultSet() {
        }

        public Map<String, Integer> getSchoolsMap() {
            return schoolsMap;
        }

        public void setSchoolsMap(Map<String, Integer> schoolsMap) {
            this.schoolsMap = schoolsMap;
        }
    }
}
