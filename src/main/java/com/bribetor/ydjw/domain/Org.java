/*
 * Immutable holder written out through Jackson, where the annotated getters produce the keys
 * ORG_ID, ORG_NAME and ORG_TYPE. It has no no-arg constructor or creator annotation, so Jackson
 * cannot build it back from JSON.
 */
package com.bribetor.ydjw.domain;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 流程中选中的办理部门，与服务端的 ORG_LIST 同键提交.
 */
public class Org {

	private String id;
	private String name;
	private String type;

	public Org(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	@JsonProperty("ORG_ID")
	public String getId() {
		return id;
	}

	@JsonProperty("ORG_NAME")
	public String getName() {
		return name;
	}

	@JsonProperty("ORG_TYPE")
	public String getType() {
		return type;
	}
}
