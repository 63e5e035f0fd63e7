/*
 * Fixed at construction, with no setters. The name has no getter, so toString is the only way to
 * read it, and it is what list widgets such as ArrayAdapter display.
 */
package com.bribetor.ydjw.domain;

/**
 * 可发布的信息类型；powerUpload 为 "1" 时可上传附件.
 */
public class NoticePublicType {

	private String id;
	private String name;
	private String powerUpload;

	public NoticePublicType(String id, String name, String powerUpload) {
		this.id = id;
		this.name = name;
		this.powerUpload = powerUpload;
	}

	public String getId() {
		return id;
	}

	public String getPowerUpload() {
		return powerUpload;
	}

	@Override
	public String toString() {
		return name;
	}
}
