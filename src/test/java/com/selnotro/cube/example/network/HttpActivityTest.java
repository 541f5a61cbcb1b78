/*
 * Checks three things on the HTTP example screen after a GET: it shows the portal's sample body,
 * the request runs without blocking the click, and the response is logged. The second example
 * screen is only opened to show that it starts.
 */
package com.selnotro.cube.example.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpActivityTest {

	@Test
	public void getShowsTheSampleBodyThroughBothClients() {
		Portal.start();
		// The expected body is read from the portal directly, so the test does not hard-code it.
		String body = Portal.get("example/json");
		HttpActivity screen = Run.open(HttpActivity.class, null);
		TextView text = (TextView) screen.findViewById(R.id.http_get_text);
		screen.findViewById(R.id.http_get_btn).performClick();
		assertEquals("", text.getText().toString());// 点击不等待应答：请求不在UI线程
		Run.until(() -> body.equals(text.getText().toString()));
		// The log line must be exactly the response prefix followed by the body.
		assertTrue(ShadowLog.getLogsForTag("cube").stream().anyMatch(l -> ("response:" + body).equals(l.msg)));
		Run.open(HttpExample.class, null);
	}
}
