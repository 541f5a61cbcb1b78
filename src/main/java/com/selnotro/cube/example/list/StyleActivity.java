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

		List<Object> m1 = new ArrayList<Object>();

		// Each styled code is followed by "8", so the list alternates a styled row with a blank
		// row: 1, 8, 2, 8, 3, 8, 4, 8.
		m1.add("1");
		m1.add("8");
		m1.add("2");
		m1.add("8");
		m1.add("3");
		m1.add("8");
		m1.add("4");
		m1.add("8");

		MyAdapter adapter = new MyAdapter(m1, this);
		listView1.setAdapter(adapter);
	}
}
