/*
 * Plain holder whose public fields are set by the constructor, with no checks on the values.
 */
package com.bribetor.ydjw.domain;

/**
 * 审批模板：类型编号、名称与图标名.
 */
public class CollborateModule {

	public String id;
	public String name;
	public String icon;

	public CollborateModule(String id, String name, String icon) {
		this.id = id;
		this.name = name;
		this.icon = icon;
	}
}
