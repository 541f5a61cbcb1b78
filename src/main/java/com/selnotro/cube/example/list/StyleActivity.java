/*
 * Shows the list-style example: it fills a ListView with the codes 1, 2, 3 and 4, each followed by
 * an 8, and hands them to MyAdapter, which draws four styled rows with a blank code-8 row after
 * each.
 */
package com.selnotro.cube.example.list;

import android.os.Bundle;
import android.widget.ListView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class StyleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.example_list_style);
		ListView listView1 = (ListView) findViewById(R.id.listView1);

		List<Object> codes = new ArrayList<Object>();

		codes.add("1");
		codes.add("8");
		codes.add("2");
		codes.add("8");
		codes.add("3");
		codes.add("8");
		codes.add("4");
		codes.add("8");

		MyAdapter adapter = new MyAdapter(codes, this);
		listView1.setAdapter(adapter);
	}
}
