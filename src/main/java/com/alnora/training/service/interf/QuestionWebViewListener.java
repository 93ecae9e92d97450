/*
 * Callbacks for an in-class practice page: reading the user id, question data and Android version
 * as strings, submitting answers, switching task, and setting the action bar mode and section
 * index.
 */
package com.alnora.training.service.interf;

public interface QuestionWebViewListener {
    /**
     * 获取用户id。
     */
    String getUserId();

    /**
     * 递交随堂练答案。
     */
    void submitQuesAnswer(String sectionJson,String sectionNo,String answerJson);

    /**
     * 请求随堂练题目数据。
     */
    String getReqTrainData();

    /**
     * 切换任务，触发相关处理。
     */
    void goNext(String state);


    /**
     * 获取android 版本。
     */
    String getAndroidVersion();

    /**
     * 设置操作栏模式。
     */
    void setAbBar(String mode);
    /**
     * 设置当前小节序号。
     */
    void setSectionIdx(int sectionIdx);

}
