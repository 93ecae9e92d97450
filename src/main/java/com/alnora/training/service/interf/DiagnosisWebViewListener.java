/*
 * Callbacks that a diagnosis page uses to read the user id and teacher or student summary data as
 * strings, and to start studying.
 */
package com.alnora.training.service.interf;

public interface DiagnosisWebViewListener {
    /**
     * 获取用户id。
     */
    String getUserId();

    /**
     * 获取老师学习总结数据。
     */
    String getTeacherSummaryData();

    /**
     * 获取老师学习总结详情数据。
     */
    String getTeacherSummaryDetailData();

    /**
     * 获取学生学习总结数据。
     */
    String getStudentSummaryData();

    /**
     * 获取学生学习总结详情数据。
     */
    String getStudentSummaryDetailData();

    /**
     * 去学习处理。
     */
    void goStudy();
}
