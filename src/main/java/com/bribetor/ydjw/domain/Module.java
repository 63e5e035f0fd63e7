/*
 * Plain holder whose public fields are set by the constructor and can still be written afterwards;
 * icon is an int, the other fields are strings.
 */
package com.bribetor.ydjw.domain;

/**
 * 首页菜单项：编号、名称、图标与所属分组.
 */
public class Module {

	public String id;
	public String name;
	public int icon;
	public String type;

	public Module(String id, String name, int icon, String type) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.type = type;
	}
}
