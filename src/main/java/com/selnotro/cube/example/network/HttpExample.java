/*
 * Sets the example_http2 layout and creates an HttpRequestAsynTask for this activity whose
 * doPostExecute override writes the result string to the log.
 */
package com.selnotro.cube.example.network;

import android.os.Bundle;
import android.util.Log;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;

public class HttpExample extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.example_http2);
		new HttpRequestAsynTask(this) {
			
			@Override
			protected void doPostExecute(String result) {
				Log.d("cube", result);
				
			}
		};
		
		
		
	}

}
