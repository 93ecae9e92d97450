/*
 * Data holder for a mobile app release record, built on Entity: a version name, an integer version
 * code, a download URL, release notes and an integer force field. Each is exposed through a plain
 * getter and setter with no checks or derived values.
 */
package com.alnora.training.bean;

import com.norvivel.core.bean.Entity;

/**
 * 手机端应用版本
 * 
 */
public class Version extends Entity {

	private String version;
	private int versionCode;
	private String downloadUrl;
	private String releaseNote;
	private int force;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

}
