/*
 * Bound service that installs, upgrades, uninstalls and resets modules and handles attachments.
 * Install and upgrade set a module state, download the bundle zip, unzip it into www/<identifier>
 * and mark the module installed. Each state change is saved to CubeApplication, reloaded into
 * CubeModuleManager and broadcast. File work runs on AsyncTask threads and state changes in the
 * main-thread callbacks, which re-fetch the module by identifier first.
 */
package com.selnotro.cube.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.ApplicationSyncListener;
import com.selnotro.cube.modules.CubeApplication;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.task.CheckDependsTask;
import com.selnotro.cube.modules.task.DownloadFileAsyncTask;
import com.selnotro.cube.modules.task.ThreadPlatformUtils;
import com.selnotro.cube.view.URL;
import com.selnotro.util.EventBus;
import com.selnotro.util.FinishEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 模块安装、更新、删除、重置；HTML5模块解压到 <外部存储>/<包名>/www/<identifier>/
 */
public class ModuleOperationService extends Service {

	private final IBinder binder = new ModuleOperationServiceBinder();
	/**
	 * Bound to the main looper, so downloadAttachMent creates and starts its task on the main
	 * thread whichever thread calls it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public class ModuleOperationServiceBinder extends Binder {
		public ModuleOperationService getService() {
			return ModuleOperationService.this;
		}
	}

	public static Intent getIntent() {
		// Explicit intent naming this class inside a fixed package, for binding to the service.
		return new Intent().setClassName("com.zaldara.amp.android", ModuleOperationService.class.getName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private File getRoot() {
		return new File(Environment.getExternalStorageDirectory(), getPackageName());
	}

	private File getWww() {
		return new File(getRoot(), "www");
	}

	// 保存目录、重建分类并广播模块变化
	private void changed(CubeModule module, boolean save) {
		// Progress updates pass false, so frequent ticks are broadcast without rewriting and
		// reloading the catalog.
		if (save) {
			CubeApplication app = CubeApplication.getInstance(this);
			app.save(app);
			CubeModuleManager.getModuleManager().init(app);
		}
		sendBroadcast(new Intent("amp_com.zaldara.cubeModelChange").putExtra("identifier", module.getIdentifier()));
	}

	// 同步后模块对象可能已被替换，按标识取当前对象
	private static CubeModule current(CubeModule module) {
		CubeModule m = CubeModuleManager.getCubeModuleByIdentifier(module.getIdentifier());
		return m == null ? module : m;
	}

	/**
	 * Every state change goes through changed with save, so it is persisted before the broadcast.
	 */
	private void setState(CubeModule module, int type, int progress, boolean downloading) {
		module.setModuleType(type);
		module.setProgress(progress);
		module.setDownloading(downloading);
		changed(module, true);
	}

	public void install(CubeModule cubeModule) {
		// Install shows type 1 while downloading and falls back to 0 on failure. Upgrade uses 5,
		// falling back to 4.
		setState(cubeModule, 1, 0, true);
		download(cubeModule, 0);
	}

	public void upgrade(CubeModule cubeModule) {
		setState(cubeModule, 5, 0, true);
		download(cubeModule, 4);
	}

	/**
	 * failType is the type restored when the download or unzip fails or the task is cancelled.
	 */
	private void download(final CubeModule module, final int failType) {
		final File dir = new File(getWww(), module.getIdentifier());
		DownloadFileAsyncTask task = new DownloadFileAsyncTask(this) {
			@Override
			protected String doInBackground(String... params) {
				// Old contents of dir are deleted before unzipping, so files missing from the new
				// bundle don't survive. The zip is removed afterwards, and its path is returned
				// only as a non-null success marker.
				String zip = super.doInBackground(params);
				if (zip == null || isCancelled()) {
					return null;
				}
				try {
					delete(dir);
					unzip(new File(zip), dir);
					new File(zip).delete();
					return zip;
				} catch (IOException e) {
					exception = e;
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				CubeModule m = current(module);
				m.setProgress(values[0]);
				changed(m, false);
			}

			@Override
			protected void doPostExecute(String result) {
				CubeModule m = current(module);
				// installBuild is copied from the current object's build, e.g. build 7 gives
				// installBuild 7, the value CheckDependsTask compares with required builds.
				m.setInstallBuild(m.getBuild());
				setState(m, 2, 100, false);
				// The event is posted only after the installed state has been saved and broadcast.
				EventBus.getInstallFinishEventBus().post(new FinishEvent(m));
			}

			@Override
			protected void doHttpFail(Exception e) {
				Log.e("ModuleOperationService", "模块下载安装失败 " + module.getIdentifier(), e);
				setState(current(module), failType, 0, false);
			}

			// Reached through the base onCancelled(String), whose super call invokes this
			// no-argument hook, for example when shutdownAllTask cancels the download.
			@Override
			protected void onCancelled() {
				setState(current(module), failType, 0, false);
			}
		};
		task.setNeedProgressDialog(false);
		task.setShowProgressDialog(false);
		ThreadPlatformUtils.executeByPlatform(task, AsyncTask.THREAD_POOL_EXECUTOR, URL.DOWNLOAD + module.getBundle(),
				module.getIdentifier() + ".zip", "SDCARD", getPackageName());
	}

	public void uninstall(final CubeModule cubeModule) {
		// Type 3 is set before the directory is deleted; once deletion is done the module returns
		// to type 0 with installBuild 0.
		setState(cubeModule, 3, 0, false);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				delete(new File(getWww(), cubeModule.getIdentifier()));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				CubeModule m = current(cubeModule);
				m.setInstallBuild(0);
				setState(m, 0, 0, false);
			}
		}.execute();
	}

	// 删除所有模块后重新同步
	public void reset() {
		// Listeners get "start" here, then "finish" or "failed" from the sync callbacks.
		sendBroadcast(new Intent("com.zaldara.reset").putExtra("resetStatus", "start"));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				delete(getWww());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				final CubeApplication app = CubeApplication.getInstance(ModuleOperationService.this);
				// Every module goes back to type 0 with installBuild 0 and is saved before
				// syncing, so right after the reset nothing appears installed.
				for (CubeModule m : app.getModules()) {
					m.setModuleType(0);
					m.setInstallBuild(0);
					m.setProgress(0);
					m.setDownloading(false);
				}
				app.save(app);
				CubeModuleManager.getModuleManager().init(app);
				app.sync(new ApplicationSyncListener() {
					public void syncStart() {
					}

					public void syncFinish() {
						sendBroadcast(new Intent("com.zaldara.reset").putExtra("resetStatus", "finish"));
					}

					public void syncFail() {
						sendBroadcast(new Intent("com.zaldara.reset").putExtra("resetStatus", "failed"));
					}
				}, app, ModuleOperationService.this);
			}
		}.execute();
	}

	public ArrayList<CubeModule> checkDepends(String identifier) {
		// Runs synchronously on the caller's thread, unlike CheckDependsTask's background form.
		return CheckDependsTask.check(identifier, getWww().getPath());
	}

	// 下载附件到 <外部存储>/<包名>/name
	public void downloadAttachMent(final String name) {
		handler.post(new Runnable() {
			public void run() {
				DownloadFileAsyncTask task = new DownloadFileAsyncTask(ModuleOperationService.this);
				task.setNeedProgressDialog(false);
				task.setShowProgressDialog(false);
				// Started with plain execute, so it is not registered with ThreadPlatformUtils and
				// shutdownAllTask does not cancel it.
				task.execute(URL.DOWNLOAD + name, name, "SDCARD", getPackageName());
			}
		});
	}

	public void openAttachment(String recordId, String name) {
		File file = new File(getRoot(), name);
		if (!file.exists()) {
			Toast.makeText(this, "附件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private static void unzip(File zip, File dir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				// Each entry is written under dir by its own name. Parent directories are created
				// for file entries too, since a zip need not contain directory entries.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty directory. For a plain file or a
	 * missing path, listFiles returns null and only the delete is attempted.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
