/*
 * Drives the login screen, with an offline path that checks typed credentials against stored
 * preferences and an online path that posts DES-encrypted credentials to the server and, on
 * success, sets up the user session before opening AppMainActivity. onCreate binds the views,
 * fills in remembered credentials, starts an update check and, when the network is up, registers
 * the device. onClick picks the path from the outline checkbox and cancels a pending or running
 * update check before leaving. On online success the response is saved, chat and push are
 * connected, the per-user database is opened and this activity finishes.
 */
package com.selnotro.cube.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.DatabaseManager;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.update.AutoCheckUpdateListener;
import com.selnotro.cube.update.CheckUpdateTask;
import com.selnotro.cube.util.CheckNetworkUtil;
import com.selnotro.cube.util.DeviceInfoUtil;
import com.selnotro.cube.view.AppMainActivity;
import com.selnotro.cube.view.URL;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private EditText username;
	private EditText password;
	private Button login;
	private CheckBox remember;
	private CheckBox outline;

	/**
	 * Mirrors the remember checkbox; login() reads it to decide whether the typed password is kept
	 * in preferences.
	 */
	private boolean isremember = false;
	HttpRequestAsynTask loginTask;
	private ScrollView scrollView;
	/**
	 * Refilled from the text fields on every click, then overwritten in login() with its encrypted
	 * Base64 form.
	 */
	private String name;
	private String pass;
	private String deviceId = "";
	LinearLayout mainLinear;
	private AutoCheckUpdateListener acuListener;
	private CheckUpdateTask updateTask;

	/**
	 * Releases drawables and view references. It assumes mainLinear still has a background, since
	 * getBackground() is called on it without a null check.
	 */
	@Override
	protected void onDestroy() {

		mainLinear.getBackground().setCallback(null);
		mainLinear.setBackgroundDrawable(null);
		mainLinear = null;
		
		username.setBackgroundDrawable(null);
		username = null;
		
		password.setBackgroundDrawable(null);
		password = null;
		
		login.setBackgroundDrawable(null);
		login = null;
		
		remember.setBackgroundDrawable(null);
		remember = null;
		
		outline.setBackgroundDrawable(null);
		outline = null;
		
		loginTask = null;
		mHandler = null;
		
		acuListener = null;
		updateTask = null;
		
		touchListener = null;
		
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_2);
		mainLinear = (LinearLayout) this.findViewById(R.id.mainlinear);
		deviceId = DeviceInfoUtil.getDeviceId(this);
		// Must run before the preference reads below, because it assigns the username and password
		// fields they write into.
		initView();

		String passString = Preferences.getPassword(Application.sharePref);
		String nameString = Preferences.getUserName(Application.sharePref);
		username.setText(nameString);
		password.setText(passString);
		// Moves the cursor to the end of the restored text; the length calls need both stored
		// values to be non-null.
		username.setSelection(nameString.length());
		password.setSelection(passString.length());
		if (!TextUtils.isEmpty(nameString) && !TextUtils.isEmpty(passString)) {
			remember.setChecked(true);
		}
		//检测版本更新
		acuListener = new AutoCheckUpdateListener(this);
		// The update task is kept in a field so onClick can cancel it once a login goes ahead.
		updateTask = new CheckUpdateTask(
				((Application) getApplication()).getCubeApplication(),
				acuListener);
		updateTask.execute();

		if (!application.isConflict) {
			application.connectDevicePush();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * touchListener is a field initializer, so it is already set when it is attached here during
	 * onCreate.
	 */
	private void initView() {
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		login = (Button) findViewById(R.id.login);
		remember = (CheckBox) findViewById(R.id.login_cb_rememeber);
		outline = (CheckBox) findViewById(R.id.login_cb_outline);
		scrollView = (ScrollView) findViewById(R.id.scroll_login);
		username.setOnTouchListener(touchListener);
		password.setOnTouchListener(touchListener);
		login.setOnClickListener(this);
		remember.setOnCheckedChangeListener(this);

		// Device registration is sent only when the network check passes; otherwise it is skipped
		// for this launch.
		if (CheckNetworkUtil.checkNetWork(this)) {
			String deviceName = Build.MODEL;
			String osVersion = String.valueOf(Build.VERSION.SDK_INT);
			registerDevice(this.getPackageName(), deviceId, deviceName,
					"Android", osVersion);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.login_cb_rememeber:
			if (isChecked) {

				isremember = true;

			} else {
				isremember = false;

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Empty username or password stops the click with an error on that field. The outline box
	 * chooses between the local offline comparison and the network login, and the network path
	 * first hides the keyboard.
	 */
	@Override
	public void onClick(View v) {
		name = username.getText().toString();
		pass = password.getText().toString();
		switch (v.getId()) {

		case R.id.login:
			if (outline.isChecked()) {
				if (TextUtils.isEmpty(name)) {
					username.setError("用户名不能为空");
					return;
				}
				if (TextUtils.isEmpty(pass)) {
					password.setError("密码不能为空");
					return;
				}
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {

				} else {
					// Cancelling the update check keeps it from running on after the user has
					// moved on to the main screen.
					if (updateTask.getStatus() == AsyncTask.Status.PENDING
							|| updateTask.getStatus() == AsyncTask.Status.RUNNING) {
						updateTask.cancel(true);
					}
					String passString = Preferences.getPassword(Application.sharePref);
					String nameString = Preferences.getUserName(Application.sharePref);
					// An offline login succeeds only when both typed values exactly equal the
					// stored ones, with no trimming or case folding.
					if(passString.equals(pass) && nameString.equals(name)){
						application.setLoginType(Application.LOGIN_OUTLINE);
						Intent i = new Intent();
						i.setClass(this, AppMainActivity.class);
						startActivity(i);
					}else{
						Toast.makeText(this, "用户名或密码不正确", Toast.LENGTH_SHORT)
						.show();
					}
					

				}
			} else {
				// The online path requires connectivity; without it only a toast is shown and
				// nothing is sent.
				if (CheckNetworkUtil.checkNetWork(this)) {
					username.clearFocus();
					password.clearFocus();
					InputMethodManager imm = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(password.getWindowToken(), 0); // 强制隐藏键盘

					if (TextUtils.isEmpty(name)) {
						username.setError("用户名不能为空");
						return;
					}
					if (TextUtils.isEmpty(pass)) {
						password.setError("密码不能为空");
						return;
					}
					if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {

					} else {
						if (updateTask.getStatus() == AsyncTask.Status.PENDING
								|| updateTask.getStatus() == AsyncTask.Status.RUNNING) {
							updateTask.cancel(true);
						}
						login();
					}
				} else {
					Toast.makeText(this, "网络故障", Toast.LENGTH_SHORT).show();
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the credentials according to the remember flag, builds the encrypted form body and
	 * posts it to URL.LOGIN. The response is handled in the anonymous task's doPostExecute.
	 */
	private void login() {
		if (isremember) {
			Preferences.saveUser(pass, name, Application.sharePref);
		} else {
			Preferences.saveUser("", name, Application.sharePref);
		}

		// Runs before pass is replaced by its encrypted form below, so preferences receive the
		// typed value or an empty string.
		Preferences.savePWD(isremember ? pass : "", Application.sharePref);
		final Intent intent = new Intent(this, AppMainActivity.class);
		loginTask = new HttpRequestAsynTask(this) {
			@Override
			protected void doPostExecute(String result) {

				// The response is ignored entirely when the task's backPressed flag is set.
				if (backPressed == false) {
					JSONObject jb;
					try {
						// A bare "400" body is treated as an expired token or duplicate login
						// rather than parsed as JSON.
						if ("400".equals(result)) {
							Toast.makeText(LoginActivity.this,
									"Token已过期或账号已在其他地方登录", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						jb = new JSONObject(result);
						if (jb != null) {
							// Any "message" key marks a failed login; its text is shown and
							// nothing is saved.
							if (jb.has("message")) {
								Log.i("KKK", "登录错误并返回 ");
								Toast.makeText(LoginActivity.this,
										jb.getString("message"),
										Toast.LENGTH_SHORT).show();
								return;
							}
							Application.isAppExit = false;
							Log.i("KKK", "无错误并开始正常登录 ");
							Date date = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String loginTime = sdf.format(date);
							// Each getString throws JSONException when a key is absent. That jumps
							// to the catch, so the main screen is not opened and this activity
							// stays.
							Preferences.saveUserInfo(jb.getString("userName"),
									jb.getString("token"),
									jb.getString("expertDate"),
									Application.sharePref,
									jb.getString("zhName"),
									jb.getString("sex"),
									jb.getString("phone"),
									loginTime);
							LoginActivity.this.startActivity(intent);
							application.setLoginType(Application.LOGIN_ONLINE);

							// The chat client gets the trimmed, lower-cased username as both
							// arguments, so " Alice" becomes "alice".
							application.loginChatClient(username.getText()
									.toString().trim().toLowerCase(), username
									.getText().toString().trim().toLowerCase());
							// 消息推送
							if (application.getNotificationService()
									.getXmppManager().getConnection() != null
									&& !application.getNotificationService()
											.getXmppManager().getConnection()
											.isConnected()) {
								// Receivers and push are reattached only when a connection object
								// exists and is currently disconnected; a null connection skips
								// this block.
								application.getNotificationService()
										.registerConnectivityReceiver();
								application.getNotificationService()
										.registerNotificationReceiver();
								application.connectDevicePush();
								application.isConflict = false;

							}

							// 打开数据库
							DatabaseManager mDatabaseManager = new DatabaseManager(
									LoginActivity.this, username.getText()
											.toString());
							// The database is keyed by the raw, untrimmed username text, unlike
							// the chat login above.
							application.setDatabaseManager(mDatabaseManager);
							mDatabaseManager.openDB();

							// The friend list read runs off the UI thread, so finish() below does
							// not wait for it.
							new AsyncTask<String, Integer, String>() {
								@Override
								protected String doInBackground(
										String... params) {
									// 读取当前登录用户的好友列表
									application.readFriendListFromDB();
									return null;
								}
							}.execute();
							LoginActivity.this.finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("KKK", "Login Result received");
				}

			}

			@Override
			public void doHttpFail(Exception e) {
				super.doHttpFail(e);
			}
		};
		loginTask.setLockScreen(false);
		loginTask.setShowProgressDialog(true);
		loginTask.setNeedProgressDialog(true);
		StringBuilder sb = new StringBuilder();

		// Strips a trailing ".android" segment, so "com.x.y.android" becomes "com.x.y"; other
		// package names are sent unchanged.
		String applicationId = this.getPackageName();
		if (applicationId.endsWith(".android")) {
			int strIndex = applicationId.lastIndexOf(".");
			applicationId = applicationId.substring(0, strIndex);
		}
		// encryptString returns null when one of its caught exceptions occurs, and that value is
		// appended as is.
		pass = encryptString(pass);
		// Fields are sent as key=value pairs separated by semicolons after a "Form:" prefix that
		// HttpRequestAsynTask receives as the body.
		String postData = sb.append("Form:username=").append(name).append(";password=")
				.append(pass).append(";deviceId=").append(deviceId)
				.append(";appId=").append(applicationId)
				.append(";encrypt=true").toString();
		loginTask.execute(URL.LOGIN, postData, "UTF-8", "HTTP_POST");
	}

	private Handler mHandler = new Handler() {

	};

	/**
	 * Builds the progress dialog from the parent activity's context, so it depends on this
	 * activity having a parent.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this.getParent());
		dialog.setTitle("提示");
		dialog.setMessage("正在登录,请稍候...");

		return dialog;
	}

	/**
	 * After a 100 ms delay, scrolls the form to the bottom and refocuses the touched field, so the
	 * field stays visible once the keyboard opens.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					v.requestFocus();
				}
			}, 100);
			// Returning false lets the EditText still handle the touch itself, placing the cursor
			// and showing the keyboard.
			return false;
		}
	};

	/**
	 * Reports package name, device id, model, OS name and SDK level to URL.BASE +
	 * "devices/register" without a progress dialog. A null result is skipped, and the parsed
	 * status leads to no action.
	 */
	public void registerDevice(String appIdentifier, String deviceId,
			String deviceName, String os, String osVersion) {
		HttpRequestAsynTask task = new HttpRequestAsynTask(this) {
			@Override
			protected void doPostExecute(String result) {

				super.doPostExecute(result);
				if (result != null) {

					try {
						JSONObject jb = new JSONObject(result);
						if ("success".equals(jb.getString("status"))) {
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		task.setShowProgressDialog(false);
		task.setNeedProgressDialog(false);

		String postData = "POST:appIdentifier=" + appIdentifier + ";deviceId="
				+ deviceId + ";deviceName=" + deviceName + ";os=" + os
				+ ";osVersion=" + osVersion;
		String url = URL.BASE + "devices/register";
		task.execute(url, postData, "UTF-8", "HTTP_POST");
	}

	/**
	 * The key bytes come from the package name. DESKeySpec uses only the first eight, so for a
	 * name like "com.example.app" only "com.exam" matters, and a name shorter than eight bytes
	 * throws InvalidKeyException, which is caught here.
	 */
	private String encryptString(String str) {

		String desKey = this.getPackageName();
		byte[] key = desKey.getBytes();
		byte[] encContent = null;
		String encBase64Content = null;

		try {
			encContent = encrypt(key, str);
			// Base64.DEFAULT wraps long output and ends with a newline, so the encoded text
			// carries a trailing line break.
			encBase64Content = Base64.encodeToString(encContent, Base64.DEFAULT);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		return encBase64Content;
	}

	/*
	 * 可逆的加密算法
	 */
	public static byte[] encrypt(byte[] rawKeyData, String plainText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchPaddingException, InvalidKeySpecException {

		// 八位元组数组(初始向量)
		byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// 根据上面的八位元组数组创建一个IvParameterSpec对象作为AlgorithmParameterSpec对象
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		// 根据一个八位元组的密钥创建一个DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(rawKeyData);
		// The IV above holds eight bytes, matching the DES block size that CBC mode requires.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(dks);
		// PKCS5 padding always adds one to eight bytes. A 5-byte password becomes one 8-byte block
		// (12 Base64 characters), and an 8-byte password becomes 16 bytes (24 characters).
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
		} catch (InvalidAlgorithmParameterException e) {

			e.printStackTrace();
		}
		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		byte[] data = plainText.getBytes();
		return cipher.doFinal(data);
	}

}
