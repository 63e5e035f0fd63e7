/*
 * Mutable bean for one feedback list row; setters store values unchanged, with no validation or
 * derived state.
 */
package com.bribetor.ydjw.domain;

/**
 * 意见反馈列表的一行.
 */
public class FeedbackListInfo {

	private String feedbackId;
	private String feedbackTitle;
	private String feedbackContent;
	/**
	 * An int, unlike the string fields, so an unset icon reads as 0 rather than null.
	 */
	private int feedbackIcon;
	/**
	 * Starts false; only setIfNewest changes it.
	 */
	private boolean ifNewest;

	public String getFeedbackId() {
		return feedbackId;
	}

	public void setFeedbackId(String feedbackId) {
		this.feedbackId = feedbackId;
	}

	public String getFeedbackTitle() {
		return feedbackTitle;
	}

	public void setFeedbackTitle(String feedbackTitle) {
		this.feedbackTitle = feedbackTitle;
	}

	public String getFeedbackContent() {
		return feedbackContent;
	}

	public void setFeedbackContent(String feedbackContent) {
		this.feedbackContent = feedbackContent;
	}

	public int getFeedbackIcon() {
		return feedbackIcon;
	}

	public void setFeedbackIcon(int feedbackIcon) {
		this.feedbackIcon = feedbackIcon;
	}

	public boolean getIfNewest() {
		return ifNewest;
	}

	public void setIfNewest(boolean ifNewest) {
		this.ifNewest = ifNewest;
	}
}
