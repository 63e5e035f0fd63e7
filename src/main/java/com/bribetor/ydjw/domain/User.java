/*
 * Immutable pair with no annotations, so Jackson writes its bean properties under the getter names
 * id and name.
 */
package com.bribetor.ydjw.domain;

/**
 * 流程中选中的办理人，按 {"id","name"} 提交.
 */
public class User {

	private String id;
	private String name;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
