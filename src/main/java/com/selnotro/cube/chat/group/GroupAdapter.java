/*
 * Backs an expandable friend list. Each group row shows the group name, online/total counts, an
 * arrow for the expansion state and an unread badge. Each child row is drawn by
 * CollectedAdapter.friendView with the shared collected map, so starring a friend here changes the
 * same map the collected list reads. Group and child positions serve as ids, and hasStableIds
 * reports false.
 */
package com.selnotro.cube.chat.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.chat.collected.CollectedAdapter;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.UserModel;
import com.selnotro.push.model.UserStatus;

import java.util.List;
import java.util.Map;

/**
 * 所有好友：分组(item_group)及组内好友(item_group_child)
 */
public class GroupAdapter extends BaseExpandableListAdapter {

	private Context context;

	private List<GroupModel> groups;

	private Map<String, UserModel> collectedFriends;

	public GroupAdapter(Context context, List<GroupModel> groups, Map<String, UserModel> collectedFriends) {
		this.context = context;
		this.groups = groups;
		this.collectedFriends = collectedFriends;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The count comes from GroupModel.size() while getChild and getChildView index getList(),
		// so the two must agree or binding goes out of range.
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only the position inside its group, so the same id repeats across
		// groups.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group, null, false);
		}
		GroupModel group = groups.get(groupPosition);
		// 组名后显示 在线人数/总人数
		int online = 0;
		// Any status other than USER_STATE_OFFLINE counts as online. For example, 5 members with 2
		// offline gives "name (3/5)".
		for (UserModel user : group.getList()) {
			if (user.getStatus() != UserStatus.USER_STATE_OFFLINE) {
				online++;
			}
		}
		((TextView) convertView.findViewById(R.id.item_group_name_tv)).setText(group.getGroupName()
				+ " (" + online + "/" + group.size() + ")");
		((ImageView) convertView.findViewById(R.id.item_group_expand_iv))
				.setImageResource(isExpanded ? R.drawable.group_arrow_down : R.drawable.group_triangle);
		TextView isReadTv = (TextView) convertView.findViewById(R.id.item_group_isread);
		// The badge shows the group's total unread count and is hidden when that total is zero or
		// less.
		int isRead = group.getAllUserIsRead();
		isReadTv.setText(String.valueOf(isRead));
		isReadTv.setVisibility(isRead > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		UserModel friend = groups.get(groupPosition).getList().get(childPosition);
		// After a collect toggle the refresh callback redraws the whole expandable list, both
		// group and child rows.
		return CollectedAdapter.friendView(context, convertView, friend, collectedFriends,
				new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
	}
}
