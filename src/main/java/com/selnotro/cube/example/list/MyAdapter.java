/*
 * Feeds a ListView from a list of code strings, building one row per element from the example_item
 * layout. getCount and getItem read the list passed to the constructor directly, so later changes
 * to that list appear once the list view asks again. getView picks a label and a background
 * drawable by matching the code.
 */
package com.selnotro.cube.example.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldara.amp.android.R;

import java.util.Calendar;
import java.util.List;

public class MyAdapter extends BaseAdapter {

	Calendar c = Calendar.getInstance();

	private List<Object> data;
	private Context context;

	public MyAdapter(List<Object> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable if elements are inserted or removed.
		return position;
	}

	// inflate a new item view, styled according to the item's code
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row view is inflated on every call and convertView is not used, so each row is
		// built from scratch.
		View view = inflater.inflate(R.layout.example_item, null);
		TextView readText1 = (TextView) view.findViewById(R.id.text1);

		// Every element must be a String: anything else throws ClassCastException here, and a null
		// element throws NullPointerException at the equals calls below.
		String code = (String) getItem(position);

		// The checks are separate ifs, but a code can match only one of them; codes other than 1,
		// 2, 3, 4 and 8 keep the layout's default text and background.
		if (code.equals("1")) {
			readText1.setText("listview_all");
			readText1.setBackgroundResource(R.drawable.help_listview_all);
		}
		if (code.equals("2")) {
			readText1.setText("listview_down");
			readText1.setBackgroundResource(R.drawable.help_listview_down);
		}
		if (code.equals("3")) {
			readText1.setText("listview_up");
			readText1.setBackgroundResource(R.drawable.help_listview_up);
		}
		if (code.equals("4")) {
			readText1.setText("listview_middle");
			readText1.setBackgroundResource(R.drawable.help_listview_middle);
		}
		// Code 8 gives a blank row whose text size is set to 50, with no background change.
		if (code.equals("8")) {
			readText1.setText("");
			readText1.setTextSize(50);
		}
		return view;
	}

}
