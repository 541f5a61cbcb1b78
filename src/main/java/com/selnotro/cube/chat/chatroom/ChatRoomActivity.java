/*
 * Runs a one-to-one chat screen for a single peer jid. It shows that peer's history from the local
 * Conversation table, loaded a page at a time, and sends text, recorded voice and pictures over
 * the XMPP connection held by the application's chat manager. Setup goes through initValues,
 * either straight from onCreate when the notification service already exists, or from
 * onServiceConnected after binding; both paths then register the same broadcast receiver and
 * prepare a temporary photo file. Pictures come back through onActivityResult, where each is saved
 * as a row, uploaded over HTTP, and then sent using the returned id. New rows reach the list
 * through the "amp_push.user.chat" broadcast, and older pages arrive through mHandler.
 */
package com.selnotro.cube.chat.chatroom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.example.camerademo.CameraActivity;
import com.selnotro.cube.activity.ImBaseActivity;
import com.selnotro.cube.activity.Player;
import com.selnotro.cube.activity.PushSettingActivity;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.util.PreferencesUtil;
import com.selnotro.cube.view.URL;
import com.selnotro.push.client.NotificationService;
import com.selnotro.push.client.XmppManager;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.UserModel;
import com.selnotro.push.model.UserStatus;
import com.selnotro.util.ExpressionUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomActivity extends ImBaseActivity {
	/**
	 * Message codes for mHandler during voice recording: RECORD_START shows the recording dialog,
	 * RECORD_ING sets the wave level from msg.arg1, and RECORD_END dismisses the dialog.
	 */
	private static final int RECORD_END = 12;
	private static final int RECORD_START = 11;
	private static final int RECORD_ING = 13;
	
	/**
	 * mHandler codes that open other screens: PIC_TAG opens a system crop with request code 2 and
	 * IMAGE_TAG opens PicutureDetailActivity with request code 3. Both results come back to
	 * onActivityResult, which acts on them only when resultCode is 4.
	 */
	private static final int PIC_TAG = 20130521;
	private static final int IMAGE_TAG = 20130522;
	
	/**
	 * RECORD_SHORT is accepted by mHandler but does nothing there.
	 */
	private static final int RECORD_SHORT = 14;
	/**
	 * What-code for a page of older rows that the scroll thread passes to mHandler in msg.obj.
	 */
	private static final int WHAT_LOAD_HISTORY = 10;
	private ListView listview;
	private EditText edittext;
	private LinearLayout sendLinearLayout;
	private Button changeButton;
	private Button voiceButton;
	private Button postButton;
	/**
	 * Values for changeButtonStatus; CHANGE_KEYBOARD means the text input row is showing and
	 * CHANGE_VOICE means the hold-to-talk button is showing.
	 */
	private static int CHANGE_KEYBOARD = 1;
	private static int CHANGE_VOICE = 2;
	private int changeButtonStatus = CHANGE_KEYBOARD;
	private Button chat_plus_btn;
	/**
	 * The list the adapter displays. initValues replaces it before creating the adapter, so from
	 * then on the field and the adapter share one list, and each add is followed by
	 * notifyDataSetChanged.
	 */
	private List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * Counts history loads. The first query multiplies it into its offset while it is still 0;
	 * later loads increase it but take their offset from conversations.size().
	 */
	private int searchMsgTimes = 0;
	/**
	 * This is the page size for history loads.
	 */
	private int DEFAULT_MSG_COUNT = 20;
	/**
	 * Becomes false once a page comes back empty or shorter than DEFAULT_MSG_COUNT; onScroll then
	 * starts no further loads.
	 */
	private boolean hasMoreHistory = true;
	private LinearLayout headLayout;
	private Dialog dialog;
	private Button titlebar_left;
	private Button titlebar_right;
	private TextView titlebar_content;
	/**
	 * The peer's address; it selects the history rows, addresses outgoing messages, and filters
	 * incoming broadcasts.
	 */
	private String jid;
	private String userName;
	/**
	 * This user's own address in the form "name@service". It fills fromWho and user on every row
	 * this screen creates.
	 */
	private String currentAccount;
	private RelativeLayout layout_voice;
	private RelativeLayout layout_keyboard;
	/**
	 * Static and public, so every instance of this screen shares it. It is null when
	 * IMModelManager has no model for the jid, and that null picks the history query, the title
	 * text and the recording file name.
	 */
	public static UserModel userModel = null;
	private ProgressDialog progressDialog;
	/**
	 * Set to the PNG written by the 105 or crop branch. While it is non-null, the 100/101 branch
	 * uses its path instead of the path carried in the intent action.
	 */
	private File imageFile;
	private ChatRoomAdapter adapter;
	private LinearLayout local_module_layout;
	/**
	 * Last state passed to onScrollStateChanged. onScroll only starts a load while this is
	 * touch-scroll or fling, so a list that is merely laid out at the top loads nothing.
	 */
	private int mScrollState;
	private RelativeLayout local_ex_layout;
	private RelativeLayout flowview;
	private GridView grideView;
	private List<LocalModule> moduleList = new ArrayList<LocalModule>();
	private int[] imageIds = new int[ExpressionUtil.EXPRESSION_LENGTH];
	private ViewPager viewPager;
	private MyPagerAdapter pagerAdapter;
	private List<View> mListViews;
	private View[] pageviews;
	private FileTransferManager manager;
	
	ImageView wave;
	/**
	 * Screen size, read in initValues and used as the crop output size in request 106.
	 */
	private int width, height;

	@Override
	protected void onPause() {
		Log.e("---ChatRoom", "onPause");
		super.onPause();

	}

	@Override
	protected void onRestart() {
		Log.e("---ChatRoom", "onRestart");
		super.onRestart();

	}

	@Override
	protected void onResume() {
		Log.e("---ChatRoom", "onResume");
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("fucking erro>>>>>>>", "execute");
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved values feed the bind path in onCreate after a restart. jid comes from the
		// launching intent, and the name prefers the model's name when a model exists.
		outState.putString("currentAccount", currentAccount);
		outState.putString("jid", getIntent().getStringExtra("jid"));
		outState.putString("userName", null != userModel ? userModel.getName() : userName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_chatroom);
		Log.e("---ChatRoom", "onCreate");

		// finish() only asks the system to close the activity, so the rest of onCreate still runs
		// for a restored instance.
		if (null != savedInstanceState) {
			finish();
		}

		// Two setup paths. Without the service, restore the saved fields and bind, and
		// onServiceConnected does the setup; with the service, set up here at once.
		if (null == application.getNotificationService()) {
			if (null != savedInstanceState) {
				jid = savedInstanceState.getString("jid", null);
				userName = savedInstanceState.getString("userName");
				Log.e(">>>>>>>>>>", "what a fuck-----" + jid + "---" + userName);
				currentAccount = savedInstanceState.getString("currentAccount",
						null);
			}
			application.bindService(NotificationService.getIntent(),
					notificationServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			initValues();
			IntentFilter filter = new IntentFilter();
			filter.addAction("amp_push.model.change");
			filter.addAction("amp_push.user.chat");
			filter.addAction("amp_xmpp.connection");
			// Handles three actions: a model change for this peer refreshes the list; a chat
			// broadcast for this peer appends the newest row whose chater is jid; a connection
			// status shows the offline banner unless the status is "online".
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"amp_push.model.change")) {
						String jid = intent.getStringExtra("jid");

						if (ChatRoomActivity.this.jid.equals(jid)) {
							Log.e("_更新", "3");
							adapter.notifyDataSetChanged();
						}
					} else if (intent.getAction().equals(
							"amp_push.user.chat")) {
						String fromJid = intent.getStringExtra("from");
						// This jid is the activity field, because the local jid above is declared
						// only inside the first branch.
						if (jid.equals(fromJid)) {
							Conversation conversation = Conversation
									.rawQueryLastSingle(
											context,
											Conversation.class,
											"select * from Conversation where chater = "
													+ sqlLiteral(jid));
							conversations.add(conversation);
							Log.e("_更新", "4");
							Log.e("getView_1",
									System.currentTimeMillis() + "");
							adapter.notifyDataSetChanged();

						}
					} else if (intent.getAction().equals(
							"amp_xmpp.connection")) {
						String status = intent.getStringExtra("status");
						if (status.equals("online")) {

							flowview.setVisibility(View.GONE);
						} else {
							flowview.setVisibility(View.VISIBLE);
						}
					}
				}
			};
			registerReceiver(broadcastReceiver, filter);
			// A fixed-name temp file under sendFiles receives gallery copies and camera output and
			// is handed to the crop screen. It is reused for every pick and created empty if
			// missing.
			String path = Environment.getExternalStorageDirectory()
					+ "/CubeImageCache/sendFiles/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			path += TEMP_PHOTO_FILE_NAME;
			mFileTemp = new File(path);
			if (!mFileTemp.exists()) {
				try {
					mFileTemp.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.e("------------------------", "文件路径：" + mFileTemp.getPath());
		}
		
	}

	private void initValues() {
		// The jid from the intent wins; an empty or missing one falls back to the field restored
		// from saved state.
		String myjid = getIntent().getStringExtra("jid");
		if (null == myjid || myjid.equals("")) {
			myjid = jid;
		}
		jid = myjid;
		userModel = IMModelManager.instance().getUserModel(jid);
		Log.e("------------------------", "userModel——STATUS："
				+ (null == userModel ? null : userModel.getStatus()));

		flowview = (RelativeLayout) findViewById(R.id.chat_room_flowview);
		flowview.setOnClickListener(mClickListener);
		// Built from the stored user name plus the connection's service name, for example "user"
		// and service "host" give "user@host". The result is also stored in preferences.
		if (null == currentAccount) {
			currentAccount = Preferences.getUserName(Application.sharePref)
					+ "@"
					+ application.getChatManager().getConnection()
							.getServiceName();
		}
		PreferencesUtil.setValue(ChatRoomActivity.this, "currentAccount",
				currentAccount);
		// Clears the peer's unread mark and broadcasts two change actions so other screens
		// refresh. This screen's own receiver is registered only after initValues returns, so it
		// does not get these.
		if (null != userModel && 0 != userModel.getIsRead()) {
			userModel.setIsRead(0);
			userModel.save();
			sendBroadcast(new Intent("amp_com.zaldara.cubeModelChange"));
			sendBroadcast(new Intent("amp_push.model.change"));
		}
		
		titlebar_left = (Button) findViewById(R.id.title_barleft);
		titlebar_left.setOnClickListener(mClickListener);
		titlebar_right = (Button) findViewById(R.id.title_barright);
		titlebar_right.setVisibility(View.GONE);
		
		titlebar_content = (TextView) findViewById(R.id.title_barcontent);
		if (null != userModel) {
			titlebar_content.setText(userModel.getName());
		} else {
			titlebar_content.setText(userName);
		}
		titlebar_content.setEllipsize(TextUtils.TruncateAt.END);
		titlebar_content.setSingleLine(true);
		

		height = getWindowManager().getDefaultDisplay().getHeight();
		width = getWindowManager().getDefaultDisplay().getWidth();
		listview = (ListView) findViewById(R.id.chat_history_lv);
		listview.setOnScrollListener(scrollListener);
		edittext = (EditText) findViewById(R.id.chat_content_et);
		
		sendLinearLayout = (LinearLayout) findViewById(R.id.sendLinearLayout);
		edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Grows the input bar with the text: one extra line height per line beyond the
				// first, at most four. Example: 3 lines at line height 40 give 2*40+90 = 170; 7
				// lines are capped at 4*40+90 = 250. Params are replaced only when the height
				// changes.
				int extraLines = 0;
				if (edittext.getLineCount() < 5) {
					extraLines = edittext.getLineCount() - 1 > 0 ? edittext.getLineCount() - 1
							: 0;
				} else {
					extraLines = 4;
				}
				final int padding = 90;
				int height = (edittext.getLineHeight()) * extraLines + padding;
				if (sendLinearLayout.getHeight() != height) {
					sendLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));
				}

			}
		});
		postButton = (Button) findViewById(R.id.chat_btn_sendcontent);
		postButton.setOnClickListener(mClickListener);
		chat_plus_btn = (Button) findViewById(R.id.chat_plus_btn);
		chat_plus_btn.setOnClickListener(mClickListener);

		changeButton = (Button) findViewById(R.id.chat_btn_change);
		changeButton.setOnClickListener(mClickListener);

		voiceButton = (Button) findViewById(R.id.chat_btn_sendvoice);
		voiceButton.setOnTouchListener(touchListener);

		// A loading row shown at the top of the list while more history may exist; it is hidden
		// when the first page comes back short.
		headLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_loading, null, false);
		layout_voice = (RelativeLayout) findViewById(R.id.chat_layout_voice);
		layout_keyboard = (RelativeLayout) findViewById(R.id.chat_layout_keyboard);
		listview.addHeaderView(headLayout);
		// The inner query picks the newest DEFAULT_MSG_COUNT rows by Id descending. The outer
		// query puts them back in ascending order so the oldest shows on top. searchMsgTimes is 0
		// here, so the offset is 0.
		String sql = null;
		// Without a model, rows match user LIKE currentAccount followed by any characters and
		// chater = jid. With a model, user is the stored name plus a fixed domain prefix with any
		// tail, and chater is the model's jid.
		if (null == userModel) {
			sql = "select * from (select * from Conversation where user like "
					+ sqlLiteral(currentAccount + "%")
					+ " and chater="
					+ sqlLiteral(jid)
					+ " order by Id desc limit "
					+ DEFAULT_MSG_COUNT
					+ " offset "
					+ searchMsgTimes * 1 + ") order by Id asc";
		} else {
			sql = "select * from (select * from Conversation where user like "
					+ sqlLiteral(Preferences.getUserName(Application.sharePref)
							+ "@chat.example%")
					+ " and chater="
					+ sqlLiteral(userModel.getJid())
					+ " order by Id desc limit "
					+ DEFAULT_MSG_COUNT
					+ " offset "
					+ searchMsgTimes * 1 + ") order by Id asc";
		}
		// A null result is taken as a failed query: a toast is shown and an empty list is used.
		conversations = Conversation.rawQuery(application.getDatabaseManager()
				.getDB(), ChatRoomActivity.this, Conversation.class, sql);
		// The first page is already loaded, so the first scroll load starts after its rows.
		searchMsgTimes = 1;

		if (conversations == null) {
			Toast.makeText(this, "查询聊天记录失败", Toast.LENGTH_SHORT).show();
			conversations = new ArrayList<Conversation>();
		} else {
			if (conversations.size() < DEFAULT_MSG_COUNT) {
				headLayout.setVisibility(View.GONE);
			} else {
				headLayout.setVisibility(View.VISIBLE);
			}
		}
		adapter = new ChatRoomAdapter(ChatRoomActivity.this, conversations,
				userModel);
		listview.setAdapter(adapter);
		// The header sits at position 0, so position conversations.size() is the last message, and
		// the list opens scrolled to the bottom. With 20 rows, position 20 is the 20th row.
		listview.setSelection(conversations.size());
		progressDialog = new ProgressDialog(ChatRoomActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("提示");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("正在录音...");
		
		// This dialog, not progressDialog, is what RECORD_START and RECORD_END show and hide.
		dialog = createDialog();

		chatManager = application.getChatManager();

		// flowview is the offline banner; it is shown now from the live connection state, and
		// afterwards the connection broadcast keeps it in step.
		if (chatManager.getConnection().isConnected()) {

			flowview.setVisibility(View.GONE);
		} else {
			flowview.setVisibility(View.VISIBLE);
		}
		local_module_layout = (LinearLayout) this
				.findViewById(R.id.local_module_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		local_ex_layout = (RelativeLayout) findViewById(R.id.local_expression_layout);

		// Builds the expression pages and their indicator dots before the module grid, because the
		// emotion module reveals local_ex_layout.
		this.createExpressionPageView();


		// The modules are matched by localClass, not by grid position. sortNum does not reorder
		// moduleList here.
		grideView = (GridView) findViewById(R.id.grideView);
		LocalModule emotions = new LocalModule();
		emotions.setModuleName("表情");
		emotions.setLocalClass("emotion");
		emotions.setIcon(getResources().getDrawable(R.drawable.emotions_big));
		emotions.setSortNum(2);
		moduleList.add(emotions);
		LocalModule photographer = new LocalModule();
		photographer.setModuleName("拍照");
		photographer.setLocalClass("photographer");
		photographer.setIcon(getResources()
				.getDrawable(R.drawable.photo_icon_big));
		photographer.setSortNum(1);
		moduleList.add(photographer);
		LocalModule localPic = new LocalModule();
		localPic.setModuleName("图片");
		localPic.setLocalClass("picture");
		localPic.setIcon(getResources().getDrawable(R.drawable.local_pic_big));
		localPic.setSortNum(0);
		moduleList.add(localPic);
		grideView.setAdapter(new GridVeiwListAdapter(ChatRoomActivity.this,
				moduleList));
		// Chooses the action by the module's localClass. The emotion module swaps panels only
		// while the module panel is showing.
		grideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index,
					long arg3) {
				if (moduleList.get(index).getLocalClass().equals("emotion")) {
					if (local_module_layout.isShown()) {
						local_module_layout.setVisibility(View.GONE);
						local_ex_layout.setVisibility(View.VISIBLE);
					}
				} else if (moduleList.get(index).getLocalClass()
						.equals("picture")) {
					openGallery();
				}
				else if (moduleList.get(index).getLocalClass()
						.equals("photographer")) {
					takePicture();
				}

			}
		});
	}

	/**
	 * Inflates the recording overlay and keeps its wave view in the field. RECORD_ING changes that
	 * view's drawable level, so this must run before any recording starts.
	 */
	public Dialog createDialog() {
		View v = getLayoutInflater().inflate(R.layout.chat_voice_record, null);
		Dialog dialog = new Dialog(this, R.style.voice_dialog);
		dialog.setContentView(v);

		wave = (ImageView) v.findViewById(R.id.chat_wave);
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "requestCode==" + requestCode
				+ "   resultCode=" + resultCode);
		// Image results from requests 100 or 101. Every image branch follows the same order: build
		// the row, stop with a toast if there is no connection object, save the row and broadcast
		// so the picture shows at once, then upload and send the returned id.
		if ((requestCode == 100 || requestCode == 101)
				&& RESULT_OK == resultCode) {
			String path = null;
			if (imageFile == null) {
				// the action carries the file URI; drop its scheme prefix
				path = data.getAction().substring(7);
			} else {
				path = imageFile.getAbsolutePath();
			}
			String fromWho = currentAccount;
			String toWho = jid;
			Log.e("HttpRequestAsynTask", "fromWho=" + fromWho + "   toWho="
					+ toWho);
			final Conversation conversation = createConversation(path, fromWho,
					toWho, "image");
			// This return comes before save, so with no connection object the picture is neither
			// shown nor uploaded.
			if (null == chatManager.getConnection()) {
				Toast.makeText(this, "网络连接出现错误", Toast.LENGTH_SHORT).show();
				return;
			}
			conversation.save();
			if (null != userModel) {
				userModel.setLastConversation(conversation);
			}
			Intent intent = new Intent("amp_push.user.chat");
			intent.putExtra("from", conversation.getToWho());
			sendBroadcast(intent);
			

			// On the upload response, reads "id" from the JSON, stores it as picId and sends it. A
			// response that is not JSON, or has no "id", is only logged, so nothing is sent.
			HttpRequestAsynTask upload = new HttpRequestAsynTask(this){
				@Override
				protected void doPostExecute(String result) {
					try {
						JSONObject json = new JSONObject(result);
						String id = json.getString("id");
						Log.e("HttpRequestAsynTask", "id" + id);
						conversation.setPicId(id);
						sendMessage(conversation, userModel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			};
			upload.setNeedProgressDialog(false);
			upload.setShowProgressDialog(false);
			StringBuilder sb=new StringBuilder();
			// The upload command is "UPLOAD:file=<path>;enctype=multipart/form-data".
			// File.toString yields the path, and it goes to the task with the URL, charset and
			// method.
			sb.append("UPLOAD:")
				.append("file=").append(new File(path))
				.append(";enctype=").append("multipart/form-data");
			upload.execute(new String[]{URL.UPLOAD,sb.toString(),"UTF-8","HTTP_POST"});

		} else if ((requestCode == 2 || requestCode == 3) && resultCode == 4) {
			// "path" is set by the screens opened from PIC_TAG and IMAGE_TAG; the picture then
			// goes through the same save, upload and send steps as above.
			String imagePath = data.getStringExtra("path");
			String fromWho = currentAccount;
			String toWho = jid;
			Log.e("HttpRequestAsynTask", "fromWho=" + fromWho + "   toWho="
					+ toWho);
			final Conversation conversation = createConversation(imagePath,
					fromWho, toWho, "image");
			if (null == chatManager.getConnection()) {
				Toast.makeText(this, "网络连接出现错误", Toast.LENGTH_SHORT).show();
				return;
			}
			conversation.save();
			if (null != userModel) {
				userModel.setLastConversation(conversation);
			}
			Intent intent = new Intent("amp_push.user.chat");
			intent.putExtra("from", conversation.getToWho());
			sendBroadcast(intent);

			HttpRequestAsynTask upload = new HttpRequestAsynTask(this){
				@Override
				protected void doPostExecute(String result) {
					try {
						JSONObject json = new JSONObject(result);
						String id = json.getString("id");
						Log.e("HttpRequestAsynTask", "id" + id);
						conversation.setPicId(id);
						sendMessage(conversation, userModel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
			upload.setNeedProgressDialog(false);
			upload.setShowProgressDialog(false);
			StringBuilder sb=new StringBuilder();
			sb.append("UPLOAD:")
				.append("file=").append(new File(imagePath))
				.append(";enctype=").append("multipart/form-data");
			upload.execute(new String[]{URL.UPLOAD,sb.toString(),"UTF-8","HTTP_POST"});

		} else if (requestCode == 105) {
			// Request 105 is the crop launched by request 106 with return-data, so the picture
			// comes back inline as the "data" bitmap extra; with no extra nothing happens.
			if (data == null || data.getParcelableExtra("data") == null) {
				return;
			}
			Bitmap bitmap = data.getParcelableExtra("data");

			FileOutputStream fos = null;
			try {
				String plotPath = Environment.getExternalStorageDirectory()
						+ "/CubeImageCache/sendFiles/";
				File dir = new File(plotPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The file is named by the current time in milliseconds with no extension, so each
				// capture gets a new file in sendFiles.
				plotPath += System.currentTimeMillis();
				imageFile = new File(plotPath);
				fos = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.PNG,100, fos);

				String imagePath = imageFile.getAbsolutePath();
				String fromWho = currentAccount;
				String toWho = jid;
				Log.e("HttpRequestAsynTask", "fromWho=" + fromWho
						+ "   toWho=" + toWho);
				final Conversation conversation = createConversation(
						imagePath, fromWho, toWho, "image");
				if (null == chatManager.getConnection()) {

					Toast.makeText(this, "网络连接出现错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				conversation.save();
				if (null != userModel) {
					userModel.setLastConversation(conversation);
				}
				Intent intent = new Intent("amp_push.user.chat");
				intent.putExtra("from", conversation.getToWho());
				sendBroadcast(intent);

				HttpRequestAsynTask upload = new HttpRequestAsynTask(this){
					@Override
					protected void doPostExecute(String result) {
						try {
							JSONObject json = new JSONObject(result);
							String id = json.getString("id");
							Log.e("HttpRequestAsynTask", "id" + id);
							conversation.setPicId(id);
							sendMessage(conversation, userModel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				};
				upload.setNeedProgressDialog(false);
				upload.setShowProgressDialog(false);
				StringBuilder sb=new StringBuilder();
				sb.
					append("UPLOAD:")
					.append("file=").append(new File(imagePath))
					.append(";enctype=").append("multipart/form-data");
				upload.execute(new String[]{URL.UPLOAD,sb.toString(),"UTF-8","HTTP_POST"});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					// The bitmap is recycled only when the stream opened; after an earlier failure
					// it is left alone.
					if (null != fos) {
						fos.close();
						bitmap.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 106) {
			// Request 106 reopens the picker with crop extras that ask for the bitmap back; its
			// result arrives as 105. Output is screen width by screen height minus 200, e.g. 720
			// by 1080 on a 720x1280 screen. Returning here keeps the switch below from running.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1.25);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height - 200);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, 105);
			return;
		}

		// The second stage serves the CropImage pipeline: gallery or camera, then crop, then send.
		// Requests 100, 101 and 105 also reach this switch when RESULT_OK, but no case matches
		// them.
		if (RESULT_OK == resultCode) {

			switch (requestCode) {
			case REQUEST_CODE_GALLERY:

				try {
					Log.e("CORPIMAGE", "开始复制图片");
					// Copies the picked content into mFileTemp so the crop screen works on a plain
					// file path rather than a content URI.
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					Log.e("CORPIMAGE", "开始复制图片payh:" + mFileTemp.getPath());
					Log.e("CORPIMAGE", "开始复制图片payh:" + mFileTemp.getName());
					FileOutputStream fileOutputStream = new FileOutputStream(
							mFileTemp);
					Log.e("CORPIMAGE", "开始复制图片FileOutputStream:"
							+ fileOutputStream);
					copyStream(inputStream, fileOutputStream);
					Log.e("CORPIMAGE", "开始复制图片copyStream:");
					fileOutputStream.close();
					inputStream.close();
					Log.e("CORPIMAGE", "开始复制图片成功");
					startCropImage();

				} catch (Exception e) {
					Log.e("CORPIMAGE", "开始复制图片失败");
					Log.e("CORPIMAGE", "Error while creating temp file", e);
				}

				break;
			// CameraActivity was given mFileTemp as its output, so crop starts on that file; the
			// scan broadcast makes the new photo visible to the media store.
			case REQUEST_CODE_TAKE_PICTURE:
				Log.e("回到聊天", "REQUEST_CODE_TAKE_PICTURE");
				startCropImage();

				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mFileTemp)));
				break;
			case REQUEST_CODE_CROP_IMAGE:
				String path = data
						.getStringExtra("image-path");
				Log.e("REQUEST_CODE_CROP_IMAGE",
						"data.getStringExtra(CropImage.IMAGE_PATH)=" + path);

				// The crop result's path only decides whether to go on; the cropped picture is
				// read back from mFileTemp, the path the crop screen was given.
				if (path == null) {
					return;
				}


				Bitmap bitmap = BitmapFactory
						.decodeFile(mFileTemp.getPath());
				if (null == bitmap) {
					return;
				}

				FileOutputStream fos = null;
				try {
					
					String plotPath = Environment.getExternalStorageDirectory()
							+ "/CubeImageCache/sendFiles/";
					File dir = new File(plotPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					plotPath += System.currentTimeMillis();
					imageFile = new File(plotPath);
					if (!imageFile.exists()) {
						try {
							imageFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					fos = new FileOutputStream(imageFile);
					// Re-encodes as PNG at quality 100 into a new timestamped file, so later picks
					// overwriting mFileTemp do not change a picture already queued for upload.
					bitmap.compress(Bitmap.CompressFormat.PNG,100, fos);

					String imagePath = imageFile.getAbsolutePath();
					String fromWho = currentAccount;
					String toWho = jid;
					Log.e("HttpRequestAsynTask", "fromWho=" + fromWho
							+ "   toWho=" + toWho);
					final Conversation conversation = createConversation(
							imagePath, fromWho, toWho, "image");
					if (null == chatManager.getConnection()) {

						Toast.makeText(this, "网络连接出现错误",
								Toast.LENGTH_SHORT).show();
						return;
					}
					conversation.save();
					if (null != userModel) {
						userModel.setLastConversation(conversation);
					}
					Intent intent = new Intent(
							"amp_push.user.chat");
					intent.putExtra("from", conversation.getToWho());
					sendBroadcast(intent);
					
					HttpRequestAsynTask upload = new HttpRequestAsynTask(this){
						@Override
						protected void doPostExecute(String result) {
							try {
								JSONObject json = new JSONObject(result);
								String id = json.getString("id");
								Log.e("HttpRequestAsynTask", "id" + id);
								conversation.setPicId(id);
								sendMessage(conversation, userModel);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					};
					upload.setNeedProgressDialog(false);
					upload.setShowProgressDialog(false);
					StringBuilder sb=new StringBuilder();
					sb.
						append("UPLOAD:")
						.append("file=").append(new File(imagePath))
						.append(";enctype=").append("multipart/form-data");
					upload.execute(new String[]{URL.UPLOAD,sb.toString(),"UTF-8","HTTP_POST"});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (null != fos) {
							fos.close();
							if (null != bitmap) {
								bitmap.recycle();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	}

	private static String sqlLiteral(String value) {
		// Wraps the value in single quotes and doubles any quote inside, so "O'Neil" becomes
		// 'O''Neil'. String.valueOf turns null into the text null, so a null gives the literal
		// 'null' instead of throwing.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private Conversation createConversation(String content, String fromWho,
			String toWho, String type) {
		// user and chater copy fromWho and toWho, which is how the history queries on user and
		// chater find rows sent from this screen.
		Conversation conversation = new Conversation(ChatRoomActivity.this);
		conversation.setContent(content);
		conversation.setFromWho(fromWho);
		conversation.setToWho(toWho);
		conversation.setUser(fromWho);
		conversation.setChater(toWho);
		// Local time is stamped to the second in "yyyy-MM-dd HH:mm:ss" form when the row is built,
		// before any send.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = sdf.format(new Date());
		conversation.setLocalTime(now);
		conversation.setType(type);

		return conversation;
	}

	private void sendMessage(Conversation conversation, UserModel userModel) {
		// Only an existing, connected connection sends; otherwise a toast is shown and the row is
		// neither sent nor saved here.
		if (null != chatManager.getConnection()
				&& chatManager.getConnection().isConnected()) {
			org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
			msg.setFrom(conversation.getFromWho());
			msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
			msg.setTo(conversation.getToWho());
			// The subject carries the type so the receiver can tell voice, text and image bodies
			// apart.
			if (conversation.getType().equals("voice")) {
				msg.setSubject("voice");
				conversation.setType("voice");
				msg.setBody(conversation.getContent());
				chatManager.getConnection().sendPacket(msg);
				// The packet carries the Base64 audio. The saved row then keeps the local
				// recording path instead, so playback reads the file.
				conversation.setContent(myRecAudioFile.getPath());

			} else if (conversation.getType().equals("text")) {
				msg.setSubject("text");
				conversation.setType("text");
				try {
					// The body is the content's bytes in the platform charset, decoded again as
					// UTF-8.
					msg.setBody(new String(conversation.getContent()
							.getBytes(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				chatManager.getConnection().sendPacket(msg);
			} else if (conversation.getType().equals("image")) {
				msg.setSubject("image");
				conversation.setType("image");
				// Image packets carry only the picId returned by the upload, not the picture.
				msg.setBody(conversation.getPicId());
				chatManager.getConnection().sendPacket(msg);
			}
			
			// Image rows were saved and broadcast before their upload began, so only voice and
			// text rows are saved and announced here.
			if (!conversation.getType().equals("image")) {
				conversation.save();
				if (null != userModel) {
					userModel.setLastConversation(conversation);
				}
				Intent intent = new Intent(
						"amp_push.user.chat");
				intent.putExtra("from", conversation.getToWho());
				sendBroadcast(intent);
			}
		
		} else {
			Toast.makeText(this, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("---ChatRoom", "onDestroy");
		super.onDestroy();

		// The receiver is null until one setup path has run, for example while still waiting for
		// the service bind.
		if (null != broadcastReceiver) {
			unregisterReceiver(broadcastReceiver);
		}

	}

	/**
	 * Records into CubeRecorder/VoiceSend with a file named from the peer name, a space and a
	 * formatted time, ending in ".aac". A new recorder is made only when mr is null, so a second
	 * press while recording keeps the first recorder; touch release and onStop clear mr.
	 */
	private synchronized void startRecording(final String chater) {
		
		final File recordDir = new File(Environment
				.getExternalStorageDirectory().getPath()
				+ "/"
				+ "CubeRecorder/VoiceSend");
		
		try {
			if (!recordDir.exists()) {
				recordDir.mkdirs();
			}
			
			try {
				long dateTaken = System.currentTimeMillis();

				if (dateTaken != 0) {
					String title = DateFormat.format("yyyyMMddHHmmssfff",
							dateTaken).toString();
					myRecAudioFile = new File(recordDir + "/" + chater + " "
							+ title + ".aac");
				}
				
				if (mr == null) {
					mr = new MediaRecorder();
					mr.setAudioSource(MediaRecorder.AudioSource.MIC);
					mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mr.setOutputFile(myRecAudioFile.getAbsolutePath());

					// prepare must come after the source, format, encoder and output file are set;
					// any failure here is printed and nothing is recorded.
					mr.prepare();
					mr.start();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		Log.i("KKK", "调用onStop()方法，关闭播放并释放资源");
		// Sends what-code 1 to Player's handler, then stops and releases any running recorder and
		// stops the adapter's playback, so audio does not outlive the visible screen.
		Player.handler.sendEmptyMessage(1);
		if (mr != null) {
			mr.stop();
			mr.release();
			mr = null;
			Log.i("KKK", "调用onStop()方法,释放资源完毕");
		}
		if (null != adapter) {
			adapter.stopPlay();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes an open expression panel and is consumed; only when nothing was hidden
		// does it reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && hideFaceView()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private ServiceConnection notificationServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			// Keeps the bound service in the application, logs in with the stored user name when
			// the service has no connection, then does the same setup as the direct path in
			// onCreate.
			NotificationService myservice = ((NotificationService.NotificationServiceBinder) localBinder)
					.getService();
			application.setNotificationService(myservice);
			XMPPConnection connect = myservice.getChatManager().getConnection();
			System.out.println("-----------" + connect);
			if (null == connect) {
				String username = Preferences.getUserName(Application.sharePref);
				// The stored user name is passed as both arguments of loginChatClient.
				application.loginChatClient(username, username);
			}
			initValues();
			IntentFilter filter = new IntentFilter();
			filter.addAction("amp_push.model.change");
			filter.addAction("amp_push.user.chat");
			filter.addAction("amp_xmpp.connection");
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"amp_push.model.change")) {
						String jid = intent.getStringExtra("jid");

						if (ChatRoomActivity.this.jid.equals(jid)) {
							Log.e("_更新", "3");
							adapter.notifyDataSetChanged();
						}
					} else if (intent.getAction().equals(
							"amp_push.user.chat")) {
						String fromJid = intent.getStringExtra("from");
						if (jid.equals(fromJid)) {
							Conversation conversation = Conversation
									.rawQueryLastSingle(
											context,
											Conversation.class,
											"select * from Conversation where chater = "
													+ sqlLiteral(jid));
							conversations.add(conversation);
							Log.e("_更新", "4");
							Log.e("getView_1",
									System.currentTimeMillis() + "");
							adapter.notifyDataSetChanged();

						}
					} else if (intent.getAction().equals(
							"amp_xmpp.connection")) {
						String status = intent.getStringExtra("status");
						if (status.equals("online")) {
							flowview.setVisibility(View.GONE);
						} else {
							flowview.setVisibility(View.VISIBLE);
						}
					}
				}
			};
			registerReceiver(broadcastReceiver, filter);

			String path = Environment.getExternalStorageDirectory()
					+ "/CubeImageCache/sendFiles/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			path += TEMP_PHOTO_FILE_NAME;
			mFileTemp = new File(path);
			if (!mFileTemp.exists()) {
				try {
					mFileTemp.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.e("------------------------", "文件路径：" + mFileTemp.getPath());

		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the application's service so a later onCreate binds again.
			application.setNotificationService(null);
		}
	};
	private XmppManager chatManager;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Request codes for the gallery, camera and CropImage flow; they are kept apart from 2, 3 and
	 * 100 to 106, which onActivityResult handles earlier.
	 */
	public static final int REQUEST_CODE_GALLERY = 241;
	public static final int REQUEST_CODE_TAKE_PICTURE = 242;
	public static final int REQUEST_CODE_CROP_IMAGE = 243;
	
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	private  File mFileTemp;


	@SuppressLint("HandlerLeak")
	Handler voiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_LOAD_HISTORY:
				@SuppressWarnings("unchecked")
				List<Conversation> newConversation = (List<Conversation>) msg.obj;

				if (null == newConversation || newConversation.isEmpty()) {
					hasMoreHistory = false;
					headLayout.setVisibility(View.GONE);
				} else {
					// A page shorter than DEFAULT_MSG_COUNT means the oldest row has been reached.
					// No further loads are tried and the loading header is hidden.
					if(newConversation.size()<DEFAULT_MSG_COUNT){
						hasMoreHistory = false;
						headLayout.setVisibility(View.GONE);
						// Each page is in ascending order, so inserting from last to first at
						// index 0 keeps it in order. Example: page [A,B,C] on list [D,E] gives
						// [C,D,E], then [B,C,D,E], then [A,B,C,D,E].
						for (int i = newConversation.size() - 1; i >= 0; --i) { 
							conversations.add(0, newConversation.get(i));
						}
						Log.e("_更新", "1");
						adapter.notifyDataSetChanged();
					}
					else{
						for (int i = newConversation.size() - 1; i >= 0; --i) {
							conversations.add(0, newConversation.get(i));
						}
						Log.e("_更新", "2");
						adapter.notifyDataSetChanged();
					}
				}

				// Cleared only here, after the page is merged, so the next top-of-list scroll can
				// start another load.
				isLoading = false;
				break;
			case RECORD_END:
				if (null != dialog) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				break;
			case RECORD_START:
				if (null != dialog) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				break;
			case RECORD_ING:
				// Maps the recorder's peak amplitude (0 to 32767) to wave levels 1 to 11. Example:
				// 6000 is over 5000 but not over 8000, so level 6; 300 gives level 1.
				int amplitude = msg.arg1;
				if (amplitude > 28000) {
					wave.getDrawable().setLevel(11);
				} else if (amplitude > 23000) {
					wave.getDrawable().setLevel(10);
				} else if (amplitude > 17000) {
					wave.getDrawable().setLevel(9);
				} else if (amplitude > 13000) {
					wave.getDrawable().setLevel(8);
				} else if (amplitude > 8000) {
					wave.getDrawable().setLevel(7);
				} else if (amplitude > 5000) {
					wave.getDrawable().setLevel(6);
				} else if (amplitude > 3500) {
					wave.getDrawable().setLevel(5);
				} else if (amplitude > 2000) {
					wave.getDrawable().setLevel(4);
				} else if (amplitude > 1000) {
					wave.getDrawable().setLevel(3);
				} else if (amplitude > 400) {
					wave.getDrawable().setLevel(2);
				} else {
					wave.getDrawable().setLevel(1);
				}
				break;
			case RECORD_SHORT:
				break;
			case PIC_TAG:
				// Asks a system crop for a 300x300 square returned as data; the result comes back
				// with request code 2.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(null, "image/*");
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 300);
				cropIntent.putExtra("outputY", 300);
				cropIntent.putExtra("return-data", true);
				cropIntent.putExtra("noFaceDetection", true);
				ChatRoomActivity.this.startActivityForResult(cropIntent, 2);
				break;
				 
			case IMAGE_TAG:
				Intent intent=new Intent();
				// Forwards the "image" parcelable from the message bundle to the detail screen;
				// its result comes back with request code 3.
				intent.putExtra("image",(Parcelable)msg.getData().getParcelable("image"));
				intent.setClass(ChatRoomActivity.this, PicutureDetailActivity.class);
				ChatRoomActivity.this.startActivityForResult(intent, 3);	
				break;
				}
		}
	};
	
	/**
	 * Set in onScroll before the loader thread starts and cleared in mHandler after the page is
	 * merged, so only one load is in flight at a time.
	 */
	private volatile boolean isLoading;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Loads when not already loading, history remains, the user is dragging or flinging,
			// and the header at position 0 is the first visible item.
			if (!isLoading && hasMoreHistory) {
				if ((SCROLL_STATE_FLING == mScrollState || SCROLL_STATE_TOUCH_SCROLL == mScrollState)
						&& 0 == firstVisibleItem) {
					// Checks isLoading again under the class lock so two scroll callbacks cannot
					// both start a thread.
					synchronized (ChatRoomActivity.class) {
						if (!isLoading) {
							isLoading = true;
							new Thread() {
								public void run() {
									// Takes the newest DEFAULT_MSG_COUNT rows older than what is
									// shown, then re-sorts them ascending. The offset is the number
									// of rows shown, including those sent or received since opening.
									String sql ="select * from (select * from Conversation where chater="
											+ sqlLiteral(jid)
											+ " and user="
											+ sqlLiteral(currentAccount)
											+ " order by Id desc limit "
											+ DEFAULT_MSG_COUNT
											+ " offset "
											+ conversations.size()
											+ ") order by Id ASC";
									System.out.println("sql-->" + sql);
									List<Conversation> newConversation = Conversation
											.rawQuery(ChatRoomActivity.this,
													Conversation.class,
													sql);


									searchMsgTimes = searchMsgTimes + 1;

									// The page goes back to mHandler, so the shared list and the
									// adapter are changed only on the main thread.
									Message message = mHandler.obtainMessage();
									message.obj = newConversation;
									message.what = WHAT_LOAD_HISTORY;
									mHandler.sendMessage(message);
								}
							}.start();
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only records the state; onScroll reads it to tell user scrolling from layout passes.
			mScrollState = scrollState;
		}
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.chat_room_flowview:
				Intent i = new Intent();
				i.setClass(ChatRoomActivity.this, PushSettingActivity.class);
				startActivity(i);
				break;
			case R.id.title_barleft:
				// The title bar's left button closes the screen, running a garbage collection
				// request first.
				System.gc();
				ChatRoomActivity.this.finish();
				break;
			case R.id.chat_btn_sendcontent:
				// An offline login blocks sending; an empty input is ignored without clearing
				// anything.
				if (application.getLoginType() == Application.LOGIN_OUTLINE) {
					Toast.makeText(ChatRoomActivity.this, "离线登录无法使用该功能",
							Toast.LENGTH_SHORT).show();
				} else {

					String content = edittext.getText().toString();
					String fromWho = currentAccount;
					String toWho = jid;
					if (!TextUtils.isEmpty(content)) {
						// The input is cleared and the keyboard hidden before the send, so the
						// text is gone even if sendMessage then reports a failed connection.
						edittext.setText("");

						edittext.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								edittext.getWindowToken(), 0);

						Conversation conversation = createConversation(content,
								fromWho, toWho, "text");
						sendMessage(conversation, userModel);
					}
				}
				break;
			case R.id.chat_plus_btn:
				// Toggles the module panel; opening it also closes the expression panel so the two
				// never show together.
				if (local_module_layout.isShown()) {
					local_module_layout.setVisibility(View.GONE);
				} else {
					local_module_layout.setVisibility(View.VISIBLE);
					hideFaceView();
				}
				break;
			case R.id.chat_btn_change:

				// Switches to voice mode: hides the keyboard, the plus button and both panels.
				// Switching back restores the input row and the plus button only.
				if (changeButtonStatus == CHANGE_KEYBOARD) {
					changeButton.setBackgroundResource(R.drawable.xmpp_text);
					changeButtonStatus = CHANGE_VOICE;
					layout_voice.setVisibility(View.VISIBLE);
					layout_keyboard.setVisibility(View.GONE);

					edittext.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					chat_plus_btn.setVisibility(View.GONE);
					local_module_layout.setVisibility(View.GONE);

					hideFaceView();

				} else if (changeButtonStatus == CHANGE_VOICE) {
					changeButton.setBackgroundResource(R.drawable.xmpp_voice);
					changeButtonStatus = CHANGE_KEYBOARD;
					layout_voice.setVisibility(View.GONE);
					layout_keyboard.setVisibility(View.VISIBLE);

					chat_plus_btn.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	public boolean hideFaceView() {
		// Returns true only when it actually hid the expression panel, which lets onKeyDown
		// consume back only in that case.
		boolean result = false;
		if (local_ex_layout != null
				&& local_ex_layout.getVisibility() == View.VISIBLE) {
			local_ex_layout.setVisibility(View.GONE);
			result = true;
		}
		return result;
	}

	class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Marks the selected page's dot as current and resets every other dot.
		 */
		public void onPageSelected(int position) {

			pageviews[position].setBackgroundResource(R.drawable.page_current);
			for (int i = 0; i < pageviews.length; i++) {
				if (position != i) {
					pageviews[i].setBackgroundResource(R.drawable.page_others);
				}
			}
		}

	}

	private void createExpressionPageView() {
		mListViews = new ArrayList<View>();
		pagerAdapter = new MyPagerAdapter(mListViews);
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		// One 20x20 indicator dot is added per expression page, with the first marked current, to
		// match the pager's first page.
		int page = ExpressionUtil.getInstance().getPage();
		pageviews = new View[page];
		for (int i = 0; i < pageviews.length; i++) {

			View indicator = new View(this);
			indicator.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			pageviews[i] = indicator;
			if (i == 0) {
				pageviews[i].setBackgroundResource(R.drawable.page_current);
			} else {
				pageviews[i].setBackgroundResource(R.drawable.page_others);
			}
			group.addView(pageviews[i]);

		}
		for (int i = 0; i < page; i++) {
			GridView gridView = createGridView(i);
			// Index of this page's first expression in ExpressionUtil; with a page length of 20,
			// page 2 starts at 40.
			final int start = i * ExpressionUtil.getInstance().getLength();
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final int selection = edittext.getSelectionStart();
					// the last cell of each page is the delete key
					if (position > ExpressionUtil.getInstance().getLength() - 1) {
						String str = edittext.getText().toString();

						if (selection > 0) {
							String lastChar = str.substring(selection - 1, selection);
							// When the cursor follows "]", the last expression code before the
							// cursor is removed whole. Example: "hi[/:ab]" with the cursor at the
							// end deletes the 6 characters of "[/:ab]" and leaves "hi".
							if ("]".equals(lastChar)) {
								String zhengze = "\\[/:[^\\]]+\\]";
								String sub = str.substring(0, selection);
								Pattern expressionPattern = Pattern.compile(zhengze,
										Pattern.CASE_INSENSITIVE);
								Matcher matcher = expressionPattern.matcher(sub);
								String lastCode = null;
								// find is repeated until the matcher has read to the end, so
								// lastCode ends up as the last code in the text before the cursor.
								while (!matcher.hitEnd()) {
									if (matcher.find()) {
										lastCode = matcher.group();
									}
								}
								if (lastCode != null) {
									int start = selection - lastCode.length();
									int end = selection;
									Editable editable = edittext.getText();
									editable.delete(start, end);
								}

							} else {
								Editable editable = edittext.getText();
								editable.delete(selection - 1, selection);
							}
						}
					} else if (start + position < ExpressionUtil.EXPRESSION_LENGTH) {
						ExpressionUtil.ExpressionElement ee = ExpressionUtil
								.getInstance().getExpressionElement(start + position);
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), ee.getId());
						// The inserted text is the expression code with an image span over it, so
						// the box shows the picture while the sent text keeps the code.
						ImageSpan imageSpan = new ImageSpan(
								ChatRoomActivity.this, bitmap);
						SpannableString spannableString = new SpannableString(
								ee.getCode());
						spannableString.setSpan(imageSpan, 0, ee.getCode()
								.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Inserts at the cursor when it is inside the text, and appends otherwise.
						if (selection < edittext.length()) {
							edittext.getText().insert(selection, spannableString);
						} else {
							edittext.append(spannableString);
						}
					}
				}
			});
			mListViews.add(gridView);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	private GridView createGridView(int currentPageNumber) {
		GridView view = new GridView(this);

		// Each page's grid is bound through SimpleAdapter from the "image" key to the cell's image
		// view, nine columns wide.
		List<Map<String, Object>> listItems = ExpressionUtil.getInstance()
				.getImageIdList(currentPageNumber);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell,
				new String[] { "image" }, new int[] { R.id.image });
		view.setAdapter(simpleAdapter);
		view.setNumColumns(9);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);

		return view;
	}

	
	private File myRecAudioFile = null;
	private MediaRecorder mr;

	
	private void takePicture() {

		Intent intent = new Intent(this,CameraActivity.class);
       
            try {
                Environment.getExternalStorageState();
                // The camera writes into mFileTemp, which the camera result then passes to the
                // crop screen; if no activity can take the intent, this is only logged.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(mFileTemp));
                startActivityForResult(intent,  REQUEST_CODE_TAKE_PICTURE);
            } catch (ActivityNotFoundException e) {
                Log.d("CORPIMAGE","cannot take picture", e);

            }
        
	}
	
    private void openGallery()
    {       
            Intent photoPickerIntent 
                = new Intent(Intent.ACTION_PICK);
            // A system picker for images; the chosen URI comes back under REQUEST_CODE_GALLERY.
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }    
    
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        // Rebuilds the temp path when mFileTemp is null, without creating the file, so the crop
        // screen always gets a path.
        if(null == mFileTemp){
    		String path = Environment.getExternalStorageDirectory()
    				+ "/CubeImageCache/sendFiles/";
    		File dir = new File(path);
    		if (!dir.exists()) {
    			dir.mkdirs();
    		}
    		path += TEMP_PHOTO_FILE_NAME;
    		mFileTemp = new File(path);
    	}
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);

        // Asks the crop screen for a 3:2 aspect with scaling; the result comes back under
        // REQUEST_CODE_CROP_IMAGE.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);

        Log.e("CORPIMAGE", "启动裁剪");
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    
	}
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

            // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so
            // the caller must close both.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
            }
    }
    boolean onlyoneTouch = false;
    /**
     * Set on press; the release compares against it to reject recordings of 500 ms or less.
     */
    private long recordStartTime = 0;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
			// An offline login consumes every touch on the voice button without recording.
			if (application.getLoginType() == Application.LOGIN_OUTLINE) {
				Toast.makeText(ChatRoomActivity.this, "离线登录无法使用该功能",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			try {
				// Move events are consumed without action, so only down starts a recording, and up
				// or cancel stops it.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}

				if (null != userModel) {
					Log.e("--------===", userModel.getJid() + "userModel在线提示"
							+ userModel.getStatus());
				}
				// Presses are refused when the peer is offline, with the toast shown only on down.
				// When userModel is null this check throws, the catch prints it, and the press
				// goes on to record.
				if (UserStatus.USER_STATE_OFFLINE == userModel.getStatus()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Toast.makeText(ChatRoomActivity.this, "用户处于离线状态不支持发送离线语音",
								Toast.LENGTH_SHORT).show();
						
					}
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
            // Press: show the overlay, note the start time, start recording under the peer's name,
            // and start the thread that animates the wave.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               mHandler.sendEmptyMessage(RECORD_START); 
               recordStartTime = System.currentTimeMillis();
               startRecording(null != userModel ? userModel.getName() : userName);
               voiceButton.setBackgroundResource(R.drawable.chatroom_voice_button_click);
            	isStart.set(true);
               new Thread(ampTask).start();
            }
            // A press the system cancels (the touch is taken away) ends like a release.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
              mHandler.sendEmptyMessage(RECORD_END);
              isStart.set(false);
              voiceButton.setBackgroundResource(R.drawable.chatroom_voice_button);
    		// reset then release frees the recorder and sets mr to null, so the next press builds
    		// a new one.
    		if (null != mr) {
    			mr.reset();
    			mr.release();
    			mr = null;
    		}
              
            // A hold over 500 ms sends the file Base64-encoded as a voice message; 300 ms, for
            // example, deletes the file and asks the user to record again.
            if(System.currentTimeMillis() - recordStartTime > 500){
       			Toast.makeText(ChatRoomActivity.this, "录制成功", Toast.LENGTH_SHORT).show();
    			String fromWho = currentAccount;
    			String toWho = jid;
    			String base64=Base64.encodeFromFile(myRecAudioFile.getPath());
    			
    			final Conversation conversation = createConversation(base64, fromWho,
    					toWho, "voice");


    			sendMessage(conversation, userModel);
    			
    			}else{
    				if(myRecAudioFile.exists()){
    					myRecAudioFile.delete();
    				}
    				Toast.makeText(ChatRoomActivity.this, "录制时间过短，请重新录制", Toast.LENGTH_SHORT).show();
    			}
    			
            }
    			return true;
    		}
    	
    };
    
    public int getAmplitude() {  
        // Returns 0 once the recorder is released, so a wave update that comes late shows level 1.
        return (mr != null ? mr.getMaxAmplitude() : 0);  
           
    } 
    
    /**
     * Shared between the touch handler and the amplitude thread: set on press and cleared on
     * release.
     */
    private AtomicBoolean isStart=new AtomicBoolean(false);
    // polls the recorder amplitude to animate the wave indicator
    private Runnable ampTask=new Runnable() {
		
		@Override
		public void run() {
			try {
				// Sends a RECORD_ING message about every 150 ms; clearing isStart ends the loop
				// once the current sleep finishes.
				while (isStart.get()) {
					if(isStart.get()){
						 Message msg =mHandler.obtainMessage();
						msg.arg1=getAmplitude();
						msg.what=RECORD_ING;
						mHandler.sendMessage(msg);
					}					
					Thread.sleep(150);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
}
