/*
 * Fetches the same URL in two ways when the button is tapped. The first uses an Apache HttpClient
 * from HttpUtil and logs the body only on status 200. The second uses an HttpURLConnection from
 * HttpUtil and shows its body in the text view. Both requests run one after the other on a new
 * background thread, and the view is touched only through runOnUiThread.
 */
package com.selnotro.cube.example.network;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * 网络访问示例
 * 
 */
public class HttpActivity extends BaseActivity {
	/**
	 * 获取JSON的链接
	 */
	private static final String GET_JSON_LINK = System.getProperty("amp.http.sample", "http://www.sample-host.example/example/json");

	private Button http_get_btn;

	private TextView http_get_text;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.example_http);

		http_get_btn = (Button) findViewById(R.id.http_get_btn);
		http_get_text = (TextView) findViewById(R.id.http_get_text);
		http_get_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 请求在后台线程中进行，不占用UI线程
				new Thread() { public void run() {

				// Apache HttpComponents
				try {
					// 使用HttpClient的例子
					HttpClient hc = HttpUtil.getHttpClient();

					HttpGet get = new HttpGet(GET_JSON_LINK);

					HttpResponse rp = hc.execute(get);
					// Non-200 responses are dropped without reading or logging their body.
					if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Log.d("cube",
								"response:"
										+ convertStreamToString(rp.getEntity()
												.getContent()));
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// java.net.URLConnection
				HttpURLConnection conn = null;
				// This second request runs even when the first failed, because the first one's
				// exceptions are caught above.
				try {
					conn = HttpUtil.openHttpURLConnection(GET_JSON_LINK);
					Log.d("cube", "http status code:" + conn.getResponseCode());
					// result must be final so the anonymous Runnable can capture it; setText is
					// posted to the UI thread because Android views may only be changed there.
					final String result = convertStreamToString(conn
							.getInputStream());
					runOnUiThread(new Runnable() { public void run() {
					http_get_text.setText(result);
					} });
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// disconnect runs whether reading succeeded or threw.
					if (conn != null) conn.disconnect();
				}
				} }.start();
			}
		});

	}

	/**
	 * Reads the stream one byte at a time through a buffer into a ByteArrayBuffer that grows from
	 * 32 bytes. It then decodes all the bytes as UTF-8 in one go, so multi-byte characters are
	 * never split. Both streams are closed on return or on error.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		BufferedInputStream bufferedIn = null;
		try {
			bufferedIn = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(32);

			int current = 0;
			while ((current = bufferedIn.read()) != -1) {
				baf.append((byte) current);
			}

			/* Convert back to a string character set */
			return EncodingUtils.getString(baf.toByteArray(), "UTF-8");
		} finally {
			bufferedIn.close();
			is.close();
		}
	}
}
