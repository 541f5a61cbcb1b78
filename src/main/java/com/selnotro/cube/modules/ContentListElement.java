/*
 * Holds one message-center entry, set through setTitle and returned by getTitle, and draws it into
 * a msg_content row. The row's view holder MsgContentItem is kept in the view tag so recycled rows
 * skip the lookups.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldara.amp.android.R;

/**
 * 消息中心的一条消息（msg_content）
 */
public class ContentListElement implements ListElement {
	private MessageModule message;

	public static class MsgContentItem {
		public CheckBox msg_checkbox;
		View read;
		TextView content;
		TextView time;
	}

	public void setTitle(MessageModule message) {
		this.message = message;
	}

	@Override
	public Object getTitle() {
		return message;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View convertView, ViewGroup parent,
			int position) {
		MsgContentItem item;
		// A recycled view whose tag is not a MsgContentItem came from another element type, so a
		// fresh row is inflated instead of reusing it.
		if (convertView == null || !(convertView.getTag() instanceof MsgContentItem)) {
			convertView = inflater.inflate(R.layout.msg_content, parent, false);
			item = new MsgContentItem();
			item.msg_checkbox = (CheckBox) convertView.findViewById(R.id.msgcheckbox);
			item.read = convertView.findViewById(R.id.msg_read);
			item.content = (TextView) convertView.findViewById(R.id.msg_content);
			item.time = (TextView) convertView.findViewById(R.id.msg_time);
			convertView.setTag(item);
		} else {
			item = (MsgContentItem) convertView.getTag();
		}
		// Boolean.TRUE.equals treats null as false, so a null flag hides and unchecks the box and
		// shows the message as unread.
		item.msg_checkbox.setVisibility(Boolean.TRUE.equals(message.getMsgEditable()) ? View.VISIBLE : View.GONE);
		item.msg_checkbox.setChecked(Boolean.TRUE.equals(message.getMsgSelected()));
		// 未读标记
		item.read.setVisibility(Boolean.TRUE.equals(message.getMsgRead()) ? View.INVISIBLE : View.VISIBLE);
		item.content.setText(message.getMsgContent());
		item.time.setText(message.getMsgTime());
		return convertView;
	}

	@Override
	public int getLayoutId() {
		return R.layout.msg_content;
	}

	@Override
	public boolean isClickable() {
		return true;
	}
}
