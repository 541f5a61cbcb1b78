/*
 * Runs HttpRequestAsynTask against the portal for three cases: a multipart upload, an error
 * status, and a path that fails. Each run subclasses the task so that both the success and the
 * failure callback write to one shared slot. The helper waits until that slot is filled and
 * returns it.
 */
package com.selnotro.cube.modules.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnotro.cube.view.URL;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.Run;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload and error paths; the form bodies are LoginTest's. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestAsynTaskTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/**
	 * Returns either the response string or the exception. The progress dialog is turned off so no
	 * dialog needs a window. execute takes its arguments in the order URL, body, charset, method.
	 */
	private static Object run(String path, String body, String method) {
		final Object[] out = new Object[1];
		HttpRequestAsynTask task = new HttpRequestAsynTask(RuntimeEnvironment.getApplication()) {
			protected void doPostExecute(String result) {
				out[0] = result;
			}

			protected void doHttpFail(Exception e) {
				out[0] = e;
			}
		};
		task.setNeedProgressDialog(false);
		task.execute(URL.BASE + path, body, "UTF-8", method);
		Run.until(() -> out[0] != null);
		return out[0];
	}

	@Test
	public void uploadSendsFilesAndFieldsAndErrorsAreTold() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.amr");
		Files.write(file.toPath(), "录音".getBytes("UTF-8"));
		// The UPLOAD body names one file field and two form fields, separated by semicolons. The
		// id in the response is then used to fetch the stored attachment and to find the matching
		// posted record.
		String id = new JSONObject((String) run("m/audiorecord", "UPLOAD:audio=" + file + ";deviceId=设备一;token=t1",
				"HTTP_POST")).getString("id");
		assertEquals("录音", Portal.get("storage/attachments/" + id));
		JSONArray posted = new JSONArray(Portal.get("m/audiorecord"));
		JSONObject audio = null;
		for (int i = 0; i < posted.length(); i++) {
			if (id.equals(posted.getJSONObject(i).optString("id"))) {
				audio = posted.getJSONObject(i);
			}
		}
		assertEquals("voice.amr", audio.getString("fileName"));
		assertEquals("设备一", audio.getString("deviceId"));
		assertEquals("t1", audio.getString("token"));

		// An error status comes back through doPostExecute as the code in string form. The unknown
		// path, by contrast, ends in doHttpFail with an IOException.
		assertEquals("400", run("feedbacks/com.zaldara.amp/nosuchtoken", "", "HTTP_GET"));
		assertTrue(run("no/such/path", "", "HTTP_GET") instanceof IOException);
	}
}
