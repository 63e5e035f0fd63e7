/*
 * Mutable bean for one entry of a feedback detail. The time is kept as a string, so ordering and
 * formatting are left to the caller, and ifFeedback stays false until set.
 */
package com.bribetor.ydjw.domain;

/**
 * 意见反馈详情中的一条提问或回复.
 */
public class FeedbackViewListInfo {

	private String title;
	private String content;
	private String time;
	private boolean ifFeedback;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean getIfFeedback() {
		return ifFeedback;
	}

	public void setIfFeedback(boolean ifFeedback) {
		this.ifFeedback = ifFeedback;
	}
}
