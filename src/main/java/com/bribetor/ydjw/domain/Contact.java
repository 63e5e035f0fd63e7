/*
 * Mutable bean with getters and setters and no checks. All fields are null until set, and with no
 * equals method two instances compare by identity.
 */
package com.bribetor.ydjw.domain;

/**
 * 联系人：编号、姓名与电话.
 */
public class Contact {

	private String id;
	private String userName;
	private String userPhone;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
}
