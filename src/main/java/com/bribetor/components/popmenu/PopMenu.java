/*
 * Holds the fixed title of one pop-up menu entry.
 */
package com.bribetor.components.popmenu;

/**
 * 弹出菜单的一项: 显示文字; 点击时原样交给 OnPopMenuClickListener。
 */
public class PopMenu {

	private String title;

	public PopMenu(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
