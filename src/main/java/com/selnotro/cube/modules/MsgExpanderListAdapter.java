/*
 * Shows message-center sections as expandable groups, each with its ContentListElement children
 * taken from scMap. order rebuilds the groups and children lists from the map so that one
 * groupPosition indexes both. It runs in the constructor and on every notifyDataSetChanged, so a
 * map passed to setScMap only takes effect after the next notify. A group header's checkbox
 * reflects, and sets, the selection of every message in that group.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;

import com.zaldara.amp.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 消息中心按模块分组的列表。组的顺序与MessageActivity的sleList相同（公告、系统在前，其余按scMap的遍历顺序），
 * 在构造和notifyDataSetChanged时按scMap重排。
 */
public class MsgExpanderListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Map<SectionListElement, List<ContentListElement>> scMap;
	/**
	 * groups and children are kept parallel: children.get(i) is scMap's list for groups.get(i).
	 */
	private List<SectionListElement> groups = new ArrayList<SectionListElement>();
	private List<List<ContentListElement>> children = new ArrayList<List<ContentListElement>>();

	public MsgExpanderListAdapter(Context context, Map<SectionListElement, List<ContentListElement>> scMap) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.scMap = scMap;
		order();
	}

	/**
	 * Only stores the map; groups and children still describe the old map until
	 * notifyDataSetChanged runs order.
	 */
	public void setScMap(Map<SectionListElement, List<ContentListElement>> scMap) {
		this.scMap = scMap;
	}

	@Override
	public void notifyDataSetChanged() {
		order();
		super.notifyDataSetChanged();
	}

	// 与MessageActivity生成sleList的方式一致
	private void order() {
		groups.clear();
		children.clear();
		// "公告" goes to the front, and "系统" goes to the front or right after a leading "公告". Other
		// sections keep scMap's iteration order. For example, iteration order 系统, X, 公告 gives 公告,
		// 系统, X.
		for (SectionListElement se : scMap.keySet()) {
			if ("公告".equals(se.getText())) {
				groups.add(0, se);
			} else if ("系统".equals(se.getText()) && groups.size() > 0 && "公告".equals(groups.get(0).getText())) {
				groups.add(1, se);
			} else if ("系统".equals(se.getText())) {
				groups.add(0, se);
			} else {
				groups.add(se);
			}
		}
		// A second pass that only ranks "公告" ahead of "系统"; every other pair compares as equal, so
		// it does not move the other sections relative to each other.
		Collections.sort(groups, new Comparator<SectionListElement>() {
			@Override
			public int compare(SectionListElement lhs, SectionListElement rhs) {
				if ("系统".equals(lhs.getText()) && "公告".equals(rhs.getText())) {
					return 1;
				} else if ("公告".equals(lhs.getText()) && "系统".equals(rhs.getText())) {
					return -1;
				}
				return 0;
			}
		});
		// Children are looked up only after sorting, so each list lands at the same index as its
		// group.
		for (SectionListElement se : groups) {
			children.add(scMap.get(se));
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions, and order can reshuffle groups, so ids are reported as unstable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = groups.get(groupPosition).getViewForListElement(inflater, context, convertView, parent,
				groupPosition);
		// 编辑状态下组的复选框选中或取消该组全部消息
		final List<ContentListElement> contents = children.get(groupPosition);
		// all starts true only when the group has messages, so an empty group shows unchecked. For
		// example, 3 messages with 2 selected gives false. Every child's title is cast to
		// MessageModule, so these lists must only hold elements with MessageModule titles.
		boolean all = contents.size() > 0;
		for (ContentListElement content : contents) {
			all &= Boolean.TRUE.equals(((MessageModule) content.getTitle()).getMsgSelected());
		}
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.msgcheckbox);
		checkBox.setChecked(all);
		// The click copies the checkbox's new state to every message in the list captured for this
		// group. notifyDataSetChanged then reruns order and redraws, so child rows and the header
		// reflect it.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ContentListElement content : contents) {
					((MessageModule) content.getTitle()).setMsgSelected(((CheckBox) v).isChecked());
				}
				notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Child rows delegate binding to the element itself and pass the child position.
		return children.get(groupPosition).get(childPosition).getViewForListElement(inflater, context, convertView,
				parent, childPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
