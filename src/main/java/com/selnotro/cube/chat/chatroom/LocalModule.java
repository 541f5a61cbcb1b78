/*
 * Plain data holder for one "+" panel entry: its display name, an identifier, an icon and a sort
 * number.
 */
package com.selnotro.cube.chat.chatroom;

import android.graphics.drawable.Drawable;

/**
 * 聊天室"+"面板中的本地功能(表情、拍照、图片)
 */
public class LocalModule {

	private String moduleName;

	// 功能标识，点击时据此区分
	private String localClass;

	private Drawable icon;

	/**
	 * Only settable; no method in this class reads it.
	 */
	private int sortNum;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getLocalClass() {
		return localClass;
	}

	public void setLocalClass(String localClass) {
		this.localClass = localClass;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}
}
