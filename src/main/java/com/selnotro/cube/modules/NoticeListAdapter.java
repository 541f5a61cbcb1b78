/*
 * Shows the caller's list of NoticeModule items as notice_item rows. Each row's views are cached
 * in a NoticeItem tag, so a recycled row skips findViewById. Edit mode, selection and read state
 * come from each notice's Boolean fields, and null counts as false.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldara.amp.android.R;

import java.util.List;

/**
 * 公告列表（notice_item），持有调用者的列表
 */
public class NoticeListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<NoticeModule> notices;

	/**
	 * checkBox is public, so code holding a row's tag can reach the row's checkbox directly.
	 */
	public static class NoticeItem {
		public CheckBox checkBox;
		View isRead;
		TextView title;
		TextView date;
		TextView content;
	}

	public NoticeListAdapter(Context context, List<NoticeModule> notices) {
		this.inflater = LayoutInflater.from(context);
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeItem item;
		// The tag is set only on first inflation; a recycled convertView is taken to be a
		// notice_item row whose tag is a NoticeItem.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notice_item, parent, false);
			item = new NoticeItem();
			item.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			item.isRead = convertView.findViewById(R.id.isread);
			item.title = (TextView) convertView.findViewById(R.id.title);
			item.date = (TextView) convertView.findViewById(R.id.date);
			item.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(item);
		} else {
			item = (NoticeItem) convertView.getTag();
		}
		NoticeModule notice = notices.get(position);
		// Boolean.TRUE.equals makes null mean false: a notice whose editable value is null hides
		// its checkbox, and a null selected value leaves it unchecked.
		item.checkBox.setVisibility(Boolean.TRUE.equals(notice.getEditable()) ? View.VISIBLE : View.GONE);
		item.checkBox.setChecked(Boolean.TRUE.equals(notice.getSelected()));
		// The unread marker shows unless isRead is exactly TRUE. INVISIBLE keeps its space, so
		// read and unread rows line up the same.
		item.isRead.setVisibility(Boolean.TRUE.equals(notice.getIsRead()) ? View.INVISIBLE : View.VISIBLE);
		item.title.setText(notice.getTitle());
		item.date.setText(notice.getDate());
		item.content.setText(notice.getContent());
		return convertView;
	}
}
