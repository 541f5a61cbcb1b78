/*
 * Searches the server by user name and lists the results from the list held by the application
 * object. application.searchFriends fills that list, and the "amp_push.search.change" broadcast
 * tells this screen to redraw. Tapping a result adds that user over the current chat connection,
 * puts it in the "好友列表" group and removes it from the results. The receiver is registered at the
 * end of onCreate and unregistered in onDestroy.
 */
package com.selnotro.cube.chat.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.ImBaseActivity;
import com.selnotro.push.model.UserModel;

import org.jivesoftware.smack.XMPPConnection;

import java.util.List;

/**
 * 按用户名在服务器上查找(还不是好友的)用户，点击结果加为好友(好友列表组)
 */
public class SearchFriendActivity extends ImBaseActivity {

	private EditText searchEdt;

	private List<UserModel> searchFriendList;

	private SearchFriendAdapter adapter;

	// 搜索完成(Application.searchFriends)后刷新列表
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_search);

		((TextView) findViewById(R.id.title_barcontent)).setText("查找好友");
		findViewById(R.id.title_barleft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchEdt = (EditText) findViewById(R.id.friend_search_et);
		findViewById(R.id.friend_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = searchEdt.getText().toString().trim();
				// Empty or whitespace-only input starts no search. Exceptions thrown by the search
				// are only printed.
				if (!TextUtils.isEmpty(name)) {
					try {
						application.searchFriends(SearchFriendActivity.this, name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The activity, the adapter and the application share this list object. Clearing it
		// empties results left from an earlier visit, and the removals below reach the adapter
		// directly.
		searchFriendList = application.getSearchFriendList();
		searchFriendList.clear();
		adapter = new SearchFriendAdapter(this, searchFriendList);
		ListView listView = (ListView) findViewById(R.id.searchList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserModel user = searchFriendList.get(position);
				XMPPConnection conn = application.getChatManager().getConnection();
				// The group is assigned only after addUser returns true, and the result of
				// addUser2Group is not checked.
				if (application.addUser(conn, user.getJid(), user.getName())) {
					application.addUser2Group(conn, user.getJid(), user.getName(), "好友列表");
					// Removes the entry at the clicked position before notifying, so the list and
					// the rows stay in step.
					searchFriendList.remove(position);
					adapter.notifyDataSetChanged();
					Toast.makeText(SearchFriendActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SearchFriendActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// This runs after the adapter is created, and it must stay that way because onReceive uses
		// the adapter.
		registerReceiver(receiver, new IntentFilter("amp_push.search.change"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
