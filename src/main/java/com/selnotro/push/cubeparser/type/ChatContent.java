/*
 * Carries one instant message across Android component or process boundaries as a Parcelable: the
 * content, sender, receiver and a type string. The Parcel constructor and writeToParcel must
 * handle the four strings in the same order: content, from, to, type. CREATOR rebuilds each
 * instance through that constructor.
 */
package com.selnotro.push.cubeparser.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 即时消息: 内容、发送者、接收者、类型(text/voice/image)。
 */
public class ChatContent implements Parcelable {

	private String content;
	private String from;
	private String to;
	private String type;

	public ChatContent() {
	}

	/**
	 * Reads the fields in the exact order writeToParcel wrote them. A new field must be added at
	 * the same position in both methods, or every later field shifts.
	 */
	public ChatContent(Parcel source) {
		content = source.readString();
		from = source.readString();
		to = source.readString();
		type = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ChatContent> CREATOR = new Parcelable.Creator<ChatContent>() {
		@Override
		public ChatContent createFromParcel(Parcel source) {
			return new ChatContent(source);
		}

		@Override
		public ChatContent[] newArray(int size) {
			return new ChatContent[size];
		}
	};

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
