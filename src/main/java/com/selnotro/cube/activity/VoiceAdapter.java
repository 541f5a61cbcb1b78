/*
 * Turns a list of message maps into chat rows for a ListView. For each row getView reads the map's
 * "type" entry to pick the server or local layout, fills the row's time label from "msgtime" and
 * gives the bubble a click listener that plays the "path" file through a new Player. The list is
 * held in a static field, so every adapter shares it. The owning screen swaps that list and calls
 * notifyDataSetChanged to refresh.
 */
package com.selnotro.cube.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldara.amp.android.R;

import java.util.List;
import java.util.Map;

public class VoiceAdapter extends BaseAdapter {
	/**
	 * Static, and the constructor writes it through this, so the newest adapter's list replaces
	 * the list of every other instance.
	 */
	public static List<Map<String, Object>> datalist = null;
	private LayoutInflater inflater = null;// 用于将列表项布局解析成view对象

	private int showIconWidth = 0; // 语音气泡的图片宽度
	private Context context; // 上下文对象

	public VoiceAdapter(Context context, List<Map<String, Object>> data) {

		inflater = LayoutInflater.from(context);
		this.datalist = data;
		this.context = context;

	}

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = null;
		if (datalist != null && datalist.size() != 0) {
			map = datalist.get(position);
		}
		
		Log.i("KKK", "map type11111111 = "+map.get("type")+";path = "+map.get("path"));
		// type为"1"或"true"表示服务器发来的语音
		boolean fromServer = false;
		// String.valueOf turns a missing entry into "null" and a Boolean into "true" or "false".
		// So "1" or true selects the server layout, while false (as stored by sendMsg) or a
		// missing key selects the local one.
		if(!TextUtils.isEmpty(String.valueOf(map.get("type"))))
		{
			
			if("1".equals(String.valueOf(map.get("type"))) || "true".equals(String.valueOf(map.get("type"))))
			{
				fromServer = true;
			}
		}
		
		
		// Parsed from its string form, so a Long 3 from sendMsg becomes "3" and then 3; a
		// non-numeric value throws NumberFormatException.
		int filelength = Integer.valueOf(String.valueOf(map.get("filelength")));

		View view = null;
		RelativeLayout serverShowBtn = null;
		LinearLayout localShowBtn = null;
		// A File stored under path becomes its path string here; both listeners capture this final
		// copy.
		final String path = String.valueOf(map.get("path"));
		TextView msgtime = null;
		if (fromServer) {

			view = inflater.inflate(R.layout.voice_list_server_item, null);
			serverShowBtn = (RelativeLayout) view
					.findViewById(R.id.server_msg);
			msgtime = (TextView) serverShowBtn.findViewById(R.id.server_msg_time);
		} else {

			view = inflater.inflate(R.layout.voice_list_local_item, null);
			localShowBtn = (LinearLayout) view.findViewById(R.id.local_msg);
			msgtime = (TextView) localShowBtn.findViewById(R.id.local_msg_time);

		}
		

		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, showIconWidth,
				context.getResources().getDisplayMetrics());
		msgtime.setText(String.valueOf(map.get("msgtime")));

		// Only one of the two containers is non-null, matching the layout chosen above.
		if (serverShowBtn != null) {
			serverShowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Player mp3player = new Player();
					mp3player.playMusic(path);

				}

			});
		}

		if (localShowBtn != null) {
			localShowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Player mp3player = new Player();
					mp3player.playMusic(path);

				}

			});
		}

		return view;
	}
	
	
}
