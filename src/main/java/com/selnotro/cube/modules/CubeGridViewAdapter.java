/*
 * Draws the home module grid from the DataSourceAdapter list. Each cell shows the icon, loaded by
 * CubeListViewAdapter.showIcon, the module name and a message-count badge that appears only when
 * the count is above zero.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldara.amp.android.R;

import java.util.List;

/**
 * 首页模块网格：图标、名称、未读消息数
 */
public class CubeGridViewAdapter extends DataSourceAdapter {

	public CubeGridViewAdapter(Context context, List<CubeModule> modules, int type) {
		super(context, modules);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.app_item, null);
		}
		CubeModule module = modules.get(position);
		// showIcon first resets to the default image, so a recycled cell never shows the previous
		// module's icon while the new one loads.
		CubeListViewAdapter.showIcon((ImageView) convertView.findViewById(R.id.ivAppIcon), module.getIcon());
		((TextView) convertView.findViewById(R.id.tvAppName)).setText(module.getName());
		TextView count = (TextView) convertView.findViewById(R.id.msg_num);
		count.setText(String.valueOf(module.getMsgCount()));
		count.setVisibility(module.getMsgCount() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
