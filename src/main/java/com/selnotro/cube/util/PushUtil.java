/*
 * Push-related helpers: a shared cached thread pool, an escaped SQL in clause, a background
 * registration of this device with the portal, and an unread-count badge drawn onto an icon
 * bitmap. Registration takes the device id from DeviceInfoUtil and opens its connection through
 * HttpUtil, so it uses that class's timeouts.
 */
package com.selnotro.cube.util;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.selnotro.cube.view.URL;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushUtil {

	/**
	 * The cached pool creates threads on demand and reuses idle ones; registerPush submits to it,
	 * and other callers can share it through getPool.
	 */
	private static ExecutorService pool = Executors.newCachedThreadPool();

	/** 推送相关任务共用的线程池 */
	public static ExecutorService getPool() {
		return pool;
	}

	/** 转成 in ('a','b') 子句,每个值都按SQL转义 */
	public static String transferIntoSQLin(List<String> ids) {
		// Each id is quoted and has inner quotes doubled by sqlEscapeString; for example, ["a",
		// "b'c"] gives in ('a','b''c'), and an empty list gives in ().
		StringBuilder sb = new StringBuilder("in (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(ids.get(i))));
		}
		return sb.append(")").toString();
	}

	/** 向门户注册设备及推送token(后台线程) */
	public static void registerPush(final Context context, final String tokenId) {
		pool.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Every text field is URL-encoded as UTF-8, with null sent as empty; osVersion
					// is a number and needs no encoding.
					String body = "appIdentifier=" + encode(context.getPackageName())
							+ "&deviceId=" + encode(DeviceInfoUtil.getDeviceId(context))
							+ "&deviceName=" + encode(Build.MODEL) + "&os=Android"
							+ "&osVersion=" + Build.VERSION.SDK_INT
							+ "&tokenId=" + encode(tokenId);
					conn = HttpUtil.openHttpURLConnection(URL.BASE + "devices/register");
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the request. The result is only logged,
					// and any failure is logged with no retry.
					Log.i("PushUtil", "devices/register: " + conn.getResponseCode());
				} catch (Exception e) {
					Log.e("PushUtil", "注册设备失败", e);
				} finally {
					if (conn != null) {
						// Runs after both success and failure, so the connection is always
						// released.
						conn.disconnect();
					}
				}
			}
		});
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** 在图标右上角画出未读数 */
	public static Bitmap drawPushCount(Context context, ImageView imageView, int count) {
		Drawable drawable = imageView.getDrawable();
		// Fallback side of 48 dp in pixels, used when there is no drawable or it has no intrinsic
		// size; for example, density 2 gives 96.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		int w = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
		int h = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (drawable != null) {
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		if (count > 0) {
			// The badge radius is a fifth of the shorter side, and the circle sits r in from the
			// top-right corner; for 96×96, r is 19.2 and the center is (76.8, 19.2).
			float r = Math.min(w, h) / 5f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			canvas.drawCircle(w - r, r, r, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(r * 1.3f);
			paint.setTextAlign(Paint.Align.CENTER);
			String text = count > 99 ? "99+" : String.valueOf(count);
			// Subtracting half of descent plus ascent (ascent is negative) centers the text
			// vertically on the circle. Counts over 99 show "99+", and a count of zero or less
			// draws no badge.
			canvas.drawText(text, w - r, r - (paint.descent() + paint.ascent()) / 2, paint);
		}
		return bitmap;
	}

}
