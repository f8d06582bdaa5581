/*
 * Plain holder for one version entry's text fields. All fields are strings, so callers such as
 * Updater parse the code themselves, and only the version code has a getter.
 */
package com.nd.up91.bus;

/**
 * 服务器上的版本信息，由XMLContentHandler填充。
 */
public class Version {
	private String versionCode;
	private String versionName;
	private String versionTitle;
	private String versionMsg;
	private String ex1;
	private String ex2;
	private String ex3;

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionTitle(String versionTitle) {
		this.versionTitle = versionTitle;
	}

	public void setVersionMsg(String versionMsg) {
		this.versionMsg = versionMsg;
	}

	public void setEx1(String ex1) {
		this.ex1 = ex1;
	}

	public void setEx2(String ex2) {
		this.ex2 = ex2;
	}

	public void setEx3(String ex3) {
		this.ex3 = ex3;
	}
}
