/*
 * Base for HTTP calls run off the main thread, with an optional modal progress dialog.
 * onPreExecute shows the dialog unless a flag turns it off. doInBackground builds a GET, a
 * url-encoded form POST or a multipart POST from the body string, and returns the decoded
 * response. onPostExecute closes the dialog and hands the result to doPostExecute, or, when it is
 * null, the stored exception to doHttpFail. The flags must be set before execute, since
 * onPreExecute reads them.
 */
package com.selnotro.cube.modules.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * 异步HTTP请求：execute(url, body, charset, method)，method为"HTTP_GET"或"HTTP_POST"。
 * body："Form:"/"POST:" + k=v;k=v 表单提交；"UPLOAD:" + k=v;... multipart，值为已存在的文件时上传该文件；GET时为""。
 * 服务器返回400时结果为"400"。
 */
public class HttpRequestAsynTask extends AsyncTask<String, Integer, String> {

	/**
	 * Stays null when no dialog was shown, which is why every use checks it first.
	 */
	public ProgressDialog progressDialog;
	// 用户按返回键离开了进度框
	public boolean backPressed = false;
	protected Context context;
	/**
	 * A dialog needs both this and needProgressDialog to be true; needProgressDialog alone also
	 * decides the failure toast.
	 */
	protected boolean showProgressDialog = true;
	protected boolean needProgressDialog = true;
	/**
	 * When true, the back key is swallowed while the dialog is up. When false, back dismisses the
	 * dialog and sets backPressed but does not cancel the task.
	 */
	protected boolean lockScreen = true;
	/**
	 * Written by doInBackground on failure and read by onPostExecute once AsyncTask hands the null
	 * result back to the main thread.
	 */
	protected Exception exception;

	public HttpRequestAsynTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (!needProgressDialog || !showProgressDialog) {
			doPreExecuteWithoutDialog();
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("请稍候...");
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK != keyCode) {
					return false;
				}
				if (!lockScreen) {
					backPressed = true;
					dialog.dismiss();
				}
				return true;
			}
		});
		progressDialog.show();
	}

	/**
	 * Runs in place of the dialog when either flag is off; empty here, for subclasses.
	 */
	public void doPreExecuteWithoutDialog() {
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new java.net.URL(params[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			String body = params[1], charset = params[2];
			if ("HTTP_POST".equals(params[3])) {
				conn.setDoOutput(true);
				// Everything after the first ':' is split on ';' into k=v pairs. For example,
				// "Form:a=1;b=x y" is sent as a=1&b=x+y. A body with no ':' is parsed whole, since
				// indexOf returns -1.
				String[] pairs = body.substring(body.indexOf(':') + 1).split(";");
				OutputStream out;
				if (body.startsWith("UPLOAD:")) {
					// The clock makes the boundary differ per request.
					String boundary = "----CubeBoundary" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					out = conn.getOutputStream();
					for (String pair : pairs) {
						int e = pair.indexOf('=');
						// Pairs without '=' are dropped, here and in the form branch.
						if (e < 0) {
							continue;
						}
						String value = pair.substring(e + 1);
						File file = new File(value);
						StringBuilder head = new StringBuilder("--").append(boundary)
								.append("\r\nContent-Disposition: form-data; name=\"").append(pair.substring(0, e)).append('"');
						// A value naming an existing file becomes a file part carrying the file's
						// name and an octet-stream type; any other value is written as a text
						// field. For example, "UPLOAD:id=7;f=<path>" sends id as text and f as a
						// file.
						if (file.isFile()) {
							head.append("; filename=\"").append(file.getName())
									.append("\"\r\nContent-Type: application/octet-stream");
						}
						out.write(head.append("\r\n\r\n").toString().getBytes(charset));
						if (file.isFile()) {
							InputStream in = new FileInputStream(file);
							copy(in, out);
						} else {
							out.write(value.getBytes(charset));
						}
						out.write("\r\n".getBytes(charset));
					}
					// The closing boundary adds a trailing "--" to end the multipart body.
					out.write(("--" + boundary + "--\r\n").getBytes(charset));
				} else {
					StringBuilder sb = new StringBuilder();
					for (String pair : pairs) {
						int e = pair.indexOf('=');
						if (e < 0) {
							continue;
						}
						if (sb.length() > 0) {
							sb.append('&');
						}
						sb.append(URLEncoder.encode(pair.substring(0, e), charset)).append('=')
								.append(URLEncoder.encode(pair.substring(e + 1), charset));
					}
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
					out = conn.getOutputStream();
					out.write(sb.toString().getBytes(charset));
				}
				out.close();
			}
			// getResponseCode sends the request; for GET nothing is written before it.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
				// 400 comes back as the text "400", so it reaches doPostExecute rather than
				// doHttpFail. Any other non-200 code throws and ends as null.
				return "400";
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + params[0]);
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			copy(conn.getInputStream(), result);
			// The response is decoded with the same charset used for the request body.
			return result.toString(charset);
		} catch (Exception e) {
			exception = e;
			return null;
		} finally {
			// Runs on every path, including the early "400" return and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Closes only the input stream; the caller still owns out.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A successful call always returns a String, possibly empty, so null means failure.
		if (result == null) {
			doHttpFail(exception);
		} else {
			doPostExecute(result);
		}
	}

	@Override
	protected void onCancelled(String result) {
		// After a cancel onPostExecute does not run, so the dialog has to be closed here too.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onCancelled(result);
	}

	protected void doPostExecute(String result) {
	}

	/**
	 * Default failure handling logs the error and shows a toast only when needProgressDialog is
	 * set, so a task without a dialog fails quietly.
	 */
	protected void doHttpFail(Exception e) {
		Log.e("HttpRequestAsynTask", "请求失败", e);
		if (needProgressDialog) {
			Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
		}
	}

	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}

	public void setNeedProgressDialog(boolean needProgressDialog) {
		this.needProgressDialog = needProgressDialog;
	}

	public void setLockScreen(boolean lockScreen) {
		this.lockScreen = lockScreen;
	}
}
