/*
 * Drives the main screen after an online login. synced() logs in and waits for the module list to
 * be fetched. category() finds one category's grid or list by its title, and open() clicks a
 * module by its name. The tests cover three paths: switching between grid and list and searching,
 * launching a native module and an installed web module, and the back key's confirm-then-exit
 * path. Each test logs in again, so each gets its own AppMainActivity.
 */
package com.selnotro.cube.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.Application;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.activity.NoticeActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest {

	@BeforeClass
	public static void portal() {
		// Started before any activity exists, so the program's first requests find a listening
		// server; later calls from other classes reuse the same server.
		Portal.start();
	}

	private static AppMainActivity synced() {
		AppMainActivity main = Run.main("bob", "bob123");
		// The login only returns the screen, and the module list arrives later. Waiting for the
		// report module marks the sync as done, so category lookups don't see an empty layout.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.report") != null;
			}
		});
		return main;
	}

	/** The grid or list of the category with the given title. */
	private static AdapterView<?> category(AppMainActivity main, String title, int id) {
		// Each child of scroll_content is one category block with a list_title header and both a
		// grid and a list. The method returns null when no block has the title, so callers can
		// poll until a category appears.
		LinearLayout content = (LinearLayout) main.findViewById(R.id.scroll_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (title.equals(((TextView) v.findViewById(R.id.list_title)).getText().toString())) {
				return (AdapterView<?>) v.findViewById(id);
			}
		}
		return null;
	}

	private static void open(AdapterView<?> modules, String name) {
		for (int i = 0; i < modules.getCount(); i++) {
			// Matches on the displayed name, not the identifier, and clicks with no view, passing
			// the index as both position and id. A missing name throws an AssertionError that
			// carries the name.
			if (name.equals(((CubeModule) modules.getItemAtPosition(i)).getName())) {
				modules.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void switchesGridAndListAndSearchesByName() {
		final AppMainActivity main = synced();
		assertEquals(View.VISIBLE, category(main, "基本功能", R.id.grid_content).getVisibility());
		// The app_list button puts every category into list mode. The grid is hidden, not removed,
		// so the same block still answers category().
		main.findViewById(R.id.app_list).performClick();
		assertEquals(View.GONE, category(main, "基本功能", R.id.grid_content).getVisibility());
		assertEquals(5, category(main, "基本功能", R.id.list_content).getCount());
		((EditText) main.findViewById(R.id.app_search_edt)).setText("公告");
		// The filter may not apply at once, so the list is polled until the 5 basic modules narrow
		// to the single one matching "公告".
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return category(main, "基本功能", R.id.list_content).getCount() == 1;
			}
		});
		assertEquals("公告", ((CubeModule) category(main, "基本功能", R.id.list_content).getItemAtPosition(0)).getName());
		// Closing the search brings back the full list of 5.
		main.findViewById(R.id.app_search_close).performClick();
		assertEquals(5, category(main, "基本功能", R.id.list_content).getCount());
	}

	@Test
	public void opensNativeModuleWithUsageRowAndInstalledHtml5Module() {
		final AppMainActivity main = synced();
		// Drains the starts left by login and the main screen, so Run.started sees only the one
		// this click causes.
		Run.clearStarted();
		open(category(main, "基本功能", R.id.grid_content), "公告");
		Run.started(NoticeActivity.class);
		// Opening a module writes a MonitorLog row with the logged-in username and the module
		// identifier, com.foss.announcement for the notice module.
		Cursor c = ((Application) main.getApplication()).getLocalDataBaseManager().getDB()
				.rawQuery("select username, moduleName from MonitorLog", null);
		assertTrue(c.moveToNext());
		assertEquals("bob", c.getString(0));
		assertEquals("com.foss.announcement", c.getString(1));
		c.close();

		final CubeModule warning = CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.warning");
		((Application) main.getApplication()).install(warning);
		// Both conditions must hold before the grid can be clicked: the module type has changed to
		// 2, and the 业务功能 category block exists.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.warning").getModuleType() == 2
						&& category(main, "业务功能", R.id.grid_content) != null;
			}
		});
		open(category(main, "业务功能", R.id.grid_content), "主动预警");
		// A type-2 module opens in a CubeAndroid activity. The first child of its content view is
		// the WebView, which loads www/<identifier>/index.html.
		CubeAndroid web = Run.next(CubeAndroid.class);
		View page = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf((WebView) page).getLastLoadedUrl().endsWith("/www/com.zaldara.warning/index.html"));
		// The close button inside the page finishes the activity that hosts it.
		page.findViewById(R.id.web_close_button).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void backAsksThenExits() {
		AppMainActivity main = synced();
		// Back is consumed (onKeyDown returns true) and a confirmation dialog is shown instead of
		// leaving at once.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getMessage().toString().endsWith("确定退出?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted before the exit state is checked: the
		// activity is finishing, the exit flag is set, the activity list is empty and the process
		// was killed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(Application.isAppExit);
		assertTrue(Application.activityList.isEmpty());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
