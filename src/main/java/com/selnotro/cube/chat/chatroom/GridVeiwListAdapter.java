/*
 * Grid adapter for the "+" panel that turns each LocalModule into a centered TextView showing its
 * name, with its icon above it.
 */
package com.selnotro.cube.chat.chatroom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * "+"面板的格子：图标在上，名称在下
 */
public class GridVeiwListAdapter extends BaseAdapter {

	private Context context;

	private List<LocalModule> modules;

	public GridVeiwListAdapter(Context context, List<LocalModule> modules) {
		this.context = context;
		this.modules = modules;
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast directly, so the grid must only hand back TextViews created by
		// this adapter.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			// Padding is in raw pixels, 10 above and below.
			view.setPadding(0, 10, 0, 10);
		}
		LocalModule module = modules.get(position);
		view.setText(module.getModuleName());
		// The icon is drawn at its intrinsic size above the text. A null icon shows no picture.
		view.setCompoundDrawablesWithIntrinsicBounds(null, module.getIcon(), null, null);
		return view;
	}
}
