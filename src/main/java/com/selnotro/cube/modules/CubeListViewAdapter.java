/*
 * Draws module rows for five list types, choosing the row text, badge and action button from the
 * list type and the module's moduleType. Busy modules (1, 3, 5) show a progress bar and a disabled
 * button labelled with their state. Otherwise lists 1 to 3 show an action button that calls
 * uninstall, install or upgrade on the application object. Icons come from showIcon with a cache
 * shared by all instances.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.Application;
import com.zaldara.amp.android.R;
import com.selnotro.cube.view.URL;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块列表。type: 0 首页列表, 1 已安装(删除), 2 未安装(安装), 3 可更新(更新), 4 任务列表(进度)
 */
public class CubeListViewAdapter extends DataSourceAdapter {

	// 按moduleType: 0 未安装, 1 安装中, 2 已安装, 3 删除中, 4 可更新, 5 更新中
	private static final String[] STATES = { "等待中", "安装中", "已安装", "删除中", "可更新", "更新中" };
	/**
	 * Indexed by moduleType. Only the busy entries 1, 3 and 5 are ever read, because idle rows
	 * take ACTION_BG instead.
	 */
	private static final int[] STATE_BG = { 0, R.drawable.app_install_ing, 0, R.drawable.app_delete_ing, 0,
			R.drawable.app_update_ing };
	// 按列表type 1..3
	private static final String[] ACTIONS = { "", "删除", "安装", "更新" };
	/**
	 * Indexed by list type. Entry 0 is never read because the button is shown only for types 1 to
	 * 3.
	 */
	private static final int[] ACTION_BG = { 0, R.drawable.app_delete, R.drawable.app_install, R.drawable.app_update };
	/**
	 * A static cache keyed by full icon URL and shared by every adapter. No entry is removed here.
	 */
	private static Map<String, Bitmap> icons = new HashMap<String, Bitmap>();

	private int type;

	public CubeListViewAdapter(Context context, List<CubeModule> modules, int type) {
		super(context, modules);
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, null);
		}
		final CubeModule module = modules.get(position);
		int moduleType = module.getModuleType();
		boolean busy = moduleType == 1 || moduleType == 3 || moduleType == 5;
		showIcon((ImageView) convertView.findViewById(R.id.ivAppIcon), module.getIcon());
		((TextView) convertView.findViewById(R.id.tvAppName)).setText(module.getName());
		TextView version = (TextView) convertView.findViewById(R.id.tvAppversion);
		// In the task list a module at moduleType 1 with progress 40 shows "安装中 40%". Other lists
		// show "版本 " followed by the version.
		version.setText(type == 4 ? STATES[moduleType] + " " + module.getProgress() + "%" : "版本 "
				+ module.getVersion());
		TextView count = (TextView) convertView.findViewById(R.id.msg_num);
		count.setText(String.valueOf(module.getMsgCount()));
		count.setVisibility(type == 0 && module.getMsgCount() > 0 ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.list_next_icon).setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressBar_download);
		bar.setVisibility(busy ? View.VISIBLE : View.GONE);
		bar.setProgress(module.getProgress());
		Button button = (Button) convertView.findViewById(R.id.app_dealbtn);
		if (type >= 1 && type <= 3) {
			button.setVisibility(View.VISIBLE);
			// For example, in the uninstalled list (type 2) an idle module gets an enabled "安装"
			// button, while one at moduleType 1 gets a disabled "安装中" button.
			button.setText(busy ? STATES[moduleType] : ACTIONS[type]);
			button.setBackgroundResource(busy ? STATE_BG[moduleType] : ACTION_BG[type]);
			button.setEnabled(!busy);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Application app = (Application) context.getApplicationContext();
					// type 1 uninstalls and type 2 installs. Every other type reaching here is 3,
					// which upgrades the module bound to this row at bind time.
					if (type == 1) {
						app.uninstall(module);
					} else if (type == 2) {
						app.install(module);
					} else {
						app.upgrade(module);
					}
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
		return convertView;
	}

	/** 模块图标：没有时用默认图，有则从门户取(缓存) */
	static void showIcon(final ImageView view, String icon) {
		view.setImageResource(R.drawable.appicon);
		if (TextUtils.isEmpty(icon)) {
			view.setTag(null);
			return;
		}
		// Icon values not starting with "http" are treated as relative and prefixed with
		// URL.DOWNLOAD.
		final String url = icon.startsWith("http") ? icon : URL.DOWNLOAD + icon;
		// The tag records the URL this view currently wants. A recycled view gets a new tag, so a
		// late download for the old URL is cached but not shown.
		view.setTag(url);
		if (icons.containsKey(url)) {
			view.setImageBitmap(icons.get(url));
			return;
		}
		new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				try {
					InputStream in = new java.net.URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				} catch (Exception e) {
					// Any failure returns null, leaving the default icon and caching nothing, so
					// the next bind tries again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					// Two binds of the same uncached URL before either finishes each start a
					// download, and the later result overwrites the cache entry.
					icons.put(url, bitmap);
					if (url.equals(view.getTag())) {
						view.setImageBitmap(bitmap);
					}
				}
			}
		}.execute();
	}
}
