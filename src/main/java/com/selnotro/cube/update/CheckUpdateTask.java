/*
 * Fetches version information for this app ID and passes the outcome to an
 * AutoCheckUpdateListener. Execute's params are ignored: the request is always a GET built from
 * URL.UPDATE and the app ID. doPostExecute compares the returned build with the running app's
 * build. Any failure, including bad JSON, ends in checkFail.
 */
package com.selnotro.cube.update;

import com.activeandroid.Application;
import com.selnotro.cube.modules.CubeApplication;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.view.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新：取门户上的 {version, build, url}，build 比当前应用新时通知监听器
 */
public class CheckUpdateTask extends HttpRequestAsynTask {

	private CubeApplication cubeApplication;
	private AutoCheckUpdateListener listener;

	public CheckUpdateTask(CubeApplication cubeApplication, AutoCheckUpdateListener listener) {
		super(cubeApplication.getContext());
		this.cubeApplication = cubeApplication;
		this.listener = listener;
		// No dialog and no toast, so the check runs silently in the background.
		setNeedProgressDialog(false);
	}

	@Override
	protected String doInBackground(String... params) {
		return super.doInBackground(String.format(URL.UPDATE, cubeApplication.getAppId()), "", "UTF-8", "HTTP_GET");
	}

	@Override
	protected void doPostExecute(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// The context must be this Application subclass, or the cast throws outside the JSON
			// catch. For example, server build 12 against app build 10 calls hasNewVersion, and
			// equal builds call noNewVersion.
			int build = ((Application) context).getAppBuild();
			if (json.getInt("build") > build) {
				listener.hasNewVersion(json.getString("version"), json.getString("url"));
			} else {
				listener.noNewVersion();
			}
		} catch (JSONException e) {
			doHttpFail(e);
		}
	}

	@Override
	protected void doHttpFail(Exception e) {
		// Overriding replaces the base logging and toast with the listener callback.
		listener.checkFail();
	}
}
