/*
 * Mutable bean for one document list row with no logic of its own: each setter stores its argument
 * as given and each getter returns it. Size, type and extension stay strings, so any formatting or
 * comparison happens in the caller.
 */
package com.bribetor.ydjw.domain;

/**
 * 文档列表的一行：文件或文件夹.
 */
public class DocumentManagerListInfo {

	private String id;
	private String name;
	private String type;
	private String extension;
	private String realSize;
	private String userName;
	private String pid;
	/**
	 * Both flags start false and change only through their setters; their getters use the get
	 * prefix rather than is.
	 */
	private boolean ifChecked;
	private boolean ifShow;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getRealSize() {
		return realSize;
	}

	public void setRealSize(String realSize) {
		this.realSize = realSize;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public boolean getIfChecked() {
		return ifChecked;
	}

	public void setIfChecked(boolean ifChecked) {
		this.ifChecked = ifChecked;
	}

	public boolean getIfShow() {
		return ifShow;
	}

	public void setIfShow(boolean ifShow) {
		this.ifShow = ifShow;
	}
}
