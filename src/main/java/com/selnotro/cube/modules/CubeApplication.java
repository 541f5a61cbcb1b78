/*
 * Holds the app's module catalog as a list of CubeModule. The list is loaded from a saved JSON
 * file or, when none exists yet, from a bundled asset. sync fetches the server catalog, merges it
 * with the stored state, saves it, rebuilds CubeModuleManager and reports to the listener. There
 * is one instance per application context.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.view.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 移动平台的模块目录：保存在files目录，首次运行读取assets中的预装目录，与门户同步
 */
public class CubeApplication {

	private static final String FILE = "CubeApplication.json";// 保存的模块目录
	private static final String ASSET = "modules.json";// 预装模块目录
	private static CubeApplication instance;

	private Context context;
	private List<CubeModule> modules = new ArrayList<CubeModule>();

	private CubeApplication(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CubeApplication getInstance(Context context) {
		// A different application context replaces the instance, whose modules list stays empty
		// until loadApplication runs.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new CubeApplication(context);
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public List<CubeModule> getModules() {
		return modules;
	}

	// 应用标识：包名去掉".android"
	public String getAppId() {
		String appId = context.getPackageName();
		// For example, "com.a.b.android" becomes "com.a.b", while other package names are returned
		// unchanged.
		return appId.endsWith(".android") ? appId.substring(0, appId.lastIndexOf(".")) : appId;
	}

	public void loadApplication() {
		File file = new File(context.getFilesDir(), FILE);
		try {
			InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			List<CubeModule> list = parse(out.toString("UTF-8"));
			// The saved file is taken as-is. The bundled asset is merged with the current list,
			// which is empty on a fresh instance, so local modules still come out marked
			// installed.
			modules = file.exists() ? list : merge(list);
		} catch (IOException e) {
			// When reading or parsing fails, modules keeps its previous value.
			Log.e("CubeApplication", "读取模块目录失败", e);
		}
	}

	/**
	 * Writes the modules of the argument to this instance's files directory. Gson skips the
	 * transient progress, downloading and msgCount fields.
	 */
	public synchronized void save(CubeApplication app) {
		try {
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE));
			out.write(new Gson().toJson(app.modules).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("CubeApplication", "保存模块目录失败", e);
		}
	}

	public void sync(final ApplicationSyncListener listener, final CubeApplication app, Context context) {
		listener.syncStart();
		HttpRequestAsynTask task = new HttpRequestAsynTask(context) {
			@Override
			protected void doPostExecute(String result) {
				try {
					// Bad JSON from Gson or a null list from parse ends in syncFail, and nothing
					// is saved or rebuilt.
					app.modules = app.merge(parse(result));
				} catch (RuntimeException e) {
					Log.e("CubeApplication", "模块目录解析失败: " + result, e);
					listener.syncFail();
					return;
				}
				app.save(app);
				CubeModuleManager.getModuleManager().init(app);
				listener.syncFinish();
			}

			@Override
			protected void doHttpFail(Exception e) {
				listener.syncFail();
			}
		};
		task.setNeedProgressDialog(false);
		// URL.MODULES is a format string that takes the app id as its single argument.
		task.execute(String.format(URL.MODULES, app.getAppId()), "", "UTF-8", "HTTP_GET");
	}

	private static List<CubeModule> parse(String json) {
		List<CubeModule> list = new Gson().fromJson(json, new TypeToken<ArrayList<CubeModule>>() {
		}.getType());
		// Gson gives null for empty input, which is turned into an exception so callers treat it
		// as a failed parse.
		if (list == null) {
			throw new IllegalStateException("empty catalog");
		}
		return list;
	}

	// 保留已有模块的安装状态；本地模块总是已安装；已安装模块有更新的build时标为可更新
	private List<CubeModule> merge(List<CubeModule> list) {
		// A stored module with the same identifier passes on its install state, build, progress
		// and message count, and the last match wins. A local module is forced to installed at its
		// current build. An installed module at installBuild 5 whose catalog build is 7 becomes
		// updatable (4). An updatable module whose build no longer exceeds installBuild returns to
		// installed (2).
		for (CubeModule module : list) {
			for (CubeModule stored : modules) {
				if (stored.identifier.equals(module.identifier)) {
					module.moduleType = stored.moduleType;
					module.installBuild = stored.installBuild;
					module.progress = stored.progress;
					module.downloading = stored.downloading;
					module.msgCount = stored.msgCount;
				}
			}
			if (module.local != null) {
				module.moduleType = 2;
				module.installBuild = module.build;
			} else if (module.moduleType == 2 && module.build > module.installBuild) {
				module.moduleType = 4;
			} else if (module.moduleType == 4 && module.build <= module.installBuild) {
				module.moduleType = 2;
			}
		}
		return list;
	}
}
