/*
 * Holds one feedback record (content, creation time, modification time and reply), which is only
 * read back through getters and has no setters.
 */
package com.selnotro.cube.modules;

/**
 * 门户返回的一条意见反馈(Gson按字段名读取)
 */
public class FeedbackModule {

	private String content;
	private String createdAt;
	private String modifiedAt;
	private String reply;

	public String getContent() {
		return content;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getModifiedAt() {
		return modifiedAt;
	}

	public String getReply() {
		return reply;
	}
}
