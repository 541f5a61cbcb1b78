/*
 * Chat message entity. Each @Column field becomes a TEXT column under its field name in the
 * Conversation table, which ActiveRecordBase sends to the user database because the class is in
 * DatabaseManager.ENTITIES.
 */
package com.selnotro.cube.chat.chatroom;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 一条聊天记录，存在当前用户的数据库中。user 为本人一方，chater 为对话的好友；
 * type 为 text、voice 或 image，图片只存 picId。
 */
@Table(name = "Conversation")
public class Conversation extends ActiveRecordBase<Conversation> {

	/**
	 * Holds the text of a text message; for voice, the local file path that Player plays; for a
	 * sent image, the local picture path.
	 */
	@Column
	private String content;
	@Column
	private String fromWho;
	@Column
	private String toWho;
	@Column
	private String user;
	/**
	 * ChatRoomAdapter shows a message on the friend's side when this equals fromWho.
	 */
	@Column
	private String chater;
	@Column
	private String localTime;// yyyy-MM-dd HH:mm:ss
	@Column
	private String type;
	/**
	 * Server id of a received picture. ChatRoomAdapter downloads the picture by this id when no
	 * local file exists.
	 */
	@Column
	private String picId;

	/**
	 * fromCursor builds new rows through this constructor by reflection, so its Context-only
	 * signature must stay.
	 */
	public Conversation(Context context) {
		super(context);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFromWho() {
		return fromWho;
	}

	public void setFromWho(String fromWho) {
		this.fromWho = fromWho;
	}

	public String getToWho() {
		return toWho;
	}

	public void setToWho(String toWho) {
		this.toWho = toWho;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getChater() {
		return chater;
	}

	public void setChater(String chater) {
		this.chater = chater;
	}

	public String getLocalTime() {
		return localTime;
	}

	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}
}
