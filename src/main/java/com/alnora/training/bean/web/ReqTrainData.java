/*
 * Request body carrying a training payload string plus tutorial and unit ids, on top of the fields
 * inherited from Result.
 */
package com.alnora.training.bean.web;

import com.alnora.training.bean.Result;

public class ReqTrainData extends Result {
    private String bigJson;
    /**
     * The ids are boxed Long, so they stay null when the no-argument constructor is used.
     */
    private Long tutorialId;
    private Long unitId;
    
	public ReqTrainData(){}
	
	public ReqTrainData(String bigJson, Long tutorialId, Long unitId){
		this.bigJson = bigJson;
		this.tutorialId = tutorialId;
		this.unitId = unitId;
	}
	
	public String getBigJson() {
		return bigJson;
	}
	public void setBigJson(String bigJson) {
		this.bigJson = bigJson;
	}
	public Long getTutorialId() {
		return tutorialId;
	}
	public void setTutorialId(Long tutorialId) {
		this.tutorialId = tutorialId;
	}
	public Long getUnitId() {
		return unitId;
	}
	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}
}
