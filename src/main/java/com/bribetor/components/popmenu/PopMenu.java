package com.bribetor.components.popmenu;

/**
 * 弹出菜单的一项: 编号与显示文字; 点击时原样交给 OnPopMenuClickListener。
 */
public class PopMenu {

	private int id;
	private String title;

	public PopMenu(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
