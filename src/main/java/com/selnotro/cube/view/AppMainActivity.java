/*
 * Runs the home screen, which shows the modules from CubeModuleManager's main map grouped by
 * category, as a grid or a list, and opens them either as native activities or as HTML5 pages in
 * CubeAndroid. showDifferentLayout is the single rebuild path: it re-reads the main map into
 * groupModels and passes the category order to initView. It runs after creation, after each sync,
 * after a mode switch, when the search is cleared and on the module-change, announcement and
 * module-content broadcasts. Typing in the search box posts message 13 to the handler, which
 * filters groupModels on a background thread and redraws only if the text has not changed
 * meanwhile. The receiver registered in onCreate is unregistered in onDestroy, and the back key
 * asks for confirmation before exiting.
 */
package com.selnotro.cube.view;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.activity.SettingsActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.ApplicationSyncListener;
import com.selnotro.cube.modules.CubeApplication;
import com.selnotro.cube.modules.CubeGridViewAdapter;
import com.selnotro.cube.modules.CubeListViewAdapter;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.DataSourceAdapter;
import com.selnotro.cube.modules.task.CheckDependsTask;
import com.selnotro.cube.modules.task.ThreadPlatformUtils;
import com.selnotro.cube.tool.FileCopeTool;
import com.selnotro.cube.util.DialogUtil;
import com.selnotro.cube.view.DisplayManager.DisplayStype;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMainActivity extends BaseActivity {

	private TextView grid, list;
	private Button titlebar_left, titlebar_right;
	private TextView titlebar_content;
	private TextView tip_title;
	private EditText app_search_edt;
	public ProgressDialog progressDialog;

	private ImageView app_search_close;
	private String app_search_content;

	private BroadcastReceiver broadcastReceiver;
	private LinearLayout scroll_content;
	private RelativeLayout taskLayout;
	private Map<String, List<CubeModule>> searchgroup = new HashMap<String, List<CubeModule>>();
	/**
	 * Last full category map read by showDifferentLayout; the search thread filters this map, so a
	 * search covers whatever the screen last showed in full.
	 */
	private Map<String, List<CubeModule>> groupModels = new HashMap<String, List<CubeModule>>();
	/**
	 * Current mode, set to GRIDSHOW in initValue; initView reads it for both full and filtered
	 * redraws, so a mode switch also applies to later searches.
	 */
	private DisplayStype displayStype;
	private ProgressDialog pb;
	private CubeApplication app;
	TextView welcome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("click home", "onCreate");
		super.onCreate(savedInstanceState);
		// Must run before initValue calls setContentView, because Android rejects window features
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = application.getCubeApplication();
		initValue();
		showDifferentLayout();

		// Sync only runs for online logins; any exception is printed and the screen keeps what the
		// local module map already holds.
		try {
			if(application.getLoginType() == Application.LOGIN_ONLINE){
				app.sync(syncListener, app, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Four actions are handled: three only rebuild the layout, while the reset action drives
		// the progress dialog and a new sync.
		IntentFilter filter = new IntentFilter();
		filter.addAction("amp_com.zaldara.cubeModelChange");
		filter.addAction("com.zaldara.reset");
		filter.addAction("amp_push.main.announcement");
		filter.addAction("amp_push.main.modulecontent");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				if (intent.getAction().equals("amp_com.zaldara.cubeModelChange")) {
					showDifferentLayout();
				} else if (intent.getAction().equals("com.zaldara.reset")) {
					// Background tasks are stopped on every reset broadcast before the status is
					// read, including the isReset status, which otherwise does nothing.
					ThreadPlatformUtils.shutdownAllTask();
					String status = intent.getStringExtra("resetStatus");
					if (!"isReset".equals(status)) {
						if ("start".equals(status)) {
							DialogUtil.showProgressDialog(progressDialog, "正在重置应用");
						} else if ("finish".equals(status)) {
							Toast.makeText(AppMainActivity.this, "重置成功",
									Toast.LENGTH_SHORT).show();
							DialogUtil.dismissProgressDialog(progressDialog);
							// After a successful reset the application object is fetched again and
							// synced, so syncFinish rebuilds the screen from the fresh data.
							app = application.getCubeApplication();
							app.sync(syncListener, app,AppMainActivity.this);
						} else if ("failed".equals(status)) {
							DialogUtil.dismissProgressDialog(progressDialog);
							Toast.makeText(AppMainActivity.this, "重置失败",
									Toast.LENGTH_SHORT).show();
						}
					}

				} else if(intent.getAction().equals("amp_push.main.announcement")){
					showDifferentLayout();
				} else if(intent.getAction().equals("amp_push.main.modulecontent")){
					showDifferentLayout();
				}
			}
		};
		// The receiver lives for the whole activity lifetime, not only while the screen is
		// visible, until onDestroy unregisters it.
		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Inflates app_main and wires every clickable view to the shared clickListener; grid mode
	 * starts selected, which matches the segment backgrounds set here.
	 */
	private void initValue() {
		setContentView(R.layout.app_main);
		progressDialog = new ProgressDialog(this);
		titlebar_left = (Button) findViewById(R.id.title_barleft);
		titlebar_left.setOnClickListener(clickListener);
		titlebar_left.setBackgroundResource(R.drawable.settingbutton_clickbg);
		titlebar_left.setText("");

		titlebar_right = (Button) findViewById(R.id.title_barright);
		titlebar_right.setOnClickListener(clickListener);
		titlebar_right.setText("管理");
		titlebar_content = (TextView) findViewById(R.id.title_barcontent);
		titlebar_content.setText("移动保障");

		// 列表和网格切换
		list = (TextView) findViewById(R.id.app_list);
		grid = (TextView) findViewById(R.id.app_grid);
		list.setOnClickListener(clickListener);
		grid.setOnClickListener(clickListener);

		grid.setBackgroundResource(R.drawable.segment_clickleft);
		list.setBackgroundResource(R.drawable.segment_right);

		welcome = (TextView) findViewById(R.id.welcome_title);

		scroll_content = (LinearLayout) findViewById(R.id.scroll_content);

		taskLayout = (RelativeLayout) findViewById(R.id.appmain_flowview);
		// The task entry starts hidden; when tapped, clickListener opens TaskActivity.
		taskLayout.setVisibility(View.GONE);
		tip_title = (TextView) findViewById(R.id.tip_title);
		taskLayout.setOnClickListener(clickListener);

		displayStype = DisplayStype.GRIDSHOW;

		app_search_edt = (EditText) findViewById(R.id.app_search_edt);
		app_search_edt.clearFocus();
		app_search_close = (ImageView) findViewById(R.id.app_search_close);
		app_search_edt.addTextChangedListener(textWatcher);
		app_search_close.setOnClickListener(clickListener);

	}

	/**
	 * Reacts to sync results; only a finished sync does anything.
	 */
	ApplicationSyncListener syncListener = new ApplicationSyncListener() {

		@Override
		public void syncStart() {
		}

		@Override
		public void syncFinish() {
			// Redraws first, so the fresh module data is on screen even if a module is auto-opened
			// below.
			showDifferentLayout();
			Set<Entry<String, List<CubeModule>>> set = CubeModuleManager.getMain_map().entrySet();

			Iterator<Entry<String, List<CubeModule>>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Entry<String, List<CubeModule>> mapentry = iterator.next();
				List<CubeModule> modules = mapentry.getValue();
				for (CubeModule module : modules) {
					// Only modules flagged autoShow with type 2 qualify; the first one whose
					// interval has passed is opened and the method returns, so at most one module
					// opens per sync.
					if (module.getAutoShow() && module.getModuleType() == 2) {
						try {
							// The interval is compared in currentTimeMillis units: with an
							// interval of 60000 and a last show 90000 earlier, 90000 > 60000 opens
							// the module and stores now as the new last show time.
							long intervalTime = Long.valueOf(module.getShowIntervalTime());
							long nowtime = System.currentTimeMillis();
							if (nowtime - Application.getLastShowTime() > intervalTime) {
								jumpToHtml5(module);
								Application.setLastShowTime(nowtime);
								return;
							}
						} catch (Exception e) {
							jumpToHtml5(module);
							return;
						}
					}
				}
			}
		}

		@Override
		public void syncFail() {
		}
	};
	/**
	 * Adapters and section layouts keyed by category, filled by initView; entries are overwritten
	 * on each rebuild but never removed.
	 */
	private Map<String, DataSourceAdapter> adapterMap = new HashMap<String, DataSourceAdapter>();
	private Map<String, LinearLayout> textMap = new HashMap<String, LinearLayout>();

	/**
	 * Always draws the full main map; searches call initView directly with a filtered map instead.
	 */
	public void showDifferentLayout() {
		groupModels = CubeModuleManager.getMain_map();
		List<String> categoryList = application.getSort(0, null);
		initView(categoryList, displayStype, groupModels);
	}

	// 设置模块图标等信息
	private void initView(List<String> categoryList, DisplayStype displayStype,
			Map<String, List<CubeModule>> map) {
		// Every call starts from an empty container, so full and filtered redraws both replace all
		// previous sections.
		scroll_content.removeAllViews();
		welcome.setText(getText(R.string.welcome) + Preferences.getZhName(Application.sharePref) + "登录");
		// Sections appear in categoryList order; a category missing from the map, such as one with
		// no search hits, is skipped.
		for (String cur_category : categoryList) {
			List<CubeModule> data_adapter = map.get(cur_category);
			if (data_adapter == null)
				continue;
			View view = LayoutInflater.from(this).inflate(R.layout.app_main_list,
					null);
			TextView title = (TextView) view.findViewById(R.id.list_title);
			LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear);
			title.setText(cur_category);
			// adapter
			NoScrollListView list_content = (NoScrollListView) view
					.findViewById(R.id.list_content);
			NoScrollGridView grid_content = (NoScrollGridView) view
					.findViewById(R.id.grid_content);
			// Each section inflates both views and shows only the one matching the mode; both use
			// itemClickListener.
			if (displayStype.equals(DisplayStype.LISTSHOW)) {
				list_content.setVisibility(View.VISIBLE);
				grid_content.setVisibility(View.GONE);
				CubeListViewAdapter dataAdapter = new CubeListViewAdapter(this,
						data_adapter, 0);
				list_content.setAdapter(dataAdapter);
				adapterMap.put(cur_category, dataAdapter);
				list_content.setOnItemClickListener(itemClickListener);
			} else if (displayStype.equals(DisplayStype.GRIDSHOW)) {
				list_content.setVisibility(View.GONE);
				grid_content.setVisibility(View.VISIBLE);
				CubeGridViewAdapter dataAdapter = new CubeGridViewAdapter(this,
						data_adapter, 0);
				grid_content.setAdapter(dataAdapter);
				adapterMap.put(cur_category, dataAdapter);
				grid_content.setOnItemClickListener(itemClickListener);
			}

			// A null category is stored under a fixed default key instead of null.
			textMap.put(cur_category == null ? "基本功能" : cur_category, linear);
			scroll_content.addView(view);
		}

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			CubeModule module = (CubeModule) parent.getItemAtPosition(position);
			// Types 1, 5 and 3 mark a module as being installed, updated or deleted, as the toasts
			// say; such a module is not opened.
			if (1 == module.getModuleType() || 5 == module.getModuleType()
					|| 3 == module.getModuleType()) {
				switch (module.getModuleType()) {
				case 1:
					Toast.makeText(AppMainActivity.this, "文件正在被安装中，无法打开此文件",
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(AppMainActivity.this, "文件正在被更新中，无法打开此文件",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(AppMainActivity.this, "文件正在被删除中，无法打开此文件",
							Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			} else {
				// A module with a local class name is a native screen: a usage record is written
				// first, then the activity with that class name is started in this package.
				if (module.getLocal() != null) {
					
					String moduleIdentifier = module.getIdentifier();
					try {
						// The record holds the module identifier, the stored user name and the
						// current time as yyyy-MM-dd HH:mm:ss, and the table is created if needed
						// before the insert; a JSON error is only logged and the module still
						// opens.
						JSONObject storeObj = new JSONObject();
						storeObj.put("action", "Module");
						storeObj.put("appName", "com.zaldara.amp");
						storeObj.put("moduleName", moduleIdentifier);
						storeObj.put("username", Preferences.getUserName(Application.sharePref));
						Date date = new Date(); 
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						String loginTime = sdf.format(date);
						storeObj.put("datetime", loginTime);
						storeObj.put("className", " ");
						storeObj.put("methodName", " ");
						((Application) getApplication()).createTableIfNeed(storeObj);
						((Application) getApplication()).insertDataToTable(storeObj);
					} catch (JSONException e) {
						Log.v("RECEIVEDJSON_PARSE_TAG", "receivedJSON parse error");
					}
					intent.setClassName(AppMainActivity.this,
							module.getLocal());
					startActivity(intent);
				} else {
					jumpToHtml5(module);
				}
			}

		}

	};

	/**
	 * Checks dependencies asynchronously, given the module identifier and the www directory on
	 * external storage, then acts on the result in onPostExecute.
	 */
	public void jumpToHtml5(CubeModule module) {
		final String identify = module.getIdentifier();
		CheckDependsTask task = new CheckDependsTask() {
			@Override
			protected void onPostExecute(
					final ArrayList<CubeModule> checkDependsResult) {
				// null means the check itself failed, a non-empty list names missing dependency
				// modules, and an empty list means the module can open.
				if (checkDependsResult == null) {
					Toast.makeText(AppMainActivity.this, "检查依赖失败",
							Toast.LENGTH_SHORT).show();
				} else if (checkDependsResult.size() != 0) {

					StringBuffer names = new StringBuffer();

					for (CubeModule each : checkDependsResult) {
						names.append(each.getName() + "\n");
					}

					Builder builder = new Builder(AppMainActivity.this)
							.setTitle("提示").setMessage("缺少依赖模块 \n" + names.toString());
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming starts work for each missing module that has
									// privileges: type 4 is upgraded and type 0 installed, while
									// other types are left alone; a toast is shown for each
									// module.
									for (CubeModule m : checkDependsResult) {
										Toast.makeText(AppMainActivity.this,
												"正在下载/更新依赖模块，无法打开此文件",
												Toast.LENGTH_SHORT).show();
										if (m.getPrivileges() != null) {
											int type = m.getModuleType();
											if (type == 4 && type != 5
													&& type != 3) {
												application.upgrade(m);
											} else if (type == 0 && type != 1
													&& type != 3) {
												application.install(m);
											}
										}
									}
								}
							}).setNegativeButton("取消", null);
					builder.create().show();
				} else {
					// The page must exist at external storage/package
					// name/www/identifier/index.html; CubeAndroid receives the identifier and the
					// base path as extras, with from set to main.
					String path = Environment.getExternalStorageDirectory()
							.getPath() + "/" + getPackageName();
					String url = path + "/www/" + identify;
					FileCopeTool tool = new FileCopeTool(AppMainActivity.this);
					if (tool.isFileExist(url, "index.html")) {
						Intent intent = new Intent();
						intent.putExtra("from", "main");
						intent.putExtra("identify", identify);
						intent.putExtra("path", path);
						Log.e("KKK", "创建webview，ID=4");
						intent.setClass(AppMainActivity.this, CubeAndroid.class);
						startActivity(intent);
					} else {
						Toast.makeText(AppMainActivity.this, "文件缺失，请重新下载",
								Toast.LENGTH_SHORT).show();
					}
				}

				super.onPostExecute(checkDependsResult);
			}
		};
		String checkPath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + getPackageName() + "/www/";
		// Arguments go in this order: identifier, then the www directory with its trailing slash.
		task.execute(identify, checkPath);
	}

	/**
	 * Search text is cleared before opening management and before mode switches, so the next
	 * rebuild shows the full map.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_barleft: // 设置
				Intent settingsIntent = new Intent();
				settingsIntent.setClass(AppMainActivity.this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			case R.id.title_barright: // 管理
				app_search_edt.setText("");
				Intent manageIntent = new Intent();
				manageIntent.setClass(AppMainActivity.this, AppManageActivity.class);
				startActivity(manageIntent);
				break;
			// 切换到列表模式
			case R.id.app_list:
				app_search_edt.setText("");
				grid.setBackgroundResource(R.drawable.segment_left);
				list.setBackgroundResource(R.drawable.segment_clickright);
				// The explicit rebuild is needed: clearing the text already redrew through the
				// text watcher, but that happened before displayStype changed.
				displayStype = DisplayStype.LISTSHOW;
				showDifferentLayout();
				break;
			case R.id.app_grid:
				app_search_edt.setText("");
				grid.setBackgroundResource(R.drawable.segment_clickleft);
				list.setBackgroundResource(R.drawable.segment_right);
				displayStype = DisplayStype.GRIDSHOW;
				showDifferentLayout();
				break;

			// Clearing the text hides the close icon through the watcher; the full layout is then
			// drawn again.
			case R.id.app_search_close:
				app_search_edt.setText("");
				showDifferentLayout();
				break;

			case R.id.appmain_flowview:
				Intent taskIntent = new Intent();
				taskIntent.setClass(AppMainActivity.this, TaskActivity.class);
				startActivity(taskIntent);
				break;

			default:
				break;
			}
		}
	};

	// 搜索
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("AppMainActivity", "s=" + s + " start=" + start + " before="
					+ before + " count=" + count);

			// Any insertion or deletion schedules a search; the handler reads the whole text
			// itself, so the change ranges only decide whether to search.
			if (count > 0 || before > 0) {
				app_search_close.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(13);
			}

			// start 0 with nothing inserted covers clearing the box and deleting from the front;
			// the full layout is restored here, and if text remains, the search posted above
			// filters it again afterwards.
			if (start == 0 && count == 0) {
				app_search_close.setVisibility(View.GONE);
				showDifferentLayout();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Runs on the main thread, so message 13 is handled after the watcher callback that posted it
	 * returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 13) {

				app_search_content = app_search_edt.getText().toString();
				// Empty text means there is nothing to filter, and the watcher has already
				// restored the full layout.
				if (TextUtils.isEmpty(app_search_content)) {
					return;
				}
				// 每次搜索用自己的结果表和搜索内容，只显示仍是当前内容的结果
				final String content = app_search_content;
				new Thread() {
					public void run() {
						super.run();
						// Each search builds its own map from groupModels off the UI thread,
						// keeping only the categories with at least one module whose name contains
						// the text, using a case-sensitive contains.
						final Map<String, List<CubeModule>> searchgroup = new HashMap<String, List<CubeModule>>();
						for (Iterator<Entry<String, List<CubeModule>>> iter = groupModels
								.entrySet().iterator(); iter.hasNext();) {
							final List<CubeModule> search_result = new ArrayList<CubeModule>();
							Entry<String, List<CubeModule>> entry = iter.next();
							String key = entry.getKey();
							List<CubeModule> val = entry.getValue();
							for (CubeModule module : val) {
								if (module.getName().contains(
										content)) {
									search_result.add(module);
								}
							}
							if (search_result.size() != 0)
								searchgroup.put(key, search_result);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Drops stale results: typing a, then ab, starts two searches; if
								// the a search finishes after the text became ab, its result is
								// ignored.
								if (!content.equals(app_search_content)) {
									return;
								}
								// Category order comes from getSort given the filtered map instead
								// of null.
								List<String> sort = application
										.getSort(0, searchgroup);
								initView(sort, displayStype, searchgroup);
							}
						});
					}
				}.start();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and opens an exit confirmation instead of closing the screen
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String extraMessage = "";

			Set<CubeModule> allSet = CubeModuleManager.getAllSet();
			StringBuilder builder = new StringBuilder();

			// Each busy module (type 1, 3 or 5) appends a word, so any busy module makes the
			// builder longer than one character and adds the warning.
			for (CubeModule cubeModule : allSet) {
				switch (cubeModule.getModuleType()) {
				case 1:
					builder.append(" 安装");
					break;
				case 3:
					builder.append(" 删除");
					break;
				case 5:
					builder.append(" 升级");
					break;
				default:
					break;
				}
			}

			if (builder.length() > 1) {
				extraMessage = "有模块正在下载或更新中，退出可能导致操作失败";
			}

			Dialog dialog = new Builder(this).setTitle("提示")
					.setMessage(extraMessage + " 确定退出?")
					.setNegativeButton("取消", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This screen is finished before exitApp runs; any failure is only
							// logged.
							try {
								finish();
								application.exitApp();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("exit", "退出应用异常");
							}

						}
					}).create();
			dialog.show();
			return true;
		}
		// Other keys return false, so they are reported as not handled here.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

}
