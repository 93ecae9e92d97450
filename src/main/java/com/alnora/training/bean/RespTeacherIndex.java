/*
 * Adds no fields. getRs returns a RespClasses.ResultSet, so the teacher's class rows are read the
 * same way as the classes list.
 */
package com.alnora.training.bean;

/**
 * 教师首页: the teacher's classes (same payload as the classes list).
 */
public class RespTeacherIndex extends Result<RespClasses.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespTeacherIndex() {
    }
}
