/*
 * Draws search results by position from a list shared with SearchFriendActivity, one item_search
 * row each showing an icon and the name. Users with no sex set get a fixed unknown-status icon
 * instead of the one UserModel.setIcon would choose.
 */
package com.selnotro.cube.chat.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.push.model.UserModel;

import java.util.List;

/**
 * 搜索到的用户(item_search)
 */
public class SearchFriendAdapter extends BaseAdapter {

	private Context context;

	private List<UserModel> users;

	public SearchFriendAdapter(Context context, List<UserModel> users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_search, null, false);
		}
		// The shared list is read at bind time, so rows reflect the activity's removals once it
		// calls notifyDataSetChanged.
		UserModel user = users.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.item_search_icon);
		// 服务器搜索的用户没有性别
		if (user.getSex() != null) {
			user.setIcon(icon);
		} else {
			icon.setImageResource(R.drawable.chatroom_unknow_online);
		}
		((TextView) convertView.findViewById(R.id.item_search_name)).setText(user.getName());
		return convertView;
	}
}
