/*
 * Represents one message-center section header: a name, unread and total counts, an icon file
 * path, and flags for expansion and edit mode. setText and setMsgNum fill the data, and
 * getViewForListElement binds it to a msg_title row. getTitle returns the section name, which the
 * message adapters compare against fixed names to order groups.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldara.amp.android.R;

/**
 * 消息中心的模块组（msg_title）
 */
public class SectionListElement implements ListElement {
	private String text;
	private int msgReadNum;// 未读条数
	private int msgNum;// 总条数
	private String icon;
	/**
	 * Only stored and returned here; nothing in this class reads it when binding the view.
	 */
	private boolean expanded;
	private boolean displayFlag;// 编辑状态显示组的复选框

	static class SectionItem {
		CheckBox checkBox;
		ImageView icon;
		TextView title;
		TextView readNum;
		TextView num;
	}

	public void setText(String text, int msgReadNum, int msgNum, String icon) {
		this.text = text;
		this.msgReadNum = msgReadNum;
		this.msgNum = msgNum;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setDisplayFlag(boolean displayFlag) {
		this.displayFlag = displayFlag;
	}

	public void setMsgNum(int msgReadNum, int msgNum) {
		this.msgReadNum = msgReadNum;
		this.msgNum = msgNum;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public void setMsgReadNum(int msgReadNum) {
		this.msgReadNum = msgReadNum;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View convertView, ViewGroup parent,
			int position) {
		SectionItem item;
		// The tag type is checked because convertView may come from a row of another kind.
		// Anything without a SectionItem tag is inflated fresh instead of reused.
		if (convertView == null || !(convertView.getTag() instanceof SectionItem)) {
			convertView = inflater.inflate(R.layout.msg_title, parent, false);
			item = new SectionItem();
			item.checkBox = (CheckBox) convertView.findViewById(R.id.msgcheckbox);
			item.icon = (ImageView) convertView.findViewById(R.id.msg_icon);
			item.title = (TextView) convertView.findViewById(R.id.msg_title);
			item.readNum = (TextView) convertView.findViewById(R.id.msg_readnum);
			item.num = (TextView) convertView.findViewById(R.id.msg_num);
			convertView.setTag(item);
		} else {
			item = (SectionItem) convertView.getTag();
		}
		item.checkBox.setVisibility(displayFlag ? View.VISIBLE : View.GONE);
		// 模块图标为本地文件时显示之，否则用默认图标
		Bitmap bitmap = icon == null || icon.length() == 0 ? null : BitmapFactory.decodeFile(icon);
		if (bitmap == null) {
			item.icon.setImageResource(R.drawable.defauit);
		} else {
			item.icon.setImageBitmap(bitmap);
		}
		item.title.setText(text);
		item.readNum.setText(String.valueOf(msgReadNum));
		// The unread badge shows only for a positive count, while the total always shows. For
		// example, msgReadNum 0 and msgNum 12 hide the badge and show "(12)".
		item.readNum.setVisibility(msgReadNum > 0 ? View.VISIBLE : View.GONE);
		item.num.setText("(" + msgNum + ")");
		return convertView;
	}

	@Override
	public Object getTitle() {
		return text;
	}

	@Override
	public int getLayoutId() {
		return R.layout.msg_title;
	}

	@Override
	public boolean isClickable() {
		return true;
	}
}
