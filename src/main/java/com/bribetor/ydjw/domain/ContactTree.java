/*
 * Mutable holder for one tree level's cursor, position and department code. It never opens or
 * closes the cursor itself, so whoever sets the cursor has to close it; current starts at 0.
 */
package com.bribetor.ydjw.domain;

import android.database.Cursor;

/**
 * 通讯录树的一层：该层的游标、位置与部门编号.
 */
public class ContactTree {

	private Cursor cursor;
	private int current;
	private String depCode;

	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public String getDepCode() {
		return depCode;
	}

	public void setDepCode(String depCode) {
		this.depCode = depCode;
	}
}
