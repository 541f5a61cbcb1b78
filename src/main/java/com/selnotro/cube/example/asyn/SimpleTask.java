/*
 * Joins its string parameters in order on a background thread, publishing the 1-based count after
 * each one, and when cancelled stops early and returns the part built so far.
 */
package com.selnotro.cube.example.asyn;

import android.os.AsyncTask;

/**
 * 示例异步任务：逐个处理参数，每处理一个报告一次进度，结果为所有参数拼接而成的字符串
 */
public class SimpleTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (isCancelled()) {
				break;
			}
			sb.append(params[i]);
			publishProgress(i + 1);
		}
		return sb.toString();
	}
}
