/*
 * Records push-to-talk voice clips into a folder on external storage, saves each one through the
 * audio DAO, uploads it with an HTTP task and shows it in a chat-style ListView. Pressing the
 * record button starts a MediaRecorder. Releasing it after more than 500 ms frees the recorder
 * and, 500 ms later, re-enables the button and sends the clip. A shorter press deletes the clip
 * and shows a toast. The list, adapter and ListView are static, so reload() can append messages
 * from outside the activity; initView() in onCreate must run before any of them is used. The clear
 * button empties the database and both voice folders.
 */
package com.selnotro.cube.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldara.amp.android.R;
import com.selnotro.cube.example.db.DAOFactory;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.util.DeviceInfoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoicePhoneActivity extends BaseActivity implements View.OnClickListener {

	private Button recorder = null;
	/**
	 * Static, and null until initView() runs; reload() and sendMsg() scroll it to the newest row.
	 */
	private static ListView talk_body = null;
	/**
	 * Filled from the database in initView() and handed to the adapter, so each later data.add()
	 * shows up after notifyDataSetChanged().
	 */
	public static List<Map<String, Object>> data;
	public static VoiceAdapter adapter = null;
	private MediaRecorder mr;
	private File recordDir;
	private File myRecAudioFile;
	/**
	 * Time in ms of the last ACTION_DOWN, compared with the release time to tell a long press from
	 * a short one.
	 */
	private long start;
	private long end;
	/**
	 * Set to true once the recorder is stopped or released, so onStop() does not call stop() on it
	 * again.
	 */
	private boolean isStopRecord;
	/**
	 * Set to true by startRecording() only after start() succeeds; getAmplitude() reads the
	 * recorder only while it is true.
	 */
	public boolean isLongTouch = false;
	public static String content = "";
	public static boolean initFlag = false;
	private Button clearup = null;
	/**
	 * Holds the last amplitude returned, so a failed read returns the previous value.
	 */
	private int counter = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice);

		initView();

		initFlag = true;

	}

	// 主线程初始化界面
	private void initView() {
		data = new ArrayList<Map<String, Object>>();
		recorder = (Button) findViewById(R.id.recorder_btn);
		talk_body = (ListView) findViewById(R.id.talk_body);
		clearup = (Button) findViewById(R.id.clearup);
		clearup.setOnClickListener(clicklistener);
		talk_body.setDividerHeight(0);
		recorder.setOnTouchListener(touchListener);
		data = getSQLiteData();
		adapter = new VoiceAdapter(VoicePhoneActivity.this, data);
		Log.i("KKK", "当不在语音页面时，收到消息跳入语音界面时长度为： data size = " + data.size());
		talk_body.setAdapter(adapter);
		// Scrolls to the newest entry; for an empty list the index is -1.
		talk_body.setSelection(data.size() - 1);

	}

	View.OnClickListener clicklistener = new View.OnClickListener() {

		// 清空键事件监听
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VoicePhoneActivity.this);
			builder.setTitle("警告");
			builder.setNegativeButton("取消", null);
			builder.setMessage("要清空列表吗？按确定即清空数据库中所有信息");
			builder.setPositiveButton("清空", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The database is cleared first, then only the files directly inside the send
					// and receive folders.
					DAOFactory.getInstance().getAudioDao(VoicePhoneActivity.this).deleteAllData();

					File recorder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "CubeRecorder/VoiceSend");
					File server = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "CubeRecorder/VoiceReceive");
					// deleteInFolder() returns false when a folder cannot be listed, so a missing
					// folder is harmless.
					if (recorder.exists() || server.exists()) {
						deleteInFolder(recorder);
						deleteInFolder(server);
					}

					Log.i("KKK", "REMOVE 前  data.size() = " + data.size());
					data = new ArrayList<Map<String, Object>>();
					Log.i("KKK", "data222222222222 = " + data.size());

					Log.i("KKK", "getSQLiteData() = " + getSQLiteData().size());
					// After deleteAllData() this reload returns the now-empty stored list, and it
					// becomes the adapter's list.
					VoiceAdapter.datalist = getSQLiteData();
					adapter.notifyDataSetChanged();

				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("debug", "handleMessage方法所在的线程：" + Thread.currentThread().getName());
			// A message with what 0 stops and releases the recorder and marks it stopped.
			if (msg.what == 0) {
				mr.stop();
				mr.release();
				mr = null;
				isStopRecord = true;
			}
		}
	};

	// 点击录音键事件监听
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			// Down, up and cancel return false so the event still reaches the button's other
			// handlers. A cancelled press (the touch is taken away) ends like a release. Every other
			// action returns true.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// 按下时记录当前时间并开始录音
				start = System.currentTimeMillis();

				startRecording();

			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// 松开后 如果按下的时间间隔超过了500ms长按效果
				if (System.currentTimeMillis() - start > 500) {
					if (mr != null) {
						// The recorder is reset and released without stop(), and isStopRecord is
						// set, so onStop() will not touch it.
						mr.reset();
						mr.release();
						mr = null;
						isStopRecord = true;
						// Waits 500 ms before re-enabling the button and saving, uploading and
						// listing the clip.
						enableHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								recorder.setEnabled(true);
								sendMsg();
							}
						}, 500);

					}
				} else { // 如果短按 清除录制的文件
					// Short press: the recorder is freed, the partial file is removed and the
					// button is re-enabled after 10 ms.
					if (mr != null) {
						mr.release();
						mr = null;
						isStopRecord = true;
					}
					if (myRecAudioFile.exists()) {
						myRecAudioFile.delete();
					}
					Toast.makeText(VoicePhoneActivity.this, "录制时间过短，请重新录制", Toast.LENGTH_SHORT).show();
					enableHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							recorder.setEnabled(true);
						}
					}, 10);

				}
			} else {
				ret = true;
			}
			return ret;
		}
	};

	// 发送消息
	private void sendMsg() {

		// Nothing is saved, uploaded or listed unless the recorded file exists.
		if (myRecAudioFile.exists()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", false);
			map.put("path", myRecAudioFile.getAbsoluteFile());
			// 当前时间
			long datetime = System.currentTimeMillis();
			String msgtime = "";
			if (datetime != 0) {
				// HH is the 24-hour field, so 14:05:09 is stored as 14:05:09.
				msgtime = DateFormat.format("yyyy-MM-dd HH:mm:ss", datetime).toString();
			}
			map.put("msgtime", msgtime);
			// Size in whole KB, rounded down: 5000 bytes / 1024 gives 4.
			map.put("filelength", new File(myRecAudioFile.getAbsolutePath()).length() / 1024);
			Log.i("KKK", "发送语音保存路径 ：" + myRecAudioFile.getAbsoluteFile());
			DAOFactory.getInstance().getAudioDao(VoicePhoneActivity.this).save(map);

			// 上传本地的音频文件到服务器
			uploadVoiceToServer();

			// The same map is saved to the DAO and added to the shared list, then the adapter is
			// pointed at that list again and refreshed.
			data.add(map);
			Log.i("KKK", "data1111111111111 = " + data.size());
			VoiceAdapter.datalist = data;
			adapter.notifyDataSetChanged();

			talk_body.setSelection(data.size() - 1);
		}

	}

	// 语音振幅条高度
	public int getAmplitude() {
		try {
			if (isLongTouch) {
				// Reads the recorder's peak amplitude; if the recorder is in the wrong state, the
				// exception is logged and the old counter is returned.
				counter = mr.getMaxAmplitude();
			} else {
				counter = 0;
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return counter;
	}

	private String  datetime = "";

	// 长按录音
	private synchronized void startRecording() {

		// Clips go to CubeRecorder/VoiceSend under external storage, and the folder is created if
		// it is missing.
		recordDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "CubeRecorder/VoiceSend");
		try {
			// 判断是否存在 不存在则创建相应文件夹
			if (!recordDir.exists()) {
				recordDir.mkdirs();
			}

			try {
				// 当前时间
				long datetime_entity = System.currentTimeMillis();

				if (datetime_entity != 0) {
					// 以当前日期为保存文件的名称
					datetime = DateFormat.format("yyyyMMddHHmmssfff", datetime_entity).toString();
					// 将录制的文件名定义为当前日期+.mp4
					myRecAudioFile = new File(recordDir + "/" + datetime + ".mp4");
				}
				// 如果当前无录制
				if (mr == null) {
					mr = new MediaRecorder();
					// 采集通道
					mr.setAudioSource(MediaRecorder.AudioSource.MIC);
					// 输出格式
					mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					// 编码格式
					mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					// 输出地址
					mr.setOutputFile(myRecAudioFile.getAbsolutePath());
					// The calls run in the order MediaRecorder needs: source, format, encoder,
					// output file, then prepare() and start(). Any failure is caught and logged.
					mr.prepare();
					mr.start();
					isStopRecord = false;
					isLongTouch = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// 关闭声音并且释放占用的资源
	@Override
	protected void onStop() {
		Log.i("KKK", "调用onStop()方法，关闭播放并释放资源");
		Player.handler.sendEmptyMessage(1);
		// 判断录音功能时候占有mr
		if (mr != null) {
			// 判断是否已经调用stop function
			if (!isStopRecord) {
				mr.stop();
				mr.release();
				mr = null;
				Log.i("KKK", "调用onStop()方法,释放资源完毕");
			}
		}
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void uploadVoiceToServer() {

		HttpRequestAsynTask requestTask = new HttpRequestAsynTask(VoicePhoneActivity.this) {

			// The result is only logged; neither the list nor the database changes after the
			// upload.
			@Override
			protected void doPostExecute(String result) {
				Log.i("cube", "完成上传录制语音文件");
			}
		};

		Log.i("KKK", "上传语音路径  = " + myRecAudioFile);

		String deviceid = DeviceInfoUtil.getDeviceId(this);
		// The endpoint is read from the system property amp.voice.upload, with a built-in default.
		// The request sends the file path, device id and token as one UPLOAD descriptor, in UTF-8,
		// by POST.
		requestTask.execute(System.getProperty("amp.voice.upload", "http://203.0.113.10:9000/m/audiorecord"), "UPLOAD:audio=" + myRecAudioFile + ";deviceId="
				+ deviceid + ";token=" + "YOUR_TOKEN", "UTF-8", "HTTP_POST");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.recorder_btn:
			// The touch handler's delayed runnables turn the button back on.
			recorder.setEnabled(false);
			break;
		}
	}

	/**
	 * Appends a message from outside the activity and scrolls to it; this needs initView() to have
	 * set data, adapter and talk_body.
	 */
	public static void reload(Map<String, Object> map) {

		data.add(map);
		VoiceAdapter.datalist = data;
		Log.i("KKK", "data4444444444444444 = " + VoiceAdapter.datalist.size());
		Log.i("KKK", "data3333333333333333 = " + data.size());
		adapter.notifyDataSetChanged();
		talk_body.setSelection(data.size() - 1);

	}

	public static boolean ifActivity(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top activity of the most recent task is compared with a fixed class name.
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo info = rti.get(0);
		ComponentName ac = info.topActivity;
		if (ac.getClassName().equals("com.selnotro.cube.activity.VoiceActivity")) {
			return true;
		}
		return false;
	}

	// SQLite功能入口
	private List<Map<String, Object>> getSQLiteData() {
		return DAOFactory.getInstance().getAudioDao(this).getData();
	}

	/**
	 * Used only for postDelayed(); it has no messages of its own to handle.
	 */
	Handler enableHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	// 删除指定路径下文件夹及文件
	public static boolean deleteFolder(File directory) {
		try {
			boolean deleted = false;
			String[] filepath = directory.list();
			if ((filepath != null) && (filepath.length > 0)) {
				for (int i = 0; i < filepath.length; i++) {
					String path = filepath[i];
					String str = directory.getPath() + File.separator + path;
					File child = new File(str);
					if (child.exists() && child.isFile()) {
						if (child.delete()) {
							deleted = true;
						} else {
							deleted = false;
							break;
						}

					} else if (child.exists() && child.isDirectory()) {
						if (deleteFolder(child)) {
							deleted = true;
						} else {
							deleted = false;
							break;
						}
					}

				}

				directory.delete();

			} else {
				if (directory.delete()) {
					deleted = true;
				} else {
					deleted = false;
				}

			}

			return deleted;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	// 删除文件夹内的文件
	public static boolean deleteInFolder(File file) {
		boolean flag = false;
		if (file != null) {
			String[] names = file.list();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					File child = new File(file.getPath() + File.separator + names[i]);
					if (child.exists()) {
						child.delete();
						flag = true;
					}
				}
			}
		}
		return flag;
	}

}
