/*
 * Acts as the process-wide hub for the app. On creation it loads platform settings and
 * preferences, opens the local database and adds a missing column, and binds the module-operation
 * and notification services. It also builds handlers that turn push payloads into broadcasts, and
 * starts a once-a-minute timer that uploads MonitorLog rows as JSON and deletes them once
 * uploaded. Most public methods hand work to the bound services, so they depend on binding having
 * finished; until then they show a toast and then either return or throw IllegalStateException.
 * Chat features read the XMPP roster through the chat manager, build group and user models, give
 * them to IMModelManager and announce changes by broadcast.
 */
package com.activeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.selnotro.cube.activity.LoginActivity;
import com.selnotro.cube.chat.chatroom.Conversation;
import com.selnotro.cube.chat.collected.CollectedFriends;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeApplication;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.task.ThreadPlatformUtils;
import com.selnotro.cube.service.ModuleOperationService;
import com.selnotro.cube.util.DeviceInfoUtil;
import com.selnotro.cube.util.PushUtil;
import com.selnotro.cube.view.URL;
import com.selnotro.push.client.NotificationService;
import com.selnotro.push.client.PresencePacketListener;
import com.selnotro.push.client.XmppManager;
import com.selnotro.push.cubeparser.type.AnnounceMent;
import com.selnotro.push.cubeparser.type.MdmContent;
import com.selnotro.push.cubeparser.type.ModuleContent;
import com.selnotro.push.cubeparser.type.SystemConent;
import com.selnotro.push.cubeparser.type.cmd.Command;
import com.selnotro.push.model.CommonGroupModel;
import com.selnotro.push.model.CommonUserModel;
import com.selnotro.push.model.GURelationship;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.SharedGroupModel;
import com.selnotro.push.model.SharedUserModel;
import com.selnotro.push.model.UserModel;
import com.selnotro.push.receiver.HandleReceiveHelper;

import java.io.IOException;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.LOG;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.SharedGroupManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single Application instance for the process; most state is static, so every component sees the
 * same handlers, activity lists and service references.
 */
public class Application extends android.app.Application {

	public boolean isConflict = false;//当前登录是否被挤掉

	/**
	 * logOff resets this to false so the work it guards runs again after the next login.
	 */
	public static boolean taskExecuted = false;// 标记任务已经执行

	/**
	 * Set to true by the background vCard pass in queryAllGroup once every roster user has a sex
	 * entry; logOff resets it to false.
	 */
	public static boolean dbTaskExecuted = false;// 标记DB任务已经执行
	/**
	 * Maps each roster jid to the vCard middle name, or "unknow" when the name is absent or
	 * loading fails; filled from the background thread started by queryAllGroup.
	 */
	public Map<String, String> sexJidMap = new HashMap<String, String>();

	/**
	 * getGroup stores the users it built under each roster group name; a later call for the same
	 * group replaces the earlier list.
	 */
	private Map<String, List<UserModel>> userListMap = new HashMap<String, List<UserModel>>();

	// 保存公共模块的上次加载时间
	public static long lastShowTime = 0L;

	public static long getLastShowTime() {
		return lastShowTime;
	}

	public static void setLastShowTime(long lastShowTime) {
		Application.lastShowTime = lastShowTime;
	}

	// 移动平台初始化
	private CubeApplication cubeApplication;// 移动平台初始化信息

	public CubeApplication getCubeApplication() {
		return cubeApplication;
	}

	public void setCubeApplication(CubeApplication cubeApplication) {
		this.cubeApplication = cubeApplication;
	}

	private HandleReceiveHelper handleHelper;// 业务辅助类功能
	/**
	 * Static, so initRemoteMsgHandler's null check creates it only once per process; it is built
	 * without a Looper argument and so runs on the thread that first called init, which is the
	 * main thread when called from onCreate.
	 */
	private static Handler remoteMsgHandler;// 处理远程推送的handler

	/**
	 * Static for the same reason as remoteMsgHandler; it forwards a push token to PushUtil on the
	 * thread that created it.
	 */
	private static Handler uiHandler;
	/**
	 * Assigned in initConfig during onCreate, so it is null before the application has been
	 * created.
	 */
	public static SharedPreferences sharePref = null;
	/**
	 * Stack of screens that logOff and exitApp finish together; pushActivity adds, popActivity
	 * removes, popAllActivity empties it.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * popAllWebActivity casts every entry to DroidGap, so only DroidGap activities may be pushed
	 * here.
	 */
	public static List<Activity> webActivityList = new ArrayList<Activity>();// 装webview的activity容器
	public static boolean isAppExit = false;// 标记整个应用程序退出

	public static int LOGIN_ONLINE = 1;
	public static int LOGIN_OUTLINE = 2;

	public HandleReceiveHelper getHandleHelper() {
		return handleHelper;
	}

	public void setHandleHelper(HandleReceiveHelper handleHelper) {
		this.handleHelper = handleHelper;
	}

	/**
	 * Routes a push Message to a broadcast whose action depends on the payload's class. The
	 * Message must carry a Bundle whose "data" entry is a Command, AnnounceMent, ModuleContent,
	 * MdmContent or SystemConent; an intent is created only for these five types.
	 */
	public void initRemoteMsgHandler() {

		if (remoteMsgHandler == null) {
			remoteMsgHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					Intent intent = null;
					// The sender places the payload under the key "data"; the same key is used
					// again on the outgoing intent so receivers read it the same way.
					Bundle bundle = msg.getData();
					Parcelable parcelable = bundle.getParcelable("data");
					if (parcelable instanceof Command) {
						intent = new Intent("amp_push.type.command");
					} else if (parcelable instanceof AnnounceMent) {
						intent = new Intent("amp_push.type.announcement");
					} else if (parcelable instanceof ModuleContent) {
						Log.i("KKK_", "parcelable instanceof ModuleContent");
						intent = new Intent("amp_push.type.modulecontent");
					} else if (parcelable instanceof MdmContent) {
						intent = new Intent("amp_push.type.mdmcontent");
					} else if (parcelable instanceof SystemConent) {
						intent = new Intent("amp_push.type.systemcontent");
					}
					intent.putExtra("data", parcelable);
					sendBroadcast(intent);// 通知更新首页数据信息
				}
			};
		}
	}

	public Handler getRemoteMsgHandler() {
		return remoteMsgHandler;
	}

	/**
	 * The message's Bundle must hold the push token under "tokenId"; it is registered using the
	 * application as the Context.
	 */
	public void initUIHandler() {
		if (uiHandler == null) {
			uiHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					String tokenId = msg.getData().getString("tokenId");
					PushUtil.registerPush(Application.this, tokenId);
				}
			};
		}
	}

	public Handler getUIHandler() {
		return uiHandler;
	}

	/**
	 * Both timeouts are in milliseconds: 10000 ms means postJson waits at most 10 s to connect and
	 * 10 s between reads.
	 */
	private static int DEFAULT_CONNECT_TIMEOUT = 10000;// 默认连接超时10s
	private static int DEFAULT_SO_TIMEOUT = 10000;// 默认读取超时10s

	/**
	 * 提交json格式的数据
	 * 
	 * @param url
	 *            地址
	 * @param jsons
	 *            数据内容
	 * @return 服务器返回对象
	 * @throws IOException
	 * @throws JSONException
	 */
	public static HttpResponse postJson(String url, JSONArray jsons)
			throws IOException, JSONException {
		// Each call builds its own DefaultHttpClient with these timeouts, so no connection is
		// reused between uploads.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				DEFAULT_CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SO_TIMEOUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		// The whole array travels as one URL-encoded form field: for example [{"a":"1"}] is sent
		// as postString=%5B%7B%22a%22%3A%221%22%7D%5D in UTF-8.
		httpPost.setEntity(new UrlEncodedFormEntity(getHttpData(jsons), "UTF-8"));
		return httpClient.execute(httpPost);
	}

	/**
	 * 获得键值对
	 * 
	 * @param jsons
	 * @return
	 */
	public static List<NameValuePair> getHttpData(JSONArray jsons)
			throws JSONException {
		// The list always has exactly one pair; an empty array still produces postString=[].
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		String key = "postString";
		String value = jsons.toString();
		NameValuePair nameValuePair = new BasicNameValuePair(key, value);
		list.add(nameValuePair);
		return list;
	}

	@Override
	public void onCreate() {
		// The order matters: initConfig sets sharePref and the platform data before anything reads
		// them, and the database must be open before columnIsExist queries it.
		super.onCreate();
		Log.e("fucking application reset >>>>>>>>>", "create...............");
		initConfig();
		mContext = this;

		localDataBaseManager = new LocalDatabaseManager(this);
		localDataBaseManager.openDB();
		// 向NoticeModule表中动态添加recordId列
		if (!columnIsExist("NoticeModule", "recordId")) {
			dynamicAddColumn("NoticeModule", "recordId");
		}
		setLocalDataBaseManager(localDataBaseManager);
		// The entity cache is created here, so addEntity and getEntity only work after onCreate.
		mEntities = new HashSet<ActiveRecordBase<?>>();
		// Binding is asynchronous: moduleOperationService stays null until onServiceConnected
		// runs, so module calls made immediately at startup take the toast branch.
		bindService(ModuleOperationService.getIntent(),
				moduleServiceConnection, BIND_AUTO_CREATE);

		bindService(NotificationService.getIntent(), notificationServiceConnection, BIND_AUTO_CREATE);
		initRemoteMsgHandler();
		initUIHandler();
		handleHelper = HandleReceiveHelper.getInstance(this);
		// Start time for the elapsed minutes and seconds that mUpdateTimeTask prints.
		handlerStartTime = System.currentTimeMillis();
		// Removing any pending run first keeps a single timer chain; the first upload attempt
		// happens 60000 ms (one minute) after creation.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 60000);
	}

	/**
	 * If the service is not yet bound this only shows a toast and does nothing; uninstall and
	 * upgrade behave the same way.
	 */
	public void install(CubeModule cubeModule) {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			moduleOperationService.install(cubeModule);
		}
	}

	public void uninstall(CubeModule cubeModule) {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			moduleOperationService.uninstall(cubeModule);
		}
	}

	public void upgrade(CubeModule cubeModule) {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			moduleOperationService.upgrade(cubeModule);
		}
	}

	/**
	 * Unlike install, this throws IllegalStateException after the toast, so callers must handle an
	 * unbound service; checkDepends, downloadAttachMent and openAttachment do the same.
	 */
	public void reset() {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
			throw new IllegalStateException();
		} else {
			moduleOperationService.reset();
		}
	}

	public ArrayList<CubeModule> checkDepends(String identifier) {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
			throw new IllegalStateException();
		} else {
			return moduleOperationService.checkDepends(identifier);
		}
	}

	public void downloadAttachMent(String attach) {
		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
			throw new IllegalStateException();
		} else {
			moduleOperationService.downloadAttachMent(attach);
		}
	}

	/**
	 * 真实的关闭服务方法， 关闭当前应用的进程
	 */
	public void stopService() {
		// Kills this process by its own pid, so everything held in this process's memory ends with
		// it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Set and cleared only by moduleServiceConnection; every module delegate checks it for null
	 * before use.
	 */
	private ModuleOperationService moduleOperationService = null;
	private ServiceConnection moduleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			moduleOperationService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be the service's local ModuleOperationServiceBinder; getService
			// returns the service object itself.
			moduleOperationService = ((ModuleOperationService.ModuleOperationServiceBinder) service)
					.getService();
		}
	};

	/**
	 * Static and shared by every caller; it can be filled either by the binding callback or
	 * directly through setNotificationService.
	 */
	private static NotificationService notificationService = null;
	private ServiceConnection notificationServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			notificationService = null;
			Log.e("--onServiceDisconnected",
					"ServiceDisconnected="
							+ String.valueOf(notificationService));
			
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			notificationService = ((NotificationService.NotificationServiceBinder) service)
					.getService();
			Log.e("--onServiceConnected", "notificationService="
					+ String.valueOf(notificationService));
			Log.e("--onServiceConnected",
					"(NotificationServiceBinder)service).getService()="
							+ ((NotificationService.NotificationServiceBinder) service)
									.getService());
		}
	};

	private void initConfig() {
		// The module manager is obtained before the platform data is loaded, and init runs only
		// after loadApplication, so the manager sees loaded data.
		CubeModuleManager.getModuleManager();
		sharePref = PreferenceManager.getDefaultSharedPreferences(this);
		CubeApplication cubeApplication = CubeApplication.getInstance(this);
		cubeApplication.loadApplication();
		setCubeApplication(cubeApplication);
		CubeModuleManager.getModuleManager().init(cubeApplication);

	}

	@Override
	public void onTerminate() {
		// exitApp also calls this directly; it closes both database managers before unbinding the
		// two services and then calls super.
		LOG.e("OnTerminal>>>>>>>>>>", "onTerminall.......");

		if (mDatabaseManager != null) {
			mDatabaseManager.closeDB();
		} 
		if (localDataBaseManager != null) {
			localDataBaseManager.closeDB();
		}
		mShowTrialToast = false;
		unbindService(notificationServiceConnection);
		unbindService(moduleServiceConnection);
		super.onTerminate();
	}

	private boolean mShowTrialToast;

	private LocalDatabaseManager localDataBaseManager;
	private int loginType;
	private DatabaseManager mDatabaseManager;

	public void setDatabaseManager(DatabaseManager databaseManager) {
		mDatabaseManager = databaseManager;
	}

	public DatabaseManager getDatabaseManager() {
		return mDatabaseManager;
	}

	private Context mContext;

	/**
	 * @hide Internal use only
	 */
	final void addEntity(ActiveRecordBase<?> entity) {
		mEntities.add(entity);
	}

	final void addEntities(Set<ActiveRecordBase<?>> entities) {
		mEntities.addAll(entities);
	}

	/**
	 * @hide Internal use only
	 */
	final void removeEntity(ActiveRecordBase<?> entity) {
		mEntities.remove(entity);
	}

	/**
	 * @hide Internal use only
	 */
	final ActiveRecordBase<?> getEntity(
			Class<? extends ActiveRecordBase<?>> entityType, long id) {
		// Linear scan: the class must match exactly (a subclass does not match) and the id is
		// compared with getId().longValue(); it returns the first match, or null when nothing
		// matches.
		Iterator<ActiveRecordBase<?>> iterator = mEntities.iterator();
		while (iterator.hasNext()) {
			ActiveRecordBase<?> entity = iterator.next();
			if (entity.getClass() == entityType
					&& entity.getId().longValue() == id) {
				return entity;
			}
		}
		return null;
	}

	private Set<ActiveRecordBase<?>> mEntities;

	private boolean isEmulator() {
		// Compares the device model with the two model names the SDK emulators report.
		return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
	}

	/**
	 * Simulates a download on a new thread: progress goes 0, 5, ... 100, which gives 21 updates
	 * two seconds apart (about 42 s), and then the module is marked not downloading with module
	 * type 2.
	 */
	public void testStartFeed(final CubeModule cubeModule) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				int progress = 0;
				do {
					cubeModule.setProgress(progress);
					cubeModule.setDownloading(true);
					Bundle bundle = new Bundle();
					bundle.putString("identifier", cubeModule.getIdentifier());
					// A new Message has what 0, so every update also makes handler send the
					// model-change broadcast, not only the per-module one.
					Message message = new Message();
					message.setData(bundle);
					handler.sendMessage(message);
					progress += 5;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (progress <= 100);
				cubeModule.setDownloading(false);
				cubeModule.setModuleType(2);
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("identifier", cubeModule.getIdentifier());
				message.setData(bundle);
				handler.sendMessage(message);

			}
		}).start();
	}

	/**
	 * Created on the main thread, so messages sent from worker threads are handled there. what 0
	 * adds a model-change broadcast; sendEmptyMessage(0) from readFriendListFromDB carries no
	 * Bundle, so the second broadcast's identifier is null.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				sendBroadcast(new Intent("amp_push.model.change"));
			}
			sendBroadcast(new Intent("amp_com.zaldara.cubeModelChange")
					.putExtra("identifier", msg.getData().getString(
							"identifier")));
		};
	};

	/**
	 * 入站activity后将activity压入堆栈
	 * 
	 * @param activity
	 */
	public void pushActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 出站activity后将activity从堆栈中删除
	 * 
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		activityList.remove(activity);

	}

	/**
	 * 将堆栈中所有activity清除回收
	 */
	public void popAllActivity() {
		// Finishes from the most recently pushed activity back to the first; the list is not
		// changed inside the loop, so the live size equals size throughout.
		int size = activityList.size();
		for (int i = 0; i < activityList.size(); i++) {
			// Each finish is guarded separately so one failure does not stop the rest; the list is
			// cleared afterwards.
			try {
				activityList.get(size - i - 1).finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		activityList.clear();
	}

	// 将webiew的activiyt放到这个list中进行管理，清理缓存时方便使用
	public void pushWebActivity(Activity activity) {
		webActivityList.add(activity);
	}

	// 清除缓存后将webview的activity进行销毁回收
	public void popWebActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * Clears the cache and history of each DroidGap from newest to oldest. Cookies are removed
	 * once, on the last pass: with three activities, i = 2 handles index 0, and that is when
	 * removeAllCookie runs.
	 */
	public void popAllWebActivity() {
		int size = webActivityList.size();
		for (int i = 0; i < webActivityList.size(); i++) {
			((DroidGap) webActivityList.get(size - i - 1)).clearCache();
			((DroidGap) webActivityList.get(size - i - 1)).clearHistory();
			if (i == size - 1) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeAllCookie();
			}
			webActivityList.get(size - i - 1).finish();
		}
	}

	/**
	 * Variant that only finishes the web activities, without clearing caches, history or cookies.
	 */
	public void popAllWebActivitybak() {
		int size = webActivityList.size();
		for (int i = 0; i < webActivityList.size(); i++) {
			webActivityList.get(size - i - 1).finish();
		}
	}

	public void logOff() {

		// All chat teardown steps share one try block, so a failure at any step skips the
		// remaining chat steps, but the local logout below still runs.
		try {

			// The stop flag marks this disconnect as made by the user; loginChatClient clears it
			// again.
			getChatManager().setConnectStop(true); // 标记本次是人为断开
			getChatManager().sendBroadcastWithStatus("offline");
			getChatManager().offline(getChatManager().getConnection());
			getChatManager().removeAccount();
			getChatManager().disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		taskExecuted = false;
		dbTaskExecuted = false;
		// In-memory contacts, the chat database and background tasks are cleared before the
		// screens close, so no task keeps writing for the old user.
		IMModelManager.instance().cleanAll();
		if (mDatabaseManager != null) {
			mDatabaseManager.closeDB();
		}
		ThreadPlatformUtils.shutdownAllTask();

		CubeApplication cubeApplication = getCubeApplication();
		cubeApplication.save(cubeApplication);
		popAllActivity();
		popAllWebActivity();
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		// Required because the activity is started from the Application context rather than from
		// an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	public void exitApp() {
		// Every exit step is inside one try block; the first exception skips all later steps and
		// is only printed.
		try {

			ThreadPlatformUtils.shutdownAllTask();
			CubeApplication cubeApplication = getCubeApplication();
			// Takes the connection straight from notificationService, so this needs the service to
			// be bound already.
			getChatManager().offline(notificationService.getChatManager().connection);
			getChatManager().removeAccount();
			getChatManager().disconnect();
			isAppExit = true;
			cubeApplication.save(cubeApplication);
			popAllActivity();
			stopService();
			popAllWebActivity();
			onTerminate();			
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public void openAttachment(String recordId, final String attachment) {

		if (moduleOperationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
			throw new IllegalStateException();
		} else {
			moduleOperationService.openAttachment(recordId, attachment);
		}

	}

	public String getAppIdentifier() {
		return getPackageName();
	}

	public int getAppBuild() {
		// Returns 0 if the package manager cannot find this app's own package.
		int versionCode = 0;
		PackageManager pm = getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getAppVersion() {
		// Returns an empty string if the package lookup fails.
		String versionName = "";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public void readFriendListFromDB() {
		// Loads shared and common groups and users, collected friends and group-user relationships
		// from the database; shared and common data are joined separately against the same
		// relationship list.
		ArrayList<GroupModel> sharedGroupModelList = SharedGroupModel.query(this, SharedGroupModel.class);
		ArrayList<GroupModel> commonGroupModelList = CommonGroupModel.query(this, CommonGroupModel.class);
		ArrayList<UserModel> sharedUserModelList = SharedUserModel.query(this, SharedUserModel.class);
		ArrayList<UserModel> commonUserModelList = CommonUserModel.query(this, CommonUserModel.class);
		ArrayList<UserModel> collectedFriendList = CollectedFriends.query(this, CollectedFriends.class);
		ArrayList<GURelationship> groupUserRelationShipList = GURelationship.query(this, GURelationship.class);

		List<GroupModel> groupModelList = new ArrayList<GroupModel>();
		// Each kind is joined only when both its group and user queries returned lists.
		if (sharedUserModelList != null && sharedGroupModelList != null) {
			List<GroupModel> grList = dispatchUserModel(sharedGroupModelList,
					sharedUserModelList, groupUserRelationShipList);
			groupModelList.addAll(grList);
		}

		if (commonUserModelList != null && commonGroupModelList != null) {
			List<GroupModel> grList = dispatchUserModel(commonGroupModelList,
					commonUserModelList, groupUserRelationShipList);
			groupModelList.addAll(grList);
		}

		// The callback posts what 0 to handler, which broadcasts the model-change action once
		// IMModelManager has the groups.
		IMModelManager.instance().init(groupModelList,
				new IMModelManager.CallBack() {
					@Override
					public void call(List<GroupModel> groupModels) {
						handler.sendEmptyMessage(0);
					}
				});
		// Collected friends are keyed by jid; when a jid repeats, the later row wins.
		Map<String, UserModel> collected = new HashMap<String, UserModel>();
		for (UserModel friend : collectedFriendList) {
			collected.put(friend.getJid(), friend);
		}
		IMModelManager.instance().initCollected(collected);

	}

	/**
	 * 返回分发用户后的groupModel集合
	 * 
	 * @param groupModelList
	 * @param userModelList
	 * @return
	 */
	private List<GroupModel> dispatchUserModel(
			ArrayList<GroupModel> groupModelList,
			ArrayList<UserModel> userModelList,
			ArrayList<GURelationship> gurelationShipList) {
		// For each group, relationships with the same group code select matching user jids.
		// Example: relationships (G1,a), (G1,b), (G2,a) with users a and b give G1 the list [a,
		// b]. The contains check stops a repeated relationship from adding a user twice. Cost
		// grows as groups × relationships × users.
		Map<String, List<UserModel>> userModelMap = new HashMap<String, List<UserModel>>();
		for (GroupModel groupModel : groupModelList) {
			List<UserModel> userModels = new ArrayList<UserModel>();
			for (GURelationship ship : gurelationShipList) {// 这个循环用于遍历关系实体，查找所有包含该组信息的关系实体
				if (ship.getGroupCode().equals(groupModel.getGroupCode())) {// 如果某个关系实体中包含该组信息，则获取该实体中的用户信息并和当前组关联
					for (UserModel userModel : userModelList) {// 遍历User表查找所有对该组的用户信息
						if (userModel.getJid().equals(ship.getUserJid())
								&& !userModels.contains(userModel)) {// 如果查询的用户存在的话则将其加到当前组
							userModels.add(userModel);
						}
					}
					// The passed GroupModel objects are changed in place and the same list is
					// returned; a group with no matching relationship never gets setList called.
					groupModel.setList(userModels);
				}
			}

			userModelMap.put(groupModel.getGroupCode(), userModels);
		}

		return groupModelList;
	}

	// 根据jid构成map
	private Map<String, UserModel> users(List<UserModel> us) {
		// Later users with the same jid replace earlier ones.
		Map<String, UserModel> map = new HashMap<String, UserModel>();
		for (UserModel u : us) {
			map.put(u.getJid(), u);
		}
		return map;
	}

	// 计算groupcode_userIds的map
	private Map<String, List<String>> userIdsByGroup() {
		List<GURelationship> l = GURelationship.query(this,
				GURelationship.class);
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (GURelationship g : l) {
			List<String> userids = map.get(g.getUserJid());
			if (userids == null) {
				String groupCode = g.getGroupCode();
				userids = new ArrayList<String>();
				map.put(groupCode, userids);
			}
			userids.add(g.getUserJid());
		}
		return map;
	}

	/**
	 * 获取所有群组对象并且与每个群组中的用户组装到一个List中。
	 * 从Roster中获取群列表，共享群使用shared模型，其余群使用common模型。
	 * 
	 * @return 群组列表，获取共享群失败时为null
	 */
	public List<GroupModel> queryAllGroup() {
		// 取得群组名与机场名称的对应关系
		Properties airportProps = notificationService.getChatManager()
				.loadProperties("airports");
		List<GroupModel> allGroupList = new ArrayList<GroupModel>();

		// shared group list
		List<String> shareGroupNamelist = new ArrayList<String>();

		XmppManager chatManager;
		try {
			// Fetching shared group names is tried twice; if both tries fail the method returns
			// null instead of a list.
			shareGroupNamelist = SharedGroupManager
					.getSharedGroups(notificationService.getChatManager()
							.getConnection());
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				shareGroupNamelist = SharedGroupManager
						.getSharedGroups(notificationService.getChatManager()
								.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		chatManager = notificationService.getChatManager();
		Roster roster = chatManager.getConnection().getRoster();

		Collection<RosterGroup> entriesGroup = roster.getGroups();
		for (final RosterGroup group : entriesGroup) {
			try {
				synchronized (allGroupList) {
					// A roster group counts as shared only if its exact name is in the server's
					// shared-group list; all other groups are built with the common model classes.
					if (shareGroupNamelist.contains(group.getName())) {// 如果是共享组则将该组的信息获取到并添加到返回的List中
						allGroupList.add(getGroup(group, SharedGroupModel.class,
								SharedUserModel.class, airportProps));
					} else {
						allGroupList.add(getGroup(group, CommonGroupModel.class,
								CommonUserModel.class, airportProps));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// vCards are loaded in the background after the list has been returned, so the sex values
		// in sexJidMap appear later and are announced by the model-change broadcast.
		new AsyncTask<List<GroupModel>, Integer, String>() {
			@Override
			protected String doInBackground(List<GroupModel>... arg0) {
				List<GroupModel> groups = arg0[0];
				for (GroupModel group : groups) {
					for (int i = 0; i < group.getList().size(); i++) {
						UserModel user = group.getList().get(i);
						VCard vcard = new VCard();
						try {
							vcard.load(getChatManager().getConnection(),
									user.getJid());
							// The vCard middle name is the value stored as a user's sex; a missing
							// name or a load error stores "unknow".
							String s = vcard.getMiddleName() != null ? vcard
									.getMiddleName() : "unknow";
							sexJidMap.put(user.getJid(), s);
						} catch (XMPPException e) {
							sexJidMap.put(user.getJid(), "unknow");
						}
					}
				}
				dbTaskExecuted = true;
				sendBroadcast(new Intent("amp_push.model.change"));
				return null;
			}
		}.execute(allGroupList);
		return allGroupList;
	}

	/**
	 * 按组件类型创建组对象，并封装组中的用户
	 * 
	 * @param group
	 * @param groupClazz
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	private GroupModel getGroup(RosterGroup group,
			Class<? extends GroupModel> groupClazz,
			Class<? extends UserModel> clazz, Properties airportProps)
			throws Exception {
		// Both model classes are built by reflection, so each must have a public constructor
		// taking a Context.
		GroupModel groupModel = groupClazz.getConstructor(Context.class)
				.newInstance(Application.this);
		// 设置群组名称
		String groupCode = group.getName();
		String groupName = airportProps.getProperty("airport." + group.getName(),
				group.getName());
		groupModel.setGroupCode(groupCode);
		groupModel.setGroupName(groupName);

		// 遍历组中成员，构造User实体
		Collection<RosterEntry> entries = group.getEntries();
		List<UserModel> userList = new ArrayList<UserModel>();
		// The own account is rebuilt as username@serviceName, for example "u1@host", and its
		// roster entry is skipped.
		String currentAccount = Preferences.getUserName(sharePref)
				+ "@"
				+ getChatManager().getConnection().getServiceName();
		// 构造群组中的User表实体对象，设置进Group对象
		for (RosterEntry entry : entries) {
			String jid = entry.getUser();
			String name = entry.getName();
			// 过滤自己的ID
			if (jid.equals(currentAccount)) {
				continue;
			}
			RosterPacket.ItemType type = entry.getType();

			UserModel userModel = clazz.getConstructor(Context.class)
					.newInstance(Application.this);
			userModel.setJid(jid);
			userModel.setName(name);
			userModel.setAirportCode(group.getName());
			userModel.setType(type);
			userModel.setIsRead(0);
			// Online state comes from PresencePacketListener's map when a presence has already
			// been seen for the jid; otherwise the model keeps its default status.
			if (PresencePacketListener.stateMap.containsKey(jid)) {
				userModel
						.setStatus(PresencePacketListener.stateMap.get(jid)
								.intValue());
				Log.e("--*******",
						"name: " + entry.getName() + "在线状态："
								+ userModel.getStatus());

			}
			userModel.setSex("unknow");

			// 将群好友的最新消息对象与该好友进行关联
			String sql = "select * from Conversation where chater = "
					+ DatabaseUtils.sqlEscapeString(jid);
			Conversation conversation = Conversation.rawQueryLastSingle(this,
					Conversation.class, sql);
			if (conversation != null) {
				userModel.setLastConversation(conversation);
			}
			// Each user goes both into the list cached in userListMap and into the group model.
			userList.add(userModel);
			groupModel.addUserModel(userModel);
		}
		userListMap.put(group.getName(), userList);
		return groupModel;
	}

	public List<String> getFriendNames() {
		// Throws IllegalStateException after the toast when the notification service is not bound.
		if (notificationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
			throw new IllegalStateException();
		} else {
			List<String> friendNames = new ArrayList<String>();
			Roster roster = notificationService.getChatManager().getConnection()
					.getRoster();
			Collection<RosterGroup> entriesGroup = roster.getGroups();
			// Only entries that belong to roster groups are collected, and a user in two groups
			// appears twice.
			for (final RosterGroup group : entriesGroup) {
				Collection<RosterEntry> entries = group.getEntries();
				for (RosterEntry entry : entries) {
					friendNames.add(entry.getUser());
				}
			}
			return friendNames;

		}
	}

	/**
	 * 判断某个activity是否在前台运行中
	 * 
	 * @param activity
	 *            要判断的activity
	 * @return activity为前台运行时为true,否则为false
	 */
	public static boolean isTopActivity(Context context,
			Class<? extends Activity> activity) {
		// Reads only the topmost running task; true only when both its package and the top
		// activity's class name match this app and the given class.
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationInfo().packageName;
		String activityName = activity.getName();
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
				.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			// 应用包名相同并且activity类名相同，最上方的页面(界面处于栈顶),才是启动的页面
			String topActivityName = tasksInfo.get(0).topActivity
					.getClassName();
			String topPackageName = tasksInfo.get(0).topActivity
					.getPackageName();
			if (packageName.equals(topPackageName)
					&& activityName.equals(topActivityName)) {
				return true;
			}
		}
		return false;
	}

	/** 好友搜索列表数据 */
	private List<UserModel> searchFriendList = new ArrayList<UserModel>();

	public List<UserModel> getSearchFriendList() {
		return searchFriendList;
	}

	public void setSearchFriendList(List<UserModel> searchFriendList) {
		this.searchFriendList = searchFriendList;
	}

	// 根据昵称搜索好友
	public void searchFriends(final Context context, final String username)
			throws InterruptedException, ExecutionException {

		// The dialog is built from the caller's context, which must be able to show windows,
		// normally an Activity.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("提示");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("正在加载数据，请稍候...");

		AsyncTask<String, Integer, List<UserModel>> task = new AsyncTask<String, Integer, List<UserModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(List<UserModel> result) {
				super.onPostExecute(result);
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				if (result == null) {
					Toast.makeText(Application.this, "搜索好友失败",
							Toast.LENGTH_SHORT).show();
				} else {
					sendBroadcast(new Intent("amp_push.search.change"));
				}
			}

			@Override
			protected List<UserModel> doInBackground(String... param) {

				// 搜索操作
				searchFriendList.clear();
				try {
					// 创建一个用户搜索器
					UserSearchManager usm = new UserSearchManager(
							notificationService.getChatManager().getConnection());
					// 用户搜索相关信息的表单
					Form searchForm = usm.getSearchForm("search."
							+ getChatManager().getConnection().getServiceName());
					// 创建表单
					Form answerForm = searchForm.createAnswerForm();
					// 要修改的搜索条件（第一个参数是搜索条件的变量名，用来唯一标识这个搜索条件，第二个参数是修改的值）
					answerForm.setAnswer("Username", true);
					// 要搜素的关键字
					answerForm.setAnswer("search", username);
					// 提交表单进行搜索，返回搜索结果
					ReportedData data = usm.getSearchResults(answerForm,
							"search."
									+ getChatManager().getConnection()
											.getServiceName());
					// 遍历结果
					Iterator<ReportedData.Row> rows = data.getRows();
					ReportedData.Row row = null;
					// Jids already in the roster are excluded, and so is a row whose Username
					// equals the logged-in user name.
					List<String> friendNames = getFriendNames();
					while (rows.hasNext()) {
						CommonUserModel user = new CommonUserModel(
								Application.this);
						row = rows.next();
						if (!friendNames.contains((row.getValues("jid").next()
								.toString()))) {
							user.setName(row.getValues("Username").next()
									.toString());
							user.setJid(row.getValues("jid").next().toString());
							// 过滤掉自身ID
							if (!user.getName().equals(
									Preferences.getUserName(sharePref))) {
								searchFriendList.add(user);
							}
						}
					}
					return searchFriendList;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("chat_searchFriends", "查找好友失败");
				}
				return null;
			}
		};
		task.execute();

	}

	public boolean addUser(XMPPConnection conn, String jid, String name) {

		boolean success = true;

		try {
			conn.getRoster().createEntry(jid, name, null);
			Log.v("addFriend", "search Friend success ");

		} catch (Exception e) {
			e.printStackTrace();
			Log.w("addFriend", "search Friend failed " + e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean addUser2Group(XMPPConnection conn, String jid, String name,
			String groupName) {

		boolean success = true;

		try {
			Roster roster = conn.getRoster();
			RosterGroup rg = roster.getGroup(groupName);
			if (rg == null) {
				roster.createGroup(groupName);
			}
			roster.createEntry(jid, name, new String[] { groupName });
			Log.v("addFriend", "search Friend success ");

		} catch (Exception e) {
			e.printStackTrace();
			Log.w("addFriend", "search Friend failed " + e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Main-thread handler that drives the one-minute upload timer.
	 */
	android.os.Handler mHandler = new android.os.Handler();

	public void loginChatClient(String username, String password) {
		if (notificationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			XmppManager chatManager = notificationService.getChatManager();
			// Clearing the stop flag marks the coming connection as wanted, the opposite of
			// logOff.
			chatManager.setConnectStop(false);
			chatManager.setPassword(password);
			chatManager.setUsername(username);
			chatManager.connect();

		}
	}

	/*
	 * 计时器
	 */
	Runnable mUpdateTimeTask = new Runnable() {
		// Elapsed time is only for logging; for example 125000 ms gives 125 s, printed as 2
		// minutes 5 seconds.
		public void run() {

			long millis = System.currentTimeMillis() - handlerStartTime;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			System.out.println("----------------------线程开启了：" + minutes + "分，"
					+ seconds + "秒");

			try {
				// The table is read on the main thread; only the HTTP post runs on a new thread.
				final JSONArray ja = getJsonFromTable();
				System.out.println("上传JSON:" + ja.toString());
				// "[]" is the text of an empty JSONArray, so nothing is posted when there are no
				// rows.
				if (!ja.toString().equals("[]")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String posturl = URL.BASE + "monitor/logs";
							HttpResponse response = null;
							try {
								System.out.println("开始上传");
								response = postJson(posturl, ja);
								int status = response.getStatusLine()
										.getStatusCode();
								Log.e("post请求返回状态为：", "" + status);
								// Rows are deleted only after a 200 reply; any other status keeps
								// them for the next minute's upload.
								if (status == 200) {
									String resultValue = EntityUtils
											.toString(response.getEntity());
									/***上传完成删除数据库**/
									int len = ja.length();
									for (int i = 0; i < len; i++) {
										try {
											// Deletion is by the row's datetime value, so every
											// row sharing that datetime is removed; a row missing
											// the key throws a JSONException, which is printed and
											// skipped.
											deleteDataFromTable(new String[]{ja.getJSONObject(i).getString("datetime")});// 上传完成后删除数据
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}).start();
				}
			} catch (Exception e) {
				System.out.println("-----------------线程异常终止了：" + minutes + "分，"
						+ seconds + "秒");
				System.out.println(e);
				// Returning before postDelayed ends the timer chain, so after an exception while
				// reading the table no further uploads are scheduled.
				return;
			}

			// The task reschedules itself, so uploads repeat every 60000 ms while reading keeps
			// succeeding.
			mHandler.postDelayed(this, 60000);

		}
	};
	long handlerStartTime = 0;

	/**
	 * Name of the log table used by the upload timer, insertDataToTable and createTableIfNeed.
	 */
	String realTableName = "MonitorLog";

	/**
	 * 上传完成后删除指定时间的数据
	 */
	public int deleteDataFromTable(String[] datetime) {
		System.out.println("-------------------开始删除：" + datetime.toString());
		String sql = "delect * from " + realTableName
				+ " where datetime='"+datetime + "'";
		SQLiteDatabase db = getLocalDataBaseManager().getDB();
		// The array is bound to the single placeholder, so it must have exactly one element;
		// returns the number of rows deleted.
		return db.delete(realTableName, "datetime=?", datetime);
	}

	/**
	 * 从SQLite数据库中取出所有的数据，装成JSONarray
	 */
	public JSONArray getJsonFromTable() throws JSONException {
		SQLiteDatabase db = getLocalDataBaseManager().getDB();
		String sql = "select column_name from tb_column where table_name='"
				+ realTableName + "'";

		JSONArray jsons = new JSONArray();
		// Returns an empty array when the table does not exist yet.
		if (tableIsExist(realTableName)) {
			Cursor cursor = db.query(realTableName, null, null, null, null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String[] columns = cursor.getColumnNames();
					JSONObject json = new JSONObject();
					for (int i = 0; i < columns.length; i++) {
						// phone_user is kept locally and not uploaded; every other column is read
						// as a string, and org.json drops a key whose value is null, so NULL
						// columns are left out.
						if (!columns[i].equals("phone_user")) {
							json.put(
									columns[i],
									cursor.getString(cursor
											.getColumnIndex(columns[i])));
						}
					}
					jsons.put(json);
				}

			}
			cursor.close();
		}
		return jsons;
	}

	/**
	 * 判断数据库中表是否存在
	 * 
	 * @param tableName
	 * @return
	 */
	private boolean tableIsExist(String tableName) {
		boolean result = false;
		SQLiteDatabase db = getLocalDataBaseManager().getDB();
		Cursor cursor = null;
		// Counts sqlite_master rows of type table with this name; any count above zero means the
		// table exists.
		String sql = "select * from  sqlite_master where type='table' and name='"
				+ tableName + "'";
		cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		result = (count > 0);
		return result;
	}

	/**
	 * 将json数据插入表中
	 * 
	 * @param json
	 */
	public void insertDataToTable(JSONObject json) {

		Iterator<String> it = json.keys();
		StringBuilder sb = new StringBuilder(512);
		StringBuilder valueSb = new StringBuilder(512);
		List<Object> bindArgs = new ArrayList<Object>();
		// phone_user is always the first column and is bound to the logged-in user name; each JSON
		// key then becomes a column name and its string value a bound argument.
		sb.append("insert into ").append("'" + realTableName + "'")
				.append("(phone_user,");
		SQLiteDatabase db = getLocalDataBaseManager().getDB();
		valueSb.append(" values(");
		valueSb.append("?,");
		bindArgs.add(Preferences.getUserName(sharePref));
		while (it.hasNext()) {
			// 获得key
			String key = it.next();
			sb.append(key).append(",");
			String value = "";
			try {
				// If a value cannot be read as a string, the empty string is bound in its place.
				value = json.getString(key);
			} catch (JSONException e) {
				Log.v("JSONVALUE_PARSE_TAG", "从json对象中获取值出错");
			}
			valueSb.append("?").append(",");
			bindArgs.add(value);
		}
		sb.append(")");
		valueSb.append(")");
		String keySQL = sb.toString();
		String valueSQL = valueSb.toString();
		// Removes the trailing comma. Example: {"datetime":"t","page":"p"} gives insert into
		// 'MonitorLog'(phone_user,datetime,page) values(?,?,?) with arguments [user, "t", "p"].
		// Keys are not quoted, so they must already be columns; call createTableIfNeed first.
		keySQL = keySQL.replaceAll("\\,\\)", "\\)");
		valueSQL = valueSQL.replaceAll("\\,\\)", "\\)");
		Log.v("SQL_TAG", keySQL + valueSQL);
		// 值通过绑定参数传入
		db.execSQL(keySQL + valueSQL, bindArgs.toArray());

	}

	/**
	 * 判断表是否存在，如果不存在，则新建，否则执行添加列操作
	 * 
	 * @param json
	 */
	public void createTableIfNeed(JSONObject json) {

		// Known columns are recorded in tb_column (table_name, column_name) rather than read from
		// the schema, and tb_column is the list this check consults.
		if (tableIsExist(realTableName)) {

			String columnSQL = "select column_name from tb_column where table_name='"
					+ realTableName + "'";

			SQLiteDatabase db = getLocalDataBaseManager().getDB();
			Cursor cursor = db.rawQuery(columnSQL, null);

			List<String> columnNames = new ArrayList<String>();
			while (cursor.moveToNext()) {
				columnNames.add(cursor.getString(0));

			}
			cursor.close();
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				// Each JSON key not yet recorded is added as a text column and recorded, so the
				// table widens as new log fields appear.
				if (!columnNames.contains(key)) {
					String alterSQL = "alter table '" + realTableName
							+ "' ADD " + key + " text";
					String valueSQL = "insert into 'tb_column' (table_name,column_name) values('"
							+ realTableName + "','" + key + "')";
					db.execSQL(alterSQL);
					db.execSQL(valueSQL);
				}
			}
		} else {

			Iterator<String> it = json.keys();
			List<String> columns = new ArrayList<String>();
			StringBuilder sb = new StringBuilder(512);
			sb.append("create table ").append("'" + realTableName + "'")
					.append("(");
			// A new table gets phone_user plus one text column per key; for
			// {"datetime":..,"page":..} the statement becomes create table 'MonitorLog'(phone_user
			// text, datetime text,page text).
			sb.append("phone_user ").append("text, "); // 添加一个字段用来标记当前所登录的手机
			columns.add("phone_user");
			while (it.hasNext()) {
				String key = it.next();
				columns.add(key);
				sb.append(key).append(" text").append(",");
			}
			sb.append(")");
			String sql = sb.toString();
			sql = sql.replaceAll("\\,\\)", "\\)");
			SQLiteDatabase db = getLocalDataBaseManager().getDB();
			try {
				db.execSQL(sql);
				
			} catch (SQLException e) {
				// A failed CREATE is only logged; the code then goes on to record the columns in
				// tb_column anyway.
				Log.i("SQL_ERROR_TAG", e.getMessage());
			}
			Log.v("SQL_TAG", sql);
			String tableSQL = "create table 'tb_column' ( table_name text, column_name text)";
			// tb_column is created only once, shared by every table it describes.
			if (!tableIsExist("tb_column")) {
				db.execSQL(tableSQL);
			}

			for (String column : columns) {
				String valueSQL = "insert into 'tb_column' (table_name,column_name) values('"
						+ realTableName + "','" + column + "')";
				db.execSQL(valueSQL);
			}
		}
	}

	public void connectDevicePush() {

		if (notificationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			String deviceId = DeviceInfoUtil.getDeviceId(this);
			// Device push logs in with the package name, minus a trailing ".android" segment,
			// joined to the device id. Example: package "a.b.android" and device "123" give
			// "a.b-123", which is used as both username and password.
			String applicationId = getAppIdentifier();
			if (applicationId.endsWith(".android")) {
				int strIndex = applicationId.lastIndexOf(".");
				applicationId = applicationId.substring(0, strIndex);
			}
			deviceId = applicationId + "-" + deviceId;
			// Device push uses the service's XmppManager, not the chat manager returned by
			// getChatManager.
			XmppManager xmppManager = notificationService.getXmppManager();
			xmppManager.setPassword(deviceId);
			xmppManager.setUsername(deviceId);
			notificationService.connect(xmppManager);
		}
	}

	public void disconnect(XmppManager xmppManager) {
		if (notificationService == null) {
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		} else {
			notificationService.disconnect(xmppManager);
		}

	}

	public XmppManager getChatManager() {
		if (notificationService != null) {
			return notificationService.getChatManager();
		} else {
			Log.e("notificationService====", "notificationServiceConnection="
					+ notificationServiceConnection);
			Log.e("notificationService====", "BeforeBindnotificationService="
					+ notificationService);
			// bindService only starts binding; notificationService is assigned later in
			// onServiceConnected.
			bindService(NotificationService.getIntent(),
					notificationServiceConnection, BIND_AUTO_CREATE);
			// 已登陆过，但是程序中途被系统杀掉(用户状态变为离线)，恢复该用户上次登陆的状态
			loginChatClient(Preferences.getUserName(sharePref),
					Preferences.getUserName(sharePref));
			Log.e("notificationService====", "AffterBindnotificationService="
					+ notificationService);
			return notificationService.getChatManager();
		}
	}

	public XmppManager getXmppManager() {
		// Reads the static service field directly, so it needs the notification service to be
		// bound.
		return notificationService.getXmppManager();
	}

	public LocalDatabaseManager getLocalDataBaseManager() {
		return localDataBaseManager;
	}

	public void setLocalDataBaseManager(
			LocalDatabaseManager localDataBaseManager) {
		this.localDataBaseManager = localDataBaseManager;
	}

	public int getLoginType() {
		return loginType;
	}

	@Override
	public void onLowMemory() {
		Log.e("LowMemery>>>>>>>>>>", "执行。。。。。。。。");
		super.onLowMemory();
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public List<String> getSort(int type, Map<String, List<CubeModule>> list) {
		List<String> categoryList = new ArrayList<String>();
		if (notificationService != null) {
			Map<String, List<CubeModule>> groupModels = null;
			if (list == null) {
				// With no map given, type picks the module map: 0 main, 1 installed, 2
				// uninstalled, 3 updatable.
				switch (type) {
				case 0:
					groupModels = CubeModuleManager.getMain_map();
					break;
				case 1:
					groupModels = CubeModuleManager.getInstalled_map();
					break;
				case 2:
					groupModels = CubeModuleManager.getUninstalled_map();
					break;
				case 3:
					groupModels = CubeModuleManager.getUpdatable_map();
					break;
				default:
					break;
				}
			} else {
				groupModels = list;
			}
			Iterator<Map.Entry<String, List<CubeModule>>> iter = groupModels
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<CubeModule>> entry = iter.next();
				String key = entry.getKey();
				List<CubeModule> values = entry.getValue();
				// Only categories that have at least one module are returned, sorted by
				// SortByModuleName with the same type.
				if (values == null || values.size() == 0) {
					continue;
				}
				categoryList.add(key);
			}
			Collections.sort(categoryList, new SortByModuleName(type));

		} else {
			// When the notification service is not bound, the toast is shown and an empty list is
			// returned.
			Toast.makeText(this, "服务未启动成功!", Toast.LENGTH_SHORT).show();
		}
		return categoryList;
	}


	// 按模块分类名称排序
	class SortByModuleName implements Comparator<Object> {

		int type;

		public SortByModuleName(int type) {
			this.type = type;
		}

		@Override
		public int compare(Object o1, Object o2) {
			String rule = null;
			switch (type) {
			case 0:
				rule = "< 业务  < 基本";
				break;
			case 1:
				rule = "< 基本  < 业务";
				break;
			case 2:
				rule = "< 基本  < 业务";
				break;
			case 3:
				rule = "< 基本  < 业务";
				break;
			default:
				break;
			}
			RuleBasedCollator collator = null;
			try {
				collator = new RuleBasedCollator(rule);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return collator.compare(o1.toString(), o2.toString());
		}
	}

	// 按群组名称排序的内部类
	class SortByName implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			// Compares group display names with the Chinese-locale collator; both arguments must
			// be GroupModel objects.
			Collator cmp = Collator.getInstance(Locale.CHINA);
			GroupModel g1 = (GroupModel) o1;
			GroupModel g2 = (GroupModel) o2;
			return cmp.compare(g1.getGroupName(), g2.getGroupName());
		}

	}

	/**
	 * 计算所有好友没读消息总数
	 * 
	 * @return
	 */
	public int getAllUserIsRead() {
		int result = 0;

		// isRead is summed over both user tables; an empty table yields NULL, which getInt reads
		// as 0.
		String sharedUserSql = "SELECT SUM(isRead) AS total FROM SharedUserModel";
		String commonUserSql = "SELECT SUM(isRead) AS total FROM CommonUserModel";

		// Uses the chat DatabaseManager, which must have been set through setDatabaseManager
		// before this is called.
		DatabaseManager dbm = getDatabaseManager();
		Cursor cursor = dbm.getDB().rawQuery(sharedUserSql, null);

		while (cursor.moveToNext()) {
			String[] columnNames = cursor.getColumnNames();
			for (int i = 0; i < columnNames.length; i++) {
				int index = cursor.getColumnIndex(columnNames[i]);
				result += cursor.getInt(index);
			}
		}
		cursor.close();

		cursor = dbm.getDB().rawQuery(commonUserSql, null);

		while (cursor.moveToNext()) {
			String[] columnNames = cursor.getColumnNames();
			for (int i = 0; i < columnNames.length; i++) {
				int index = cursor.getColumnIndex(columnNames[i]);
				result += cursor.getInt(index);
			}
		}

		cursor.close();

		return result;
	}

	/**
	 * 判断某张表中是否存在某个列
	 */
	public boolean columnIsExist(String originalTableName, String columnName) {
		boolean result = false;
		SQLiteDatabase db = localDataBaseManager.getDB();
		// Checks the table's stored CREATE text, which SQLite also updates after ALTER TABLE ADD;
		// this is a plain substring test, so any text containing the name counts.
		String sql = "select sql from sqlite_master where type='table' and name='"
				+ originalTableName + "'";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String sqlStr = cursor.getString(cursor.getColumnIndex("sql"));
			if (sqlStr.contains(columnName)) {
				result = true;
				break;
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * 给指定表动态的添加新列
	 */
	public void dynamicAddColumn(String originalTableName, String newColumnName) {
		// The new column is always of type text; SQLite rejects the statement if the column
		// already exists, which is why onCreate checks columnIsExist first.
		String alterSQL = "alter table '" + originalTableName + "' ADD "
				+ newColumnName + " text";
		SQLiteDatabase db = localDataBaseManager.getDB();
		db.execSQL(alterSQL);
	}

	public NotificationService getNotificationService() {
		// Binding is asynchronous, so right after starting it this can still return null.
		if (notificationService == null) {
			bindService(NotificationService.getIntent(),
					notificationServiceConnection, BIND_AUTO_CREATE);
		}
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		Application.notificationService = notificationService;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new orientation, then hands the change to the framework.
		Log.e("onConfigChange>>>>>>>>>", "onConfigchange..............");
		// 检查屏幕方向
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e("fucking stand", "竖屏中。。。。。。。。");
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("fucking sleep", "横屏中。。。。。。。。");
		}
		super.onConfigurationChanged(newConfig);
	}

}
