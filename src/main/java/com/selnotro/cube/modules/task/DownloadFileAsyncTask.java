/*
 * Streams an HTTP resource to a file on a background thread, reusing HttpRequestAsynTask's dialog
 * handling and result dispatch. On success it returns the saved path. Any exception is stored in
 * exception and null is returned, so onPostExecute routes to doHttpFail. Progress is published as
 * a percentage when the server reports a length.
 */
package com.selnotro.cube.modules.task;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 下载文件：execute(url, fileName, "SDCARD", packageName)，"SDCARD"时保存到 <外部存储>/<packageName>/fileName，
 * 否则保存到应用的files目录。结果为保存的文件路径。
 */
public class DownloadFileAsyncTask extends HttpRequestAsynTask {

	public DownloadFileAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			File dir = "SDCARD".equals(params[2]) ? new File(Environment.getExternalStorageDirectory(), params[3])
					: context.getFilesDir();
			// The return of mkdirs is ignored: an existing directory is fine, and one that cannot
			// be created makes the FileOutputStream throw below.
			dir.mkdirs();
			File file = new File(dir, params[1]);
			HttpURLConnection conn = (HttpURLConnection) new java.net.URL(params[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + params[0]);
			}
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			// The loop also stops on cancellation and still returns the path of the partial file.
			// AsyncTask then delivers onCancelled instead of onPostExecute.
			while ((n = in.read(buf)) != -1 && !isCancelled()) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// done is a long, so done * 100 does not overflow for large files; for
					// example, 4096 of 8192 bytes gives 50. getContentLength is -1 when no length
					// is known, and then no progress is sent.
					publishProgress((int) (done * 100 / total));
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			return file.getPath();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressDialog != null) {
			progressDialog.setMessage("已下载 " + values[0] + "%");
		}
	}
}
