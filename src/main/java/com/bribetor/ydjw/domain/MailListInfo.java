/*
 * Mutable bean for one mail list row; every field is set only through its setter, with no checks
 * or derived values. Booleans use the is prefix and start false, ints start at 0, and strings are
 * null until set.
 */
package com.bribetor.ydjw.domain;

/**
 * 邮件列表的一行.
 */
public class MailListInfo {

	/**
	 * Stored as a plain int with no lookup in this class; it reads 0 until set.
	 */
	private int mailIcon;
	private String mailId;
	private String mailSender;
	private String mailTime;
	private String mailTitle;
	/**
	 * Two independent flags; nothing here ties one to the other, so a row can be checked while not
	 * shown.
	 */
	private boolean checkState;
	private boolean showState;
	private int mailSort;
	private int position;

	public int getMailIcon() {
		return mailIcon;
	}

	public void setMailIcon(int mailIcon) {
		this.mailIcon = mailIcon;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getMailSender() {
		return mailSender;
	}

	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}

	public String getMailTime() {
		return mailTime;
	}

	public void setMailTime(String mailTime) {
		this.mailTime = mailTime;
	}

	public String getMailTitle() {
		return mailTitle;
	}

	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}

	public boolean isCheckState() {
		return checkState;
	}

	public void setCheckState(boolean checkState) {
		this.checkState = checkState;
	}

	public boolean isShowState() {
		return showState;
	}

	public void setShowState(boolean showState) {
		this.showState = showState;
	}

	public void setMailSort(int mailSort) {
		this.mailSort = mailSort;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
