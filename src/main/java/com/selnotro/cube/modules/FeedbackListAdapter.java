/*
 * Binds each FeedbackModule in the caller's list to a feedback_content row. Each row shows the
 * content, the creation time, and either the reply text or a not-replied label. The list is held
 * by reference, so changes the caller makes show up after notifyDataSetChanged. A feedback counts
 * as replied only when its reply is non-null and non-empty, and only then is its modified time
 * shown.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldara.amp.android.R;

import java.util.List;

/**
 * 意见反馈列表：内容、提交时间、回复
 */
public class FeedbackListAdapter extends BaseAdapter {

	private Context context;
	private List<FeedbackModule> feedbacks;

	public FeedbackListAdapter(Context context, List<FeedbackModule> feedbacks) {
		this.context = context;
		this.feedbacks = feedbacks;
	}

	@Override
	public int getCount() {
		return feedbacks.size();
	}

	@Override
	public Object getItem(int position) {
		return feedbacks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated without a parent and reused when they come back. Every view is set
		// again on each call, so a recycled row keeps nothing from its previous item.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.feedback_content, null);
		}
		FeedbackModule feedback = feedbacks.get(position);
		// replied drives both the status text and the modified-time visibility. For example, a
		// reply of "" gives "未回复" and hides the time.
		boolean replied = !TextUtils.isEmpty(feedback.getReply());
		((TextView) convertView.findViewById(R.id.feedback_msg)).setText(feedback.getContent());
		((TextView) convertView.findViewById(R.id.feedback_date)).setText(feedback.getCreatedAt());
		((TextView) convertView.findViewById(R.id.feedback_deal)).setText(replied ? "回复：" + feedback.getReply()
				: "未回复");
		TextView modifiedAt = (TextView) convertView.findViewById(R.id.feedback_modifiedAt);
		modifiedAt.setText(feedback.getModifiedAt());
		// GONE rather than INVISIBLE, so unreplied rows give up the space of the time view.
		modifiedAt.setVisibility(replied ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
