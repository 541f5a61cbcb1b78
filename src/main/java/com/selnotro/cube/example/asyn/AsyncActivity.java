/*
 * Demonstrates a SimpleTask run from a button click: each click builds a new anonymous task whose
 * callbacks write onto the clicked button, showing a marker text before the run, the latest first
 * progress value while it runs, the result when it ends, and another marker if it is cancelled.
 */
package com.selnotro.cube.example.asyn;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;

public class AsyncActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_asyn);

		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SimpleTask simpleTask = new SimpleTask() {
					@Override
					protected void onCancelled() {
						super.onCancelled();
						((Button) v).setText("@@@");// 这个就是onCancel
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						((Button) v).setText("###");// 这个就是onPre
					}

					@Override
					protected void onPostExecute(String result) {
						Log.i("result", result);
						((Button) v).setText(result);
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						((Button) v).setText("" + values[0]);
					}
				};
				// The seven letters are the task's input.
				simpleTask.execute("A", "B", "C", "D", "E", "F", "G");
			}
		});

	}
}
