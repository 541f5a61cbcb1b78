/*
 * Shows the user's friends in three tabs (recent contacts, all friends by group, and collected
 * friends) plus a search list, and keeps them in step with the push model. onCreate binds the
 * views, starts the friend query and the collected-friends request when connected, then loads data
 * and checks a tab. Checking a tab swaps in one of three fragments, whose onCreateView calls back
 * into initRecentlyViews, initGroupViews or initCollectedViews to bind its list. A broadcast
 * receiver copies presence, read state and sex into the shared groupData, collectedFriends and
 * recentlyFriends and notifies the adapters. Typing in the search box posts messages to a handler
 * that switches between the friend lists and a search list filled by a worker thread.
 */
package com.selnotro.cube.chat.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.ImBaseActivity;
import com.selnotro.cube.activity.PushSettingActivity;
import com.selnotro.cube.chat.chatroom.ChatRoomActivity;
import com.selnotro.cube.chat.collected.CollectedAdapter;
import com.selnotro.cube.chat.collected.CollectedFriends;
import com.selnotro.cube.chat.collected.RecentlyAdapter;
import com.selnotro.cube.chat.search.SearchFriendActivity;
import com.selnotro.cube.chat.search.SearchFriendAdapter;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.view.URL;
import com.selnotro.push.client.PresencePacketListener;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.SharedUserModel;
import com.selnotro.push.model.UserModel;
import com.selnotro.push.model.UserStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragments below are public static classes, so that the system can re-create them after a
 * rotation or a process restore; they reach the activity's init methods through getActivity().
 */
@SuppressLint("ValidFragment")
public class GroupActivity extends ImBaseActivity {

	/**
	 * Registered in onCreate for three actions and unregistered only in onDestroy, so lists keep
	 * updating while the activity is paused.
	 */
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Group list from IMModelManager; the child click listener indexes into it by group and child
	 * position.
	 */
	private List<GroupModel> groupData = null;
	
	private GroupAdapter adapter ;
	
	private RecentlyAdapter recentlyAdapter;
	
	private CollectedAdapter collectedAdapter;
	
	private RelativeLayout flowview;
	
	private Button titlebar_left;
	
	private Button titlebar_right;
	
	private TextView titlebar_content;
	
	private ProgressDialog dialog;
	
	private EditText app_search_edt;
	
	private Button searchBtn;
	
	private ImageView app_search_close ;
	
	private ExpandableListView exlistview;
	
	private ListView recentlyListView;
	
	private ListView collectedListView;
	
	private ListView searchListView;
	
	private SearchFriendAdapter searchFriendAdapter;
	
	private List<UserModel> searchFriendList;
	
	/**
	 * Collected friends keyed by jid, shared by all three adapters; the model-change and chat
	 * broadcasts refresh their status in place.
	 */
	private Map<String,UserModel> collectedFriends = null;
	
	/**
	 * At most ten SharedUserModel rows with a lastDate, newest first, loaded by queryLastDateSQL.
	 */
	private List<UserModel> recentlyFriends = null;
	
	/**
	 * "limit 0,10" skips no rows and returns up to ten; rows whose lastDate is null are never
	 * shown as recent.
	 */
	final String queryLastDateSQL = "select * from SharedUserModel where lastDate is not null order by lastDate desc limit 0,10";
	
	// 最近联系、所有好友和收藏的FRAGMENT
	FriendRecentlyFragment fr_fragment ;
	/**
	 * Each tab fragment is created on its first selection and reused afterwards.
	 */
	FriendAllFragment fa_fragment ;
	FriendCollectFragment fc_fragment ;
	
	// 切换RadioGroup的布局
	RadioGroup radioTab;
	
	// 加载进度条
	private ProgressBar new_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_group);

		initValues();

		// 实现RadioGroup事件的处理
		final FragmentManager manager = getFragmentManager();
		radioTab = (RadioGroup) findViewById(R.id.choice_group);
		radioTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Last handled id; the starting -1 means no tab has been handled yet. The -1 that
			// clearCheck reports matches it and is skipped.
			int bufferCheckID = -1;

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only logs whether the group's checked id matches the reported one.
				if (group.getCheckedRadioButtonId() == checkedId) {
					Log.e("onCheckedChanged", "checkedId相等" + checkedId);
				} else {
					Log.e("onCheckedChanged", "checkedId部相等");
				}
				// 防止点击自已防止不必要的操作。
				if (bufferCheckID != checkedId) {
					bufferCheckID = checkedId;

					// Each branch creates its fragment once, removes whatever holds the shared
					// tag, replaces the container content and sets the title.
					if (checkedId == R.id.friend_recently) {
						if (fr_fragment == null) {
							fr_fragment = new FriendRecentlyFragment();
						}

						FragmentTransaction transaction = manager.beginTransaction();
						// All three tabs use the one tag "Framgment", so the lookup finds
						// whichever tab fragment is currently shown.
						if (manager.findFragmentByTag("Framgment") != null) {
							transaction.remove(manager.findFragmentByTag("Framgment"));
							Log.e("FragmentTransaction", "FragmentTransaction_R不为空");
						} else {
							Log.e("FragmentTransaction", "FragmentTransaction_R为空");
						}
						transaction.replace(R.id.realtabcontent, fr_fragment, "Framgment");
						transaction.commit();

						titlebar_content.setText("最近联系好友");
					} else if (checkedId == R.id.friend_all) {
						if (fa_fragment == null) {
							fa_fragment = new FriendAllFragment();
						}

						FragmentTransaction transaction = manager.beginTransaction();
						if (manager.findFragmentByTag("Framgment") != null) {
							transaction.remove(manager.findFragmentByTag("Framgment"));
							Log.e("FragmentTransaction", "FragmentTransaction_A不为空");
						} else {
							Log.e("FragmentTransaction", "FragmentTransaction_A为空");
						}
						transaction.replace(R.id.realtabcontent, fa_fragment, "Framgment");
						transaction.commit();

						titlebar_content.setText("所有好友");

					} else if (checkedId == R.id.friend_collect) {

						if (fc_fragment == null) {
							fc_fragment = new FriendCollectFragment();
						}

						FragmentTransaction transaction = manager.beginTransaction();
						if (manager.findFragmentByTag("Framgment") != null) {
							transaction.remove(manager.findFragmentByTag("Framgment"));
							Log.e("FragmentTransaction", "FragmentTransaction_C不为空");
						} else {
							Log.e("FragmentTransaction", "FragmentTransaction_C为空");
						}
						transaction.replace(R.id.realtabcontent, fc_fragment, "Framgment");
						transaction.commit();

						titlebar_content.setText("收藏的好友");

					}
				}
			}
		});

		// Must follow setting the listener, because its radioTab.check fires the listener that
		// commits the first fragment. Since commit is asynchronous, the fragment's view is built
		// after the data below is loaded.
		initAllQueryData();

		IntentFilter filter = new IntentFilter();
		filter.addAction("amp_push.model.change");
		filter.addAction("amp_push.user.chat");
		filter.addAction("amp_xmpp.connection");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Model change: hide both progress indicators, re-sort, apply sexes from
				// sexJidMap, sync the collected and recent copies, then notify all three adapters.
				if (intent.getAction().equals("amp_push.model.change")) {
					
					if (dialog!=null&&dialog.isShowing()) {
						dialog.dismiss();
					}
					
					if (new_progressBar.isShown()) {
						new_progressBar.setVisibility(View.GONE);
					}
					
					IMModelManager.instance().sortAllOnlineUser();

					groupData = IMModelManager.instance().getGroups();

					// 根据性别映射更新好友的性别
					final Application app = (Application) getApplicationContext();
					// Only users whose jid is in sexJidMap are updated; the others keep their
					// current sex.
					for (GroupModel group : groupData) {
						for (UserModel user : group.getList()) {
							if (app.sexJidMap.containsKey(user.getJid())) {
								user.setSex(app.sexJidMap.get(user.getJid()));
							}
						}
					}
					
					// The collected and recent objects are loaded separately from the group model,
					// so status, read flag and sex are copied across before the lists are redrawn.
					synchronousData(collectedFriends.values());
					synchronousData(recentlyFriends);

					IMModelManager.instance().sortAllOnlineUserMap(collectedFriends);

					groupData = IMModelManager.instance().getGroups();

					Log.e("PUSH_MODEL_CHANGE_ACTION","广播PUSH_MODEL_CHANGE_ACTION");
					adapter.notifyDataSetChanged();

					recentlyAdapter.notifyDataSetChanged();

					collectedAdapter.notifyDataSetChanged();
					
					// 在后台将性别数据写入数据库
					if (Application.dbTaskExecuted) {
						// This runs only while Application.dbTaskExecuted is true. The worker sets
						// it false after writing, so later model-change broadcasts skip the write
						// until the flag is set again.
						final SQLiteDatabase db = app.getDatabaseManager().getDB();
						new AsyncTask<String, Integer, String>() {
							@Override
							protected String doInBackground(String... params) {
								// Each entry updates both tables, with the value as sex and the
								// key as jid, matching the order of the placeholders.
								for(Map.Entry<String,String> entry : app.sexJidMap.entrySet()){
									String sql = "update SharedUserModel set sex=? where jid=?";
									String sqlCommon = "update CommonUserModel set sex=? where jid=?";
									Object[] args = new Object[] { entry.getValue(), entry.getKey() };
									db.execSQL(sql, args);
									db.execSQL(sqlCommon, args);
								}
								Application.dbTaskExecuted = false;
								return null;
							}
						}.execute();
					}
				}

				// A chat broadcast syncs and redraws without reloading groups or applying sexes.
				if (intent.getAction().equals("amp_push.user.chat")) {
					
					Log.e("PUSH_USER_CHAT_ACTION","广播PUSH_USER_CHAT_ACTION");

					synchronousData(collectedFriends.values());
					
					synchronousData(recentlyFriends);

					IMModelManager.instance().sortAllOnlineUserMap(collectedFriends);

					adapter.notifyDataSetChanged();

					recentlyAdapter.notifyDataSetChanged();

					collectedAdapter.notifyDataSetChanged();

				} else if (intent.getAction().equals("amp_xmpp.connection")) {
					// 这里是连接xmpp服务器时发布的广播
					String status = intent.getStringExtra("status");

					// Any status other than "online" counts as offline: the banner is shown and
					// every grouped user is marked offline. Only the group adapter is notified, so
					// recent and collected rows keep their status until the next sync.
					if (status.equals("online")) {
						flowview.setVisibility(View.GONE);

					} else {
						flowview.setVisibility(View.VISIBLE);

						Log.e("-------Group-----", "离线");

						groupData = IMModelManager.instance().getGroups();

						for (GroupModel group : groupData) {
							for (UserModel user : group.getList()) {
								user.setStatus(UserStatus.USER_STATE_OFFLINE);
							}
						}
						adapter.notifyDataSetChanged();
					}

				}
			}
		};
		registerReceiver(broadcastReceiver, filter);
	}
	

	/**
	 * For each friend whose jid IMModelManager knows, presence from
	 * PresencePacketListener.stateMap is written to both the friend and the model user. The read
	 * flag, the last conversation (only when non-null) and the sex are then copied from the model.
	 * Friends unknown to the model are left untouched; for example, a recent contact no longer in
	 * the roster keeps the status it was loaded with.
	 */
	private void synchronousData(Collection<UserModel> collection){
		for (UserModel friend : collection) {
			String jid = friend.getJid();
			UserModel userModel = IMModelManager.instance().getUserModel(jid);
			if (userModel != null) {
				if (PresencePacketListener.stateMap.containsKey(jid)) {
					friend.setStatus(PresencePacketListener.stateMap.get(jid));
					userModel.setStatus(PresencePacketListener.stateMap.get(jid));
				}
				friend.setIsRead(userModel.getIsRead());
				if (userModel.getLastConversation()!=null) {
					friend.setLastConversation(userModel.getLastConversation());
				}
				
				//强化sex的改变
				friend.setSex(userModel.getSex());
				
			}
		}
	}
	
	/**
	 * Binds the title bar, progress bar and offline banner. When a live connection exists it
	 * starts the friend query and the collected-friends request; otherwise it shows the banner.
	 * The search widgets are bound in both cases.
	 */
	public void initValues() {
		titlebar_left = (Button) findViewById(R.id.title_barleft);
		titlebar_left.setOnClickListener(clickListener);

		titlebar_right = (Button) findViewById(R.id.title_barright);
		titlebar_right.setVisibility(View.GONE);

		new_progressBar = (ProgressBar) findViewById(R.id.new_progressBar);
		new_progressBar.setVisibility(View.VISIBLE);
		
		titlebar_content = (TextView) findViewById(R.id.title_barcontent);
		titlebar_content.setText("即时通讯");

		flowview = (RelativeLayout) findViewById(R.id.chat_group_flowview);
		flowview.setOnClickListener(clickListener);

		if (application.getChatManager().getConnection() != null
				&& application.getChatManager().getConnection().isConnected()) {
			flowview.setVisibility(View.GONE);

			// The dialog is dismissed at once but kept in the field, so FriendQueryTask receives
			// it and onPause or the model-change receiver can close it if it is showing.
			dialog = ProgressDialog.show(this, "", "数据查询中");
			dialog.setCancelable(true);
			dialog.dismiss();

			FriendQueryTask task = new FriendQueryTask(application, dialog);
			task.setNeedProgressDialog(false);
			task.setLockScreen(false);
			
			// Application.taskExecuted is static, so the query runs only on the first entry while
			// it is false. Later entries hide the progress bar at once instead of waiting for a
			// model-change broadcast.
			if (!Application.taskExecuted) {
				task.execute();
				Application.taskExecuted = true;
			}else{
				new_progressBar.setVisibility(View.GONE);
			}			
			
			// 请求服务器加载收藏好友到数据库
			HttpRequestAsynTask collectedFriendTask = new HttpRequestAsynTask(this) {
				@Override
				protected void doPostExecute(String result) {

					Log.e("collectedFriendTask", String.valueOf(result));
					super.doPostExecute(result);
					// The result is read as a JSON array of objects with jid, username and sex.
					// Each object is saved and put into a new map keyed by jid, so a duplicate jid
					// keeps its last entry. A null result changes nothing, while an empty array
					// still clears the collected data. A JSONException stops the loop after the
					// rows before it have been saved.
					try {
						if (result != null) {

							JSONArray jsonary = new JSONArray(result);

							int length = jsonary.length();

							Map<String, UserModel> collecteds = new HashMap<String, UserModel>();
							if (length != 0) {
								for (int i = 0; i < jsonary.length(); i++) {
									JSONObject json = jsonary.getJSONObject(i);
									CollectedFriends collectfriend = new CollectedFriends(context);
									collectfriend.setJid(json.getString("jid"));
									collectfriend.setName(json.getString("username"));
									collectfriend.setSex(json.getString("sex"));
									collectfriend.save();
									collecteds.put(collectfriend.getJid(), collectfriend);
								}
							}
							
							// Clearing before init makes the server list replace the collected
							// data rather than merge with it.
							IMModelManager.instance().cleanCollectedData();
							IMModelManager.instance().initCollected(collecteds);		
							if (recentlyAdapter != null) {
								
								Log.e("\\\\\\\\\\\\\\\\=>", "更新recentlyFriends");
								
								recentlyAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			};
			String url = URL.CHATSHOW + "/"
					+ Preferences.getUserName(Application.sharePref) + "@"
					+ application.getChatManager().getConnection().getServiceName();
			collectedFriendTask.execute(url, "", "UTF-8", "HTTP_GET");
		} else {
			
			// 连接服务器中断。
			new_progressBar.setVisibility(View.GONE);
			flowview.setVisibility(View.VISIBLE);
			
		}

		app_search_edt = (EditText) findViewById(R.id.app_search_edt);
		app_search_edt.addTextChangedListener(textWatcher);

		searchBtn = (Button) findViewById(R.id.app_search_btn);
		searchBtn.setOnClickListener(clickListener);

		app_search_close = (ImageView) findViewById(R.id.app_search_close_chat);
		app_search_close.setOnClickListener(clickListener);
		app_search_close.setVisibility(View.GONE);

		// The search adapter wraps the application's list object, and the handler changes that
		// same list in place with clear and addAll so the adapter sees the changes.
		searchListView = (ListView) findViewById(R.id.searchList);
		searchFriendList = application.getSearchFriendList();
		searchFriendAdapter = new SearchFriendAdapter(this, searchFriendList);
		searchListView.setAdapter(searchFriendAdapter);
		searchListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Loads, syncs and sorts the shared data, then checks the recent tab when there is at least
	 * one recent row and the all-friends tab otherwise. The adapters are built here so the
	 * receiver can notify them before any fragment has bound its own.
	 */
	public void initAllQueryData() {

		groupData = IMModelManager.instance().getGroups();

		collectedFriends = IMModelManager.instance().getCollectedData();
		synchronousData(collectedFriends.values());

		recentlyFriends = SharedUserModel.rawQuery(this, SharedUserModel.class,queryLastDateSQL);
		synchronousData(recentlyFriends);

		IMModelManager.instance().sortAllOnlineUserMap(collectedFriends);

		if (recentlyFriends != null && recentlyFriends.size() != 0) {
			radioTab.clearCheck();
			radioTab.check(R.id.friend_recently);
			Log.e("\\\\\\\\\\\\\\\\=>", "recentlyFriends.szie="+recentlyFriends.size());
		} else {
			radioTab.clearCheck();
			radioTab.check(R.id.friend_all);
			Log.e("\\\\\\\\\\\\\\\\=>", "recentlyFriends2all.szie="+recentlyFriends.size());
		}

		// The init*Views methods replace these adapters once the fragments build their views; the
		// receiver notifies whichever instance is current.
		adapter = new GroupAdapter(this, groupData, collectedFriends);
		recentlyAdapter = new RecentlyAdapter(this, recentlyFriends, collectedFriends);
		collectedAdapter = new CollectedAdapter(this, collectedFriends);
	}

	// 点击事件监听器
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			// The offline banner opens the push settings screen.
			case R.id.chat_group_flowview:
				intent = new Intent();

				intent.setClass(GroupActivity.this, PushSettingActivity.class);

				startActivity(intent);

				break;
			case R.id.app_search_btn:
				startActivity(new Intent(GroupActivity.this, SearchFriendActivity.class));
				break;
			case R.id.app_search_close_chat:

				// Clearing the text fires the TextWatcher, which posts 1 and then 0, leaving the
				// friend lists visible and the search list empty.
				app_search_edt.setText("");

				break;
			case R.id.title_barleft:
				System.gc();

				// Leaves this screen from the title bar's left button.
				finish();

				break;
			default:
				break;
			}

		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent;

			// The position indexes searchFriendList, the list the search adapter shows. A jid
			// already in the user map opens its chat room; any other jid leads to the add-friend
			// dialog.
			String jid = searchFriendList.get(position).getJid();

			UserModel user = IMModelManager.instance().getUserModel(jid);

			Map<String, UserModel> userMap = IMModelManager.instance().getUserMap();

			if (userMap.containsKey(jid)) {
				intent = new Intent();

				intent.putExtra("jid", user.getJid());
				intent.setClass(GroupActivity.this, ChatRoomActivity.class);
				 startActivity(intent);
			} else {
				showAddFriendDialog(jid);
			}

		}
	};

	AdapterView.OnItemClickListener collectedFriendClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent intent;
			List<UserModel> ulist = new ArrayList<UserModel>();
			// The values are copied on each click, so the position is looked up in the map's
			// current value order.
			ulist.addAll(collectedFriends.values());
			UserModel user = ulist.get(position);
			if (user != null) {
				intent = new Intent();

				intent.putExtra("jid", user.getJid());
				intent.setClass(GroupActivity.this, ChatRoomActivity.class);
				startActivity(intent);
			}

		}
	};

	AdapterView.OnItemClickListener recentlyFriendClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent intent;

			// The position indexes recentlyFriends, which initRecentlyViews reloads each time the
			// recent tab builds its view.
			UserModel user = recentlyFriends.get(position);
			if (user != null) {
				intent = new Intent();

				intent.putExtra("jid", user.getJid());
				intent.setClass(GroupActivity.this, ChatRoomActivity.class);
				startActivity(intent);
			}
		}
	};

	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {

			Intent intent;

			// Returning false reports the click as not consumed by this listener.
			UserModel user = groupData.get(groupPosition).getList().get(childPosition);
			if (user != null) {
				intent = new Intent();
				intent.putExtra("jid", user.getJid());
				intent.setClass(GroupActivity.this, ChatRoomActivity.class);
				startActivity(intent);
			}
			return false;
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Any insertion or deletion sends 1 to run a search, and an edit that leaves the text
			// empty also sends 0. Clearing "ab" queues 1 and then 0. The handler runs them in order,
			// so the friend lists come back and the search list is emptied.
			if (count > 0 || before > 0) {
				handler.sendEmptyMessage(1);
			}

			if (s.length() == 0) {
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Message 0 restores the friend lists and empties the search list; message 1 shows the search
	 * list, empties it and starts a filter. The null checks are needed because the list views are
	 * set only once their fragment has built its view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (searchListView != null) {
					searchListView.setVisibility(View.GONE);
				}
				if (app_search_close != null) {
					app_search_close.setVisibility(View.GONE);
				}

				if (exlistview != null) {
					exlistview.setVisibility(View.VISIBLE);
				}

				if (collectedListView != null) {
					collectedListView.setVisibility(View.VISIBLE);
				}

				if (recentlyListView != null) {
					recentlyListView.setVisibility(View.VISIBLE);
				}

				if (searchFriendList != null) {
					searchFriendList.clear();
				}

				if (searchFriendAdapter != null) {
					searchFriendAdapter.notifyDataSetChanged();
				}
				break;
			case 1:

				if (searchListView != null) { // 将搜索列表数据部分显示数据
					searchListView.setVisibility(View.VISIBLE);
				}

				if (app_search_close != null) {
					app_search_close.setVisibility(View.VISIBLE);
				}

				if (exlistview != null) { // 将好友列表的部分设置为不显示
					exlistview.setVisibility(View.GONE);
				}

				if (collectedListView != null) {
					collectedListView.setVisibility(View.GONE);
				}

				if (recentlyListView != null) {
					recentlyListView.setVisibility(View.GONE);
				}

				if (searchFriendList != null) {
					searchFriendList.clear();
				}

				if (searchFriendAdapter != null) {
					searchFriendAdapter.notifyDataSetChanged();
				}

				if (app_search_edt != null) {
					final String search_content = app_search_edt.getText().toString();

					final Map<String, UserModel> userMap = IMModelManager.instance().getUserMap();
					// Empty text skips the filter, leaving the search list shown but empty until
					// message 0 arrives.
					if (!TextUtils.isEmpty(search_content)) {
						// Filtering runs on a worker thread into its own list. The UI thread then
						// puts the matches into searchFriendList, only while the text is still the
						// one searched, so an earlier, slower search cannot mix in.
						new Thread() {
							public void run() {
								super.run();
								final List<UserModel> found = new ArrayList<UserModel>();
								Iterator<UserModel> iter = userMap.values().iterator();
								while (iter.hasNext()) {

									UserModel userModel = iter.next();
									// The match is a case-sensitive substring test on name or jid:
									// "Al" matches "Alice" but not "alice".
									if (userModel.getName().contains(search_content)
											|| userModel.getJid().contains(search_content)) {
										found.add(userModel);
									}

								}
								IMModelManager.instance().sortAllOnlineUser(found);

								runOnUiThread(new Runnable() {  
				                      public void run() {  
									if (searchFriendList != null && search_content.equals(app_search_edt.getText().toString())) {
										searchFriendList.clear();
										searchFriendList.addAll(found);
									}
									if (searchFriendAdapter != null) {
										searchFriendAdapter.notifyDataSetChanged();
									}
				                }
				          });  
							}
						}.start();

						// This redraws the just-emptied list; the matches arrive later through
						// runOnUiThread.
						if (searchFriendAdapter != null) {
							searchFriendAdapter.notifyDataSetChanged();
						}
					}
				}

				break;

			default:
				break;
			}
		};
	};

	// 初始化最近联系好友面板
	public void initRecentlyViews(View subview) {

		// The recent and collected tabs both inflate collected_list and use the id
		// collectFriendList, but each fragment has its own view, so the two fields refer to
		// different list views.
		recentlyListView = (ListView) subview.findViewById(R.id.collectFriendList);
		recentlyListView.setOnItemClickListener(recentlyFriendClickListener);

		// Queried again each time the tab's view is built, because replace makes a reused fragment
		// build its view anew.
		recentlyFriends = SharedUserModel.rawQuery(this, SharedUserModel.class,queryLastDateSQL);
		synchronousData(recentlyFriends);

		recentlyAdapter = new RecentlyAdapter(this, recentlyFriends, collectedFriends);

		recentlyListView.setAdapter(recentlyAdapter);
	}

	// 初始化收藏好友面板
	public void initCollectedViews(View subview) {

		// collectedFriends is already set here because initAllQueryData runs before any fragment
		// view is built.
		Log.e("initCollectedViews", "collectedFriends.size=" + collectedFriends.size());

		synchronousData(collectedFriends.values());

		IMModelManager.instance().sortAllOnlineUserMap(collectedFriends); // 重新进行一次排序

		collectedListView = (ListView) subview.findViewById(R.id.collectFriendList);
		collectedListView.setOnItemClickListener(collectedFriendClickListener);

		collectedAdapter = new CollectedAdapter(this, collectedFriends);

		collectedListView.setAdapter(collectedAdapter);

	}

	// 初始化所有好友的分组列表
	public void initGroupViews(View subview) {

		Log.e("initGroupViews", "groupData.size=" + groupData.size());

		exlistview = (ExpandableListView) subview.findViewById(R.id.chat_group_expand);
		exlistview.setOnChildClickListener(childClickListener);

		// The group list is reloaded before a new adapter is bound, so the adapter and the child
		// click listener see the same list.
		groupData = IMModelManager.instance().getGroups();
		adapter = new GroupAdapter(this, groupData, collectedFriends);
		exlistview.setAdapter(adapter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a still-showing query dialog when the screen is left.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);

	}

	public void showAddFriendDialog(final String from) {
		int atIndex = from.lastIndexOf("@");
		final String name = from.substring(0, atIndex);
		Dialog dialog = new AlertDialog.Builder(GroupActivity.this)
				.setMessage(from + "要加你为好友，同意吗?").setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// On success the user is also added to the group "好友列表" before the toast.
						boolean result = application.addUser(application.getChatManager()
								.getConnection(), from, name);
						if (result) {
							application.addUser2Group(application.getChatManager()
									.getConnection(), from, name, "好友列表");
							Toast.makeText(GroupActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();
							try {
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							Toast.makeText(GroupActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}).setNegativeButton("取消", null).create();

		dialog.show();
	}

	// 所有好友
	public static class FriendAllFragment extends Fragment {
		/**
		 * Inflates the all-friends layout and passes it to initGroupViews; the cast requires the
		 * host to be a GroupActivity.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.allfriend_list, container, false);

			// 初始化所有好友
			((GroupActivity) getActivity()).initGroupViews(view);

			return view;
		}
	}

	// 最近联系
	public static class FriendRecentlyFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Only logs whether a container was supplied.
			if (container == null) {
				Log.e("onCreateView", "container=" + null);
			} else {
				Log.e("onCreateView", "container=" + container);
			}

			// Shares its layout with the collected tab; initRecentlyViews binds the list inside
			// this view.
			View view = inflater.inflate(R.layout.collected_list, container, false);

			// 初始化最近联系
			((GroupActivity) getActivity()).initRecentlyViews(view);

			return view;
		}
	}

	// 收藏好友
	public static class FriendCollectFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Uses the same layout as the recent tab; initCollectedViews binds the list inside
			// this view.
			View view = inflater.inflate(R.layout.collected_list, container, false);

			// 初始化收藏好友
			((GroupActivity) getActivity()).initCollectedViews(view);

			return view;
		}
	}
}
