/*
 * Push-to-talk voice chat screen. Holding the record button starts a MediaRecorder that writes an
 * MPEG-4 file under CubeRecorder/VoiceSend. Releasing after more than 500 ms frees the recorder,
 * and half a second later sendMsg saves the message through the audio DAO, starts the upload and
 * appends it to the list; a shorter press deletes the file instead. The message list, adapter and
 * ListView are static, so reload can append incoming messages from outside once initView has run.
 * A clear button wipes the database and both recording folders.
 */
package com.selnotro.cube.activity;

import android.annotation.SuppressLint;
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

@SuppressLint("HandlerLeak")
public class VoicePadActivity extends BaseActivity implements View.OnClickListener {

	// 定义控件
	private Button recorder = null;
	/**
	 * Set while a recording is being set up or running. startRecording builds a new recorder only
	 * when this is null, and the release paths set it back to null.
	 */
	private MediaRecorder mr;// 创建MediaRecorder对象

	private File recordDir;// 定义录音保存路径
	private File myRecAudioFile; // 录音保存文件
	/**
	 * False from a successful start until the recorder is released; onStop stops the recorder only
	 * while this is still false.
	 */
	private boolean isStopRecord;// 判断是否停止录制标志

	private long start; // 录音开始
	private long end; // 录音结束

	/**
	 * Static so reload can append to it; initView replaces it with the rows read from the
	 * database.
	 */
	public static List<Map<String, Object>> data = null; // 消息集合
	private static ListView talk_body = null; // 消息界面

	public static VoiceAdapter adapter = null; // 消息界面adapter

	public static String content = "";
	public static boolean initFlag = false; // 是否初始化
	public boolean isLongTouch = false;
	private int counter = 0; // 录音振幅
	private String datetime = "";
	private Button onlineanswer = null;
	private Button normallline = null;
	private Button feedback = null;
	private Button introduce = null;
	private Button clearup = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_main);
		initView();
		// Set after initView, so the static list, adapter and ListView are ready whenever this
		// flag is true.
		initFlag = true;
		
		
	}

	// 初始化界面和数据
	private void initView() {

		data = new ArrayList<Map<String, Object>>(); // 消息集合
		onlineanswer = (Button) findViewById(R.id.onlineanswer);
		feedback = (Button) findViewById(R.id.feedback);
		introduce = (Button) findViewById(R.id.introduce);
		normallline = (Button) findViewById(R.id.normallline);
		onlineanswer.setSelected(true);
		recorder = (Button) findViewById(R.id.recorder_btn);
		talk_body = (ListView) this.findViewById(R.id.talk_body); // 找到界面中的LISTVIEW,用来加载消息数据
		clearup = (Button) findViewById(R.id.clearup);
		clearup.setOnClickListener(clicklistener);
		talk_body.setDividerHeight(0);

		// 设置录音按钮的触摸事件
		recorder.setOnTouchListener(touchListener);

		data = getSQLiteData();

		adapter = new VoiceAdapter(this, data); // 初始化适配器

		Log.i("KKK", "当不在语音页面时，收到消息跳入语音界面时长度为： data size = " + data.size());

		talk_body.setAdapter(adapter); // 为listview绑定适配器
		talk_body.setSelection(data.size() - 1);

	}

	/**
	 * Runs 500 ms after a long enough release. The map uses the keys VoiceAdapter reads: type
	 * false selects the local layout, path holds the File, msgtime the send time, and filelength
	 * the size in whole kilobytes. For example, a 1536-byte file gives 1, and anything under 1024
	 * bytes gives 0. The row is saved and the upload started before the row is shown.
	 */
	private void sendMsg() {
		if (myRecAudioFile.exists()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", false);
			map.put("path", myRecAudioFile.getAbsoluteFile());

			// 生成消息发送时间
			String sendTime = "";
			long dateTaken = System.currentTimeMillis();
			if (dateTaken != 0) {
				sendTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(); // 获得系统时间，并制定时间格式
			}

			map.put("msgtime", sendTime);
			map.put("filelength", new File(myRecAudioFile.getAbsolutePath()).length() / 1024);
			Log.i("KKK", "发送语音保存路径 ："+myRecAudioFile.getAbsoluteFile());
			DAOFactory.getInstance().getAudioDao(this).save(map);
			uploadVoiceToServer();
			// 添加新发送的语音文件
			data.add(map);
			Log.i("KKK", "data1111111111111 = " + data.size());
			// Points the adapter's static list at data again, because clearing the list leaves
			// them as separate lists.
			adapter.datalist = data;
			adapter.notifyDataSetChanged();
			talk_body.setSelection(data.size() - 1);
		}
	}

	// 设置按钮的触摸事件，实现按住录音和松开录音保存并将录音PATH加载到消息界面
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			// Returns false for DOWN, UP and CANCEL and true for every other action. A cancelled
			// press (the touch is taken away) ends like a release.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				start = System.currentTimeMillis();
				startRecording();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			
				// Example: on a release 800 ms after the press, the recorder is freed and sendMsg
				// runs 500 ms later on the main thread. On a release after 300 ms, the else branch
				// frees the recorder, deletes the file and only re-enables the button.
				if ((System.currentTimeMillis() - start) > 500){
				if(mr != null){
					mr.reset();
					mr.release();
					mr = null;
					isStopRecord = true;

					enableHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							recorder.setEnabled(true);
							sendMsg();
						}
					}, 500);
					}
				}else {
					
					if(mr !=null){
					mr.release(); 
					mr = null;
					isStopRecord = true;
					}
					if (myRecAudioFile.exists()) {
						myRecAudioFile.delete();
					}

					Toast.makeText(VoicePadActivity.this, "录制时间过短，请重新录制",
							Toast.LENGTH_SHORT).show();

					enableHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							recorder.setEnabled(true);
						}
					}, 10);

				}

			} else {
				handled = true;
			}
			return handled;

		}

	};

	

	/**
	 * Handles no messages; it only runs the delayed Runnables on the thread that created the
	 * activity.
	 */
	Handler enableHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};

	};

	// 线程通信
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("debug", "handleMessage方法所在的线程：" + Thread.currentThread().getName());
			if (msg.what == 0) {
				mr.stop();
				mr.release();
				mr = null;
				isStopRecord = true;
			}
		}
	};

	/**
	 * While a press is recording, returns MediaRecorder's peak level since the previous call;
	 * otherwise returns 0. If the recorder is in the wrong state, the previous counter value is
	 * returned.
	 */
	public int getAmplitude() {
		try {
			if (isLongTouch) {
				counter = mr.getMaxAmplitude();
			} else {
				counter = 0;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return counter;
	}

	// 录制语音文件
	private synchronized void startRecording() {
		recordDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/" + "CubeRecorder/VoiceSend");
		try {
			if (!recordDir.exists()) {
				recordDir.mkdirs();
			}

			try {

				// 根据系统时间来命名录制的文件
				long dateTaken = System.currentTimeMillis();
				if (dateTaken != 0) {
					datetime = DateFormat.format("yyyyMMddHHmmssfff",
							dateTaken).toString(); // 获得系统时间，并制定时间格式
					 myRecAudioFile = new File(recordDir +"/"+datetime + ".mp4"); 

				}

				if (mr == null) {
					mr = new MediaRecorder();// 创建MediaRecorder
					mr.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风为录音源
					mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);// 录音格式
					mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);// 音频编码
					mr.setOutputFile(myRecAudioFile.getAbsolutePath());// 保存路径

					mr.prepare();
					mr.start();// 开始录制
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
	
	@Override
	public void onClick(View v) {
		// onlineanswer, normallline and feedback have no break and fall through to introduce, so
		// all four show the same not-available toast.
		switch (v.getId()) {
		case R.id.recorder_btn:
			recorder.setEnabled(false);
			break;
		case R.id.onlineanswer:
			
			
		case R.id.normallline:

		case R.id.feedback:
			
		case R.id.introduce:
			Toast.makeText(this, "功能暂未开通",Toast.LENGTH_SHORT).show();
			break;
		}
		
	}
	@Override
	protected void onStop() {

		Log.i("KKK", "调用onStop()方法，关闭播放并释放资源");
		Player.handler.sendEmptyMessage(1); // 关闭播放器并释放资源
		if (mr != null) {
			// A non-null recorder with isStopRecord still false is recording, so it is stopped and
			// freed here.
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

	// 上传录音文件
	private void uploadVoiceToServer() {
		HttpRequestAsynTask task = new HttpRequestAsynTask(this) {
			@Override
			protected void doPostExecute(String result) {
				Log.i("cube", "完成上传录制语音文件");
			}
		};
		Log.i("KKK", "上传语音路径  = " + myRecAudioFile);
		String deviceId = DeviceInfoUtil.getDeviceId(this);
		// The URL comes from the amp.voice.upload system property, or the built-in default when
		// that is unset. The second argument packs the audio path, device id and token as
		// key=value pairs joined by semicolons after an UPLOAD: prefix; the charset and the method
		// follow. The task's result is only logged.
		task.execute(System.getProperty("amp.voice.upload", "http://203.0.113.10:9000/m/audiorecord"), "UPLOAD:" + "audio=" + myRecAudioFile + ";deviceId="
				+ deviceId + ";token=TOKEN_PLACEHOLDER", "UTF-8", "HTTP_POST");
	}

	/**
	 * Appends a message received elsewhere and scrolls to it. data, adapter and talk_body must
	 * already have been set by initView, which initFlag reports.
	 */
	public static void reload(Map<String, Object> map) {

		data.add(map);
		adapter.datalist = data;
		Log.i("KKK", "data4444444444444444 = " + adapter.datalist.size());
		Log.i("KKK", "data3333333333333333 = " + data.size());
		adapter.notifyDataSetChanged();
		talk_body.setSelection(data.size() - 1);
	}

	/**
	 * 判断VoiceActivity是否在栈顶运行
	 */
	public static boolean ifActivity(Context context) {
		// Asks for at most one running task and compares its top activity with the full class name
		// of VoiceActivity; an empty task list makes get(0) throw.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo runningTaskInfo = rti.get(0);
		ComponentName cn = runningTaskInfo.topActivity;
		return cn.getClassName().equals("com.selnotro.cube.activity.VoiceActivity");
	}

	private List<Map<String, Object>> getSQLiteData() {
		return DAOFactory.getInstance().getAudioDao(this).getData();
	}

	View.OnClickListener clicklistener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VoicePadActivity.this);
			builder.setTitle("警告");
			builder.setNegativeButton("取消", null);
			builder.setMessage("要清空列表吗？按确定即清空数据库中所有信息");
			// Deletes all database rows and the files in VoiceSend and VoiceReceive. The adapter is
			// then rebound to a fresh, now empty, database query.
			builder.setPositiveButton("清空", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DAOFactory.getInstance().getAudioDao(VoicePadActivity.this).deleteAllData();
					 File recorderDir = new File(
					 Environment.getExternalStorageDirectory()
					 .getPath()+"/"+"CubeRecorder/VoiceSend");
					 File serverDir = new File(
					 Environment.getExternalStorageDirectory()
					 .getPath()+"/"+"CubeRecorder/VoiceReceive");
					 // Both folders are emptied when either one exists. For a missing folder, list
					 // returns null, so deleteInFolder does nothing.
					 if(recorderDir.exists() || serverDir.exists()){
					 deleteInFolder(recorderDir);
					 deleteInFolder(serverDir);
					 }
					Log.i("KKK", "REMOVE 前  data.size() = " + data.size());
					// After this, data and the adapter's list are different empty lists; sendMsg
					// and reload point the adapter back at data on the next message.
					data = new ArrayList<Map<String, Object>>();
					Log.i("KKK", "data222222222222 = " + data.size());
					Log.i("KKK", "getSQLiteData() = "+getSQLiteData().size());
					adapter.datalist = getSQLiteData();
					adapter.notifyDataSetChanged();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();

		}
	};
	

	/**
	 * Deletes a file or folder tree depth first. It stops with false at the first entry it cannot
	 * remove and leaves the remaining entries. The folder itself is then deleted with that result
	 * ignored, so true means every content entry went, not necessarily the folder. An empty folder
	 * or a plain file returns the result of its own delete.
	 */
	public static boolean deleteFolder(File file) {
		boolean flag = false;
		try {
			String[] tempList = file.list();
			File tempFile = null;
			if (tempList != null && tempList.length > 0) {

				for (int i = 0; i < tempList.length; i++) {
					String name = tempList[i];
					String path = file.getPath() + File.separator + name;

					tempFile = new File(path);
					if (tempFile.exists() && tempFile.isFile()) {
						if (tempFile.delete()) {
							flag = true;
						} else {
							flag = false;
							break;
						}
					} else if (tempFile.exists() && tempFile.isDirectory()) {

						if (deleteFolder(tempFile)) {
							flag = true;
						} else {
							flag = false;
							break;
						}
					}
				}

				file.delete();

			} else {
				if (file.delete())
					flag = true;

			}

		} catch (Exception e) {

			e.printStackTrace();
			flag = false;
		}

		return flag;
	}
	
	/**
	 * Removes only a folder's direct entries and keeps the folder itself. Returns true when any
	 * entry existed, whatever each delete returned, so a non-empty subfolder, which File.delete
	 * cannot remove, stays but still counts.
	 */
	public static boolean deleteInFolder(File file) {
		boolean flag = false;
		// A null folder, or one whose listing is null because it is missing or not a folder,
		// returns false.
		if (file != null) {
			String[] existList = file.list();
			if (existList != null) {
				for (int i = 0; i < existList.length; i++) {
					File f = new File(file.getPath() + File.separator +existList[i]);
					if (f.exists()) {
						f.delete();
						flag = true;
					}
				}
			}
		}
		return flag;
	}


}
