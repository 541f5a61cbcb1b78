/*
 * Drives CubeAndroid's Cordova web page from Java. A plugin action is invoked through exec, the
 * main looper is idled, and the answer is read back from the last JavaScript URL the page loaded.
 * The first test covers the database, local storage and login plugins. The second installs and
 * opens the warning module, then checks that pushed warnings reach a receiver the page registered,
 * and that the page can register again after a reload.
 */
package com.selnotro.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.selnotro.cube.service.ModuleOperationServiceTest;
import com.selnotro.cube.view.AppMainActivity;
import com.selnotro.push.client.NotificationPacketListenerTest;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CubeAndroidTest {

	/**
	 * The web view under test. Each test sets it before exec or callback is used.
	 */
	private CordovaWebView page;

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/** What the page's callback gets: "ok|args|keep" of the last cordova.callbackFromNative. */
	private String exec(String service, String action, String args) {
		// The callback id is the service name plus "1". Idling the main looper lets the plugin
		// answer before the URL is read.
		page.exec(service, action, service + "1", args);
		shadowOf(Looper.getMainLooper()).idle();
		return callback();
	}

	private String callback() {
		String js = shadowOf(page).getLastLoadedUrl();
		// Null means the page has not been called back since its last loadUrl. That is why the
		// warning test loads about:blank before it waits.
		if (!js.startsWith("javascript:cordova.callbackFromNative(")) {
			return null;
		}
		// Assuming the callback id holds no comma, "...('id',true,1,[\"w9\"],true);" becomes
		// "true,1,[\"w9\"],true" once the trailing ");" is cut. Splitting into at most three parts
		// keeps commas inside the args, and the last comma then separates args from keep, giving
		// "true|[\"w9\"]|true".
		String[] p = js.substring(js.indexOf(',') + 1, js.length() - 2).split(",", 3);// ok, status, [args],keep
		int end = p[2].lastIndexOf(',');
		return p[0] + "|" + p[2].substring(0, end) + "|" + p[2].substring(end + 1);
	}

	@Test
	public void pluginsAnswerThePage() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		Preferences.saveUserInfo("carol", "t-1", "", Application.sharePref, "王五", "女", "", "");
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + app.getPackageName();
		CubeAndroid web = Run.open(CubeAndroid.class, new Intent(app, CubeAndroid.class).putExtra("from", "main")
				.putExtra("identify", "com.zaldara.warning").putExtra("path", path));
		page = (CordovaWebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);

		// executeQuery answers with the rows as JSON objects inside the args array. An invalid
		// statement answers with ok false.
		assertEquals("true|[[{\"name\":\"NoticeModule\"}]]|false", exec("LocalDBPlugin", "executeQuery",
				"[\"select name from sqlite_master where name='NoticeModule'\"]"));
		assertTrue(exec("LocalDBPlugin", "executeQuery", "[\"select * from NoSuchTable\"]").startsWith("false|"));

		String storage = exec("LocalStoragePlugin", "", "[]");
		// The storage answer's args hold one JSON string, the user record, so it is parsed a
		// second time.
		JSONObject user = new JSONObject(new JSONArray(storage.split("\\|")[1]).getString(0));
		assertEquals("carol", user.getString("username"));
		assertEquals("t-1", user.getString("token"));
		assertEquals(app.getPackageName(), user.getString("app"));
		assertEquals(1, user.getInt("appBuild"));

		// Login leaves the web page: the main activity starts and this one finishes.
		exec("LoginPlugin", "login", "[]");
		Run.started(AppMainActivity.class);
		assertTrue(web.isFinishing());
	}

	@Test
	public void warningPushReachesTheOpenWarningPage() throws Exception {
		NotificationPacketListenerTest.started();
		AppMainActivity main = ModuleOperationServiceTest.synced("carol");
		ModuleOperationServiceTest.press(ModuleOperationServiceTest.manage(main, R.id.uninstalled), "主动预警");
		ModuleOperationServiceTest.module("com.zaldara.warning", 2);
		ModuleOperationServiceTest.open(main, "主动预警");
		page = (CordovaWebView) ((ViewGroup) Run.next(CubeAndroid.class).findViewById(android.R.id.content)).getChildAt(0);
		// Resets the last loaded URL so that callback() returns null until the plugin answers.
		page.loadUrl("about:blank");
		// startReceiver gives no immediate answer, because the receiver waits for pushes.
		assertEquals(null, exec("WarningModuleParamPlugin", "startReceiver", "[]"));
		NotificationPacketListenerTest.push("{\"badge\":1,\"alert\":\"主动预警：温度过高\",\"data\":{\"recordId\":\"w1\","
				+ "\"module\":\"com.zaldara.warning\",\"warningId\":\"w9\"}}");
		NotificationPacketListenerTest.batched(() -> callback() != null);
		// The page receives the warningId, not the recordId, with keep set to true so the callback
		// stays registered for further pushes.
		assertEquals("true|[\"w9\"]|true", callback());
		// A second startReceiver while one is still active answers with ok false.
		assertTrue(exec("WarningModuleParamPlugin", "startReceiver", "[]").startsWith("false|"));
		page.loadUrl("about:blank");// 页面重新加载后再次启动接收
		// Simulates the page starting again, after which startReceiver is accepted once more.
		shadowOf(page).getWebViewClient().onPageStarted(page, "about:blank", null);
		assertEquals(null, exec("WarningModuleParamPlugin", "startReceiver", "[]"));
		NotificationPacketListenerTest.push("{\"badge\":1,\"alert\":\"主动预警：湿度过高\",\"data\":{\"recordId\":\"w2\","
				+ "\"module\":\"com.zaldara.warning\",\"warningId\":\"w10\"}}");
		NotificationPacketListenerTest.batched(() -> callback() != null);
		assertEquals("true|[\"w10\"]|true", callback());
	}
}
