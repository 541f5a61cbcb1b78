/*
 * Walks the program from its launcher intent and makes no assertions. Each screen is opened with
 * the intent the previous one started, and any request for a result is answered. The walk stops at
 * LoginActivity, then prints the visible texts and renders the decor view to a PNG. print() visits
 * the view tree depth first.
 */
package com.zaldara.amp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnotro.cube.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the program from the manifest's launcher (the host's part for the bound services is
 * HostApplication's) and walks it from the splash to the login screen: the screen's texts are
 * printed and a picture of it written to target/login.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Every screen before login must start another activity, or Run.until times out.
		while (!(screen instanceof LoginActivity)) {
			System.out.println("screen: " + intent.getComponent().getClassName());
			screen = Run.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
			// Only requests with a request code of 0 or more are answered, with RESULT_OK and the
			// request's own intent as data.
			if (ask != null && ask.requestCode >= 0) {// 系统界面(设备管理器激活)：用户同意
				System.out.println("  asks " + ask.intent.getAction() + ": accepted");
				shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
			}
			final Intent[] next = new Intent[1];
			if (!(screen instanceof LoginActivity)) {
				Run.until(new Callable<Boolean>() {
					public Boolean call() {
						return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
					}
				});
				intent = next[0];
			}
		}
		// Idles again so layout and posted UI work are done before texts and sizes are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("texts on the screen:");
		View decor = screen.getWindow().getDecorView();
		print(decor);
		// Native graphics mode makes draw produce real pixels. The bitmap takes the decor view's
		// laid-out size, and PNG compression ignores the quality value of 100.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/login.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String s = text.getText().toString();
			// An empty EditText prints its hint in brackets, for example [hint]. An empty plain
			// TextView is left out.
			if (s.length() == 0 && text instanceof EditText && text.getHint() != null) {
				s = "[" + text.getHint() + "]";
			}
			if (s.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + s);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
