/*
 * Drives module jobs through the main and manage screens against the portal. It covers installing,
 * upgrading and uninstalling, offering a missing dependency when a module is opened, listing
 * queued work on the task screen, and a reset push that uninstalls everything. Static helpers
 * locate rows by module name in whichever list or grid a screen shows. hold and release pause
 * background tasks so that in-progress states can be observed. The held list is shared static
 * state, so every hold must be followed by a release within the same test.
 */
package com.selnotro.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.view.AppMainActivity;
import com.selnotro.cube.view.AppManageActivity;
import com.selnotro.cube.view.TaskActivity;
import com.selnotro.push.client.NotificationPacketListenerTest;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Module jobs from the main screen: management (install, upgrade, uninstall), dependencies, tasks, reset by push. */
@RunWith(RobolectricTestRunner.class)
public class ModuleOperationServiceTest {

	private static final String WARNING = "com.zaldara.warning", REPORT = "com.zaldara.report";
	/**
	 * Collects the work captured while background execution is held. release() runs every item in
	 * it and then empties it.
	 */
	private static final List<Runnable> held = new ArrayList<Runnable>();

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/** Background work waits until release(), so a module stays in progress. */
	private static void hold() {
		// From here on, each AsyncTask submission is only recorded, not run, so the module it
		// serves stays in its in-progress or waiting state.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	private static void release() {
		// The override is removed before the held work is submitted, so any tasks that work starts
		// run normally. The held items run in the order they were captured.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		held.clear();
	}

	/**
	 * Waits until the module exists and its type equals the given value, then returns it. The
	 * comparison is exact, so callers pass the type the module should reach after the step they
	 * just started.
	 */
	public static CubeModule module(String id, int type) {
		Run.until(() -> CubeModuleManager.getCubeModuleByIdentifier(id) != null
				&& CubeModuleManager.getCubeModuleByIdentifier(id).getModuleType() == type);
		return CubeModuleManager.getCubeModuleByIdentifier(id);
	}

	/**
	 * The module's web directory on external storage. The tests look for index.html in it after an
	 * install, and check that it is gone after an uninstall or reset.
	 */
	private static File www(String id) {
		return new File(Environment.getExternalStorageDirectory(), "com.zaldara.amp.android/www/" + id);
	}

	public static AppMainActivity synced(String name) {
		// The password is always the name followed by 123.
		AppMainActivity main = Run.main(name, name + "123");
		module(REPORT, 0);// only the portal's catalog has it
		return main;
	}

	public static AppManageActivity manage(AppMainActivity main, int tab) {
		// The title bar's right button opens the manage screen; clicking the given tab id then
		// switches its list.
		main.findViewById(R.id.title_barright).performClick();
		AppManageActivity manage = Run.next(AppManageActivity.class);
		manage.findViewById(tab).performClick();
		return manage;
	}

	/** The list or grid under v that shows the named module; its position goes to at[0]. */
	private static AdapterView<?> find(View v, String name, int[] at) {
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			// The search goes depth first, and the first adapter view holding a module with this
			// exact name is returned. at[0] is written only when a match is found, and the null
			// check skips views whose adapter is not set yet.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (name.equals(((CubeModule) a.getItem(i)).getName())) {
					at[0] = i;
					return (AdapterView<?>) v;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = find(((ViewGroup) v).getChildAt(i), name, at);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View row(Activity screen, String name) {
		int[] at = new int[1];
		// Callers must ask only for modules the screen currently lists, since find returns null
		// otherwise. The row is built fresh each time, so it reflects the current state.
		AdapterView<?> list = find(screen.getWindow().getDecorView(), name, at);
		return list.getAdapter().getView(at[0], null, list);
	}

	public static void press(Activity manage, String name) {
		// Clicks the row's action button. Depending on the tab shown, this installs, upgrades or
		// uninstalls the module.
		row(manage, name).findViewById(R.id.app_dealbtn).performClick();
	}

	public static void open(AppMainActivity main, String name) {
		int[] at = new int[1];
		// Performs an item click on the module's tile, the same way a user opens it.
		find(main.getWindow().getDecorView(), name, at).performItemClick(null, at[0], at[0]);
	}

	private static String state(Activity screen, String name) {
		// The version text view also carries the state label and percentage on the task screen.
		return ((TextView) row(screen, name).findViewById(R.id.tvAppversion)).getText().toString();
	}

	@Test
	public void manageInstallsUpgradesAndUninstalls() {
		// offline: the preinstalled catalog, where 主动预警 is build 1
		Preferences.saveUser("alice123", "alice", Application.sharePref);
		Run.login("alice", "alice123", true);
		AppManageActivity manage = manage(Run.next(AppMainActivity.class), R.id.uninstalled);
		hold();
		press(manage, "主动预警");
		// Idling the main looper lets the click's UI updates run while the download itself stays
		// held.
		shadowOf(Looper.getMainLooper()).idle();
		// The row is rebuilt after the click so the button shows the in-progress label and
		// disabled state.
		Button button = (Button) row(manage, "主动预警").findViewById(R.id.app_dealbtn);
		assertEquals("安装中", button.getText().toString());
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, row(manage, "主动预警").findViewById(R.id.progressBar_download).getVisibility());
		release();
		assertEquals(1, module(WARNING, 2).getInstallBuild());
		assertTrue(new File(www(WARNING), "index.html").isFile());

		// online: the portal has build 3 and 报表, which needs build 3 of 主动预警
		AppMainActivity main = synced("alice");
		Application app = (Application) main.getApplication();
		module(WARNING, 4);
		// The maps are keyed by category name, and each assertion takes the first module listed in
		// its category.
		assertEquals(5, CubeModuleManager.getInstalled_map().get("基本功能").size());
		assertEquals(WARNING, CubeModuleManager.getUpdatable_map().get("业务功能").get(0).getIdentifier());
		assertEquals(REPORT, CubeModuleManager.getUninstalled_map().get("业务功能").get(0).getIdentifier());
		assertEquals(WARNING, app.checkDepends(REPORT).get(0).getIdentifier());
		manage = manage(main, R.id.toupgrade);
		press(manage, "主动预警");
		assertEquals(3, module(WARNING, 2).getInstallBuild());
		assertTrue(app.checkDepends(REPORT).isEmpty());
		// On the installed tab the same row's button uninstalls, which removes the module's web
		// directory.
		manage.findViewById(R.id.installed).performClick();
		press(manage, "主动预警");
		module(WARNING, 0);
		assertFalse(www(WARNING).exists());
	}

	@Test
	public void openingModuleOffersMissingDependency() {
		AppMainActivity main = synced("bob");
		press(manage(main, R.id.uninstalled), "报表");
		module(REPORT, 2);
		open(main, "报表");
		// the login's progress dialog is the latest until the background check is done
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("主动预警"));
		// Accepting the dialog installs the missing dependency. Once that install finishes,
		// opening the module starts CubeAndroid with its identifier.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		module(WARNING, 2);
		open(main, "报表");
		assertEquals(REPORT, Run.started(CubeAndroid.class).getStringExtra("identify"));
	}

	@Test
	public void taskBannerListsWaitingAndInstallingModules() {
		AppMainActivity main = synced("carol");
		AppManageActivity manage = manage(main, R.id.uninstalled);
		hold();
		press(manage, "主动预警");
		// The flow view opens the task screen while the first install is still held, so its row
		// shows installing at 0%. The second module's row shows waiting.
		main.findViewById(R.id.appmain_flowview).performClick();
		final TaskActivity task = Run.next(TaskActivity.class);
		assertEquals("安装中 0%", state(task, "主动预警"));
		assertEquals("等待中 0%", state(task, "报表"));
		release();
		// After release the row must reach the installed state at 100%.
		Run.until(() -> "已安装 100%".equals(state(task, "主动预警")));
	}

	@Test
	public void resetPushUninstallsAllAndMainResyncs() throws Exception {
		// The push helpers start the push client here, then send the reset command and wait for
		// its batched handling below.
		NotificationPacketListenerTest.started();
		final AppMainActivity main = synced("dave");
		press(manage(main, R.id.uninstalled), "主动预警");
		module(WARNING, 2);
		final LinearLayout content = (LinearLayout) main.findViewById(R.id.scroll_content);
		// The main screen's content has two children once the installed module is shown, and
		// returns to one after the reset triggers a resync.
		Run.until(() -> content.getChildCount() == 2);
		NotificationPacketListenerTest.push("{\"badge\":0,\"alert\":\"重置\",\"data\":{\"recordId\":\"c1\",\"command\":\"reset\"}}");
		NotificationPacketListenerTest.batched(() -> "重置成功".equals(ShadowToast.getTextOfLatestToast()));
		ProgressDialog dialog = null;
		// Several dialogs may have been shown. The reset dialog is picked out by its message and
		// must already be dismissed when the success toast appears.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && "正在重置应用".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))) {
				dialog = (ProgressDialog) d;
			}
		}
		assertFalse(dialog.isShowing());
		assertFalse(www(WARNING).exists());
		assertEquals(0, CubeModuleManager.getCubeModuleByIdentifier(WARNING).getModuleType());
		List<String> status = new ArrayList<String>();
		// The reset must broadcast exactly two statuses under its action, start and then finish.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.zaldara.reset".equals(i.getAction())) {
				status.add(i.getStringExtra("resetStatus"));
			}
		}
		assertEquals("[start, finish]", status.toString());
		Run.until(() -> content.getChildCount() == 1);
	}
}
