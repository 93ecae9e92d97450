/*
 * Response for a list of classes. The rs field holds a ResultSet whose classes list starts empty,
 * and each Class carries one class's id, name, student count and progress. RespTeacherIndex reuses
 * the same ResultSet, so a field added here also reaches that response.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 班级列表
 */
public class RespClasses extends Result<RespClasses.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespClasses() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Inside RespClasses the name Class refers to the nested type below, not java.lang.Class,
         * so code in here that needs the reflection type must write java.lang.Class. The list
         * starts empty, but setClasses can still store null.
         */
        private List<Class> classes = new ArrayList<Class>();

        public ResultSet() {
        }

        public List<Class> getClasses() {
            return classes;
        }

        public void setClasses(List<Class> classes) {
            this.classes = classes;
        }
    }

    /**
     * 班级: 学生人数与学习进度(百分比)
     */
    public static class Class implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Boxed so a missing id can stay null. PageNavigator.openClass sends a null id as 0.
         */
        private Integer classid;
        private String classname;
        private int studentNum;
        private int progress;

        public Class() {
        }

        public Integer getClassid() {
            return classid;
        }

        public void setClassid(Integer classid) {
            this.classid = classid;
        }

        public String getClassname() {
            return classname;
        }

        public void setClassname(String classname) {
            this.classname = classname;
        }

        public int getStudentNum() {
            return studentNum;
        }

        public void setStudentNum(int studentNum) {
            this.studentNum = studentNum;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
