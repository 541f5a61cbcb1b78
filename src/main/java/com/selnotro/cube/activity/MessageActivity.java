/*
 * Shows pushed messages grouped by the module they came from in an expandable list, with an edit
 * mode for selecting and deleting messages and a tap action that opens the source module. initData
 * loads every stored MessageModule row on a background thread, then builds four shared collections
 * on the UI thread: hashMsgModules (messages per sort key), scMap (section to child rows),
 * resultList (flat section/child list) and sleList (sections in display order). The broadcast
 * receiver adds live messages to hashMsgModules, clears the other three and rebuilds them with
 * showLayout. Deletion follows the same pattern. Leaving the screen marks every message read, both
 * in the database and in memory.
 */
package com.selnotro.cube.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.LocalDatabaseManager;
import com.zaldara.amp.android.R;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.ContentListElement;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.ListElement;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.MsgExpanderListAdapter;
import com.selnotro.cube.modules.SectionListElement;
import com.selnotro.cube.tool.FileCopeTool;
import com.selnotro.push.cubeparser.type.ModuleContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageActivity extends BaseActivity {
	private TextView titlebar_content;
	private Button titlebar_left;
	private Button titlebar_right;
	private ExpandableListView msglist;
	private RelativeLayout editcheckbox;
	private CheckBox allselected;
	private Button delete;
	private MsgExpanderListAdapter msgListAdapter;
	private NotificationManager notificationManager;
	/**
	 * True in normal browsing mode and false in edit mode; rows built while it is false are
	 * created editable and unselected.
	 */
	private Boolean isEditable = true;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Flat list holding a section element followed by its content elements, then the next section,
	 * and so on; select-all and delete scan it for rows whose layout id is msg_content.
	 */
	private List<ListElement> resultList = new ArrayList<ListElement>();
	/**
	 * Assigned on the AsyncTask worker thread in initData and read only afterwards in
	 * onPostExecute.
	 */
	private List<MessageModule> queryResult = new ArrayList<MessageModule>();
	/**
	 * Messages per msgSort key; live messages go in at index 0 and database rows are appended in
	 * id-descending order, so each list runs newest first.
	 */
	private Map<String, List<MessageModule>> hashMsgModules = new HashMap<String, List<MessageModule>>();
	private Map<SectionListElement, List<ContentListElement>> scMap = new HashMap<SectionListElement, List<ContentListElement>>();
	/**
	 * Sections in the order the child-click handler uses to turn a group position into a scMap
	 * key: "公告" first, "系统" next, then the rest.
	 */
	private List<SectionListElement> sleList = new ArrayList<SectionListElement>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		// Opening the screen zeroes the message-record module's count, and the following broadcast
		// announces that module state changed.
		CubeModuleManager.getModuleByIdentify("com.foss.message.record").setMsgCount(0);
		Intent modelChangeIntent = new Intent("amp_com.zaldara.cubeModelChange");
		sendBroadcast(modelChangeIntent);
		initView();
		
		// New push contents add rows in place, a content-change action reloads from the database,
		// and the delete action only empties the in-memory collections.
		IntentFilter filter = new IntentFilter();
		filter.addAction("amp_com.foss.modulecontent_forModule");
		filter.addAction("com.foss.moduleContentChange");
		filter.addAction("amp_messageModule.delete");
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 每收到一条推送信息的时候，就会执行这里
				if (intent.getAction().equals(
						"amp_com.foss.modulecontent_forModule")) {
					List<Parcelable> moduleContentList = intent
							.getParcelableArrayListExtra("data");
					for (Parcelable item : moduleContentList) {
						// Only ModuleContent items become messages; any other parcelable in the
						// extra is skipped.
						if (!(item instanceof ModuleContent)) continue;// 公告、命令等不在此列
						ModuleContent content = (ModuleContent) item;
						MessageModule messageModule = new MessageModule(
								MessageActivity.this.getApplicationContext());
						messageModule.setMsgContent(content.getContent());
						// 设置编辑状态
						messageModule.setMsgEditable(!isEditable);
						messageModule.setRecordId(content.getRecordId());
						messageModule.setMsgRead(false);
						messageModule.setMsgSelected(false);
						// 获取一个系统的日期类对象
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						// 获取系统当前时间
						String endDate = format.format(new Date());
						messageModule.setMsgDate(endDate);
						// beginDate is read back from the message just stamped with endDate; when
						// the getter returns that stamp, the two strings match, the difference is
						// 0 and compareDate yields "最新信息".
						String beginDate = messageModule.getMsgDate();
						messageModule.setMsgTime(compareDate(beginDate,
								endDate));
						messageModule.setMsgSort(content.getSort());
						Log.i("KKK","MessageActivity_1:"+content.getWarningId());
						messageModule.setWarningId(content.getWarningId());//设置预警ID
						// The first message for a sort key creates its list; later ones go in at
						// index 0 so the group stays newest first.
						if (hashMsgModules.get(messageModule.getMsgSort()) == null) {
							// 当对应的模块为空时,重新初始化
							List<MessageModule> modules = new ArrayList<MessageModule>();
							modules.add(messageModule);
							hashMsgModules.put(messageModule.getMsgSort(),
									modules);
							Log.e("onReceive存入hashMsgModules",
									messageModule.getMsgSort() + ":"
											+ messageModule.getMsgContent());
						} else {
							hashMsgModules.get(messageModule.getMsgSort())
									.add(0, messageModule);
							Log.e("onReceive取出hashMsgModules",
									messageModule.getMsgSort() + ":"
											+ messageModule.getMsgContent());
						}
						// showLayout appends to scMap, sleList and resultList, so all three are
						// emptied first; without this every section and row would appear twice
						// after each push.
						scMap.clear();
						sleList.clear();
						resultList.clear();
						// Expansion state is saved by group index before the rebuild. For example,
						// if group 1 was open, group 1 is reopened afterwards even when a new
						// group has shifted positions.
						Map<Integer, Boolean> statusMap = new HashMap<Integer, Boolean>();
						for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
							statusMap.put(i, msglist.isGroupExpanded(i));
						}
						showLayout();
						msgListAdapter.setScMap(scMap);
						msgListAdapter.notifyDataSetChanged();
						// Only indices that existed before the rebuild are looked at, so a group
						// added at a higher index stays collapsed.
						for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
							if (statusMap.containsKey(i)) {
								if (statusMap.get(i)) {
									msglist.expandGroup(i);
									((SectionListElement) msgListAdapter
											.getGroup(i)).setExpanded(true);
								}
								continue;
							}

						}
						msgListAdapter.notifyDataSetChanged();
					}

				} else if (intent.getAction().equals(
						"com.foss.moduleContentChange")) {
					// initData runs asynchronously, so the adapter is notified here with the
					// cleared map and notified again from initData's onPostExecute once the query
					// has refilled scMap.
					scMap.clear();
					sleList.clear();
					resultList.clear();
					hashMsgModules.clear();
					initData();
					msgListAdapter.setScMap(scMap);
					Toast.makeText(context, "删除成功",
							Toast.LENGTH_SHORT).show();
					Map<Integer, Boolean> statusMap = new HashMap<Integer, Boolean>();

					for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
						statusMap.put(i, msglist.isGroupExpanded(i));
						msglist.isGroupExpanded(i);
					}
					msgListAdapter.notifyDataSetChanged();
					for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
						if (statusMap.containsKey(i)) {
							if (statusMap.get(i)) {
								msglist.expandGroup(i);
							}
							continue;
						}
					}
				} else if (intent.getAction().equals(
						"amp_messageModule.delete")) {
					// 刷新数据
					scMap.clear();
					sleList.clear();
					resultList.clear();
					hashMsgModules.clear();
				}
			}
		};
		// Registered with BROADCAST_PERMISSION, so only senders holding that permission reach the
		// receiver; it is unregistered in onDestroy.
		registerReceiver(broadcastReceiver, filter, BROADCAST_PERMISSION, null);
	}

	private void initView() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		titlebar_left = (Button) findViewById(R.id.title_barleft);
		titlebar_left.setOnClickListener(clickListener);
		titlebar_right = (Button) findViewById(R.id.title_barright);
		titlebar_right.setOnClickListener(clickListener);
		// The right title button toggles edit mode through clickListener.
		titlebar_right.setBackgroundResource(R.drawable.normal_button_clickbg);
		titlebar_right.setText("编辑");
		titlebar_content = (TextView) findViewById(R.id.title_barcontent);
		titlebar_content.setText("消息推送");
		msglist = (ExpandableListView) findViewById(R.id.msglist);
		editcheckbox = (RelativeLayout) findViewById(R.id.editcheckbox);
		allselected = (CheckBox) findViewById(R.id.allselected);
		allselected.setOnCheckedChangeListener(checkedChangeListener);
		delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(clickListener);
		// The adapter is built on the same scMap instance that the rebuild methods fill, and
		// setScMap is called again after every rebuild.
		msgListAdapter = 
                new MsgExpanderListAdapter(this, scMap);
		
		msglist.setGroupIndicator(null);  //去掉默认带的箭头
		msglist.setAdapter(msgListAdapter);
		// The listener flips the section's own expanded flag and then returns false, so
		// ExpandableListView still performs its default expand or collapse.
		msglist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
            	SectionListElement se = (SectionListElement) msgListAdapter
						.getGroup(groupPosition);
				if (se.isExpanded()) {
					se.setExpanded(false);
				} else {
					se.setExpanded(true);
					//点击修改缓存
					se.setMsgNum(0, se.getMsgNum());
					 final String moduleName = se.getText();
					  // A worker thread resets the read count on the clicked section when its
					  // title matches an installed module's name; the "系统" group is reset whether
					  // or not such a module exists.
					  new Thread( new Runnable () {
			            	@Override
			                 public void run() {
								 Set<CubeModule> moduleList = CubeModuleManager.getAllSet();
								 for (CubeModule cubeModule : moduleList) {
									 if (cubeModule.getName().equals(moduleName)) {
										 se.setMsgReadNum(0);
									 }
								 }
								 if ("系统".equals(moduleName)) {
									 se.setMsgReadNum(0);
								 }
			                     Thread.currentThread().interrupt();
			                 }
			             }).start();         
				}
				msgListAdapter.notifyDataSetChanged();
                return false;
            }
        });
		msglist.setOnChildClickListener(childClickListener);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A reload happens when any of the three collections is empty: on first display, after a
		// delete broadcast, or on every resume while there are no messages at all.
		if (scMap.size() ==0 || resultList.size() == 0 || hashMsgModules.size() ==0) {
			initData();
		}
		// Removes the posted notification with id 102 whenever the screen comes to the front.
		notificationManager.cancel(102);
		Log.e("KKK","__________________Resume");
	}

	/**
	 * Rebuilds all list state from the local database; callers must clear scMap, sleList,
	 * resultList and hashMsgModules first, because onPostExecute only appends to them.
	 */
	public void initData() {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				// The progress dialog stays up until onPostExecute calls cancelDialog.
				showCustomDialog(true);

			}

			@Override
			protected String doInBackground(String... params) {
				// Rows come newest first (id descending), which sets the child order inside every
				// group.
				String sql = "select * from MessageModule order by id desc";
				queryResult = MessageModule.rawQuery(
						application.getLocalDataBaseManager().getDB(),
						MessageActivity.this, MessageModule.class, sql);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Maps a msgSort to the section created for it in this pass, so later messages
				// with the same sort join that group.
				Map<String, SectionListElement> moduleMap = new HashMap<String, SectionListElement>();
				for (int i = 0; i < queryResult.size(); i++) {
					String beginDate = queryResult.get(i).getMsgDate();
					// 获取一个系统的日期类对象
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					// 获取系统当前时间
					String endDate = format.format(new Date());
					// Each message's relative time label is recomputed against the current clock.
					queryResult.get(i).setMsgTime(
							compareDate(beginDate, endDate));

					// 遍历queryResult，得到每条消息，放入一个元素为ContentListElement的列表（即组的内容的列表）
					ContentListElement element = new ContentListElement();
					// 取出MsgModule对象的时候，就为它设置编辑状态
					if (!isEditable) {
						queryResult.get(i).setMsgEditable(true);
						queryResult.get(i).setMsgSelected(false);
					}

					element.setTitle(queryResult.get(i));

					if (moduleMap
							.containsKey(queryResult.get(i).getMsgSort())) {
						// 同一模块
						scMap.get(
								moduleMap.get(queryResult.get(i).getMsgSort()))
								.add(element);
					} else {
						// 不同模块组
						SectionListElement sectionListElement = new SectionListElement();
						if (!isEditable) {
							sectionListElement.setDisplayFlag(true);
						}
						// The section title and icon come from the installed module with this
						// identifier; if none exists, the raw msgSort is the title and the icon is
						// empty. Counts start at 0 and are set after the loop.
						CubeModule cubeModule = CubeModuleManager
								.getCubeModuleByIdentifier(queryResult.get(i)
										.getMsgSort());
						if (cubeModule == null) {
							sectionListElement.setText(
									queryResult.get(i).getMsgSort(), 0, 0, "");
						} else {
							sectionListElement.setText(cubeModule.getName(),
									0,
									0,
									cubeModule.getIcon());
						}

						moduleMap.put(queryResult.get(i).getMsgSort(),
								sectionListElement);
						if (scMap.containsKey(sectionListElement)) {
							scMap.get(sectionListElement).add(element);
						} else {
							List<ContentListElement> contentList = new ArrayList<ContentListElement>();
							contentList.add(element);
							scMap.put(sectionListElement, contentList);
						}
					}

					// 取出数据库没有处理之前，先放入hashMsgModules中以便后面使用
					if (hashMsgModules.get(queryResult.get(i).getMsgSort()) == null) {
						// 当对应的模块为空时,重新初始化
						List<MessageModule> modules = new ArrayList<MessageModule>();
						modules.add(queryResult.get(i));
						hashMsgModules.put(
								queryResult.get(i).getMsgSort(), modules);
						Log.e("queryResult存入hashMsgModules",
						queryResult.get(i).getMsgSort()+":"+queryResult.get(i).getMsgContent()+
						"——已读1未读0="+queryResult.get(i).getMsgRead());
					} else {
						hashMsgModules.get(queryResult.get(i).getMsgSort())
								.add(queryResult.get(i));
						Log.e("queryResult取出hashMsgModules",
								queryResult.get(i).getMsgSort()+":"+queryResult.get(i).getMsgContent()+
								"——已读1未读0="+queryResult.get(i).getMsgRead());
					}
				}

				// 遍历Field Map，将它转换成list
				Iterator<Map.Entry<SectionListElement, List<ContentListElement>>> it = scMap
						.entrySet().iterator();
				while (it.hasNext()) {
					// 每一项组的列表都存于这个Map.Entry中
					Map.Entry<SectionListElement, List<ContentListElement>> entry = it
							.next();
					// 组的内容存于entry的获取组内容列表
					List<ContentListElement> celist = entry.getValue();
					// resultList中这样存储一个组、组的内容列表、组、组的内容列表...
					resultList.add(entry.getKey());
					resultList.addAll(celist);
					// 模块列表左边没条小圈
					entry.getKey().setMsgNum(
							getUnreadCountByContentListElement(celist),
							entry.getValue().size());
					// 将公告放在第一条
					if (entry.getKey().getText().equals("公告")) {
						sleList.add(0, entry.getKey());
						// 将系统放在第二条（如果公告为没有，则将系统放在第一条）
					} else if (entry.getKey().getText().equals("系统")
							&& sleList.size() > 0 && sleList.get(0).getText().equals("公告")) {
						sleList.add(1, entry.getKey());
					} else if (entry.getKey().getText().equals("系统")) {
						sleList.add(0, entry.getKey());
					} else {
						sleList.add(entry.getKey());
					}
				}
				// 排序后的集合。
				Collections.sort(sleList, new Comparator<SectionListElement>() {
					@Override
					public int compare(SectionListElement lhs,
							SectionListElement rhs) {
						int flag = 0;
						if (lhs.getText().equals("系统")
								&& rhs.getText().equals("公告")) {
							flag = 1;
						} else if (lhs.getText().equals("公告")
								&& rhs.getText().equals("系统")) {
							flag = -1;
						}
						return flag;
					}
				});
				MessageActivity.super.cancelDialog();
				msgListAdapter.setScMap(scMap);
				msgListAdapter.notifyDataSetChanged();
			}

		}.execute();

	}

	/**
	 * Rebuilds scMap, resultList and sleList synchronously from hashMsgModules, with no database
	 * access; callers must clear those three first. Unread counts are taken straight from each
	 * MessageModule list.
	 */
	private void showLayout() {
		// 遍历hashMsgModules，按模块生成组及组的内容列表
		Iterator<Map.Entry<String, List<MessageModule>>> iter = hashMsgModules
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<MessageModule>> entry = iter.next();
			String key = entry.getKey();
			List<MessageModule> values = entry.getValue();
			SectionListElement sectionListElement = new SectionListElement();
			// Sections built during edit mode show their edit controls.
			if (!isEditable) {
				sectionListElement.setDisplayFlag(true);
			}
			CubeModule cubeModule = CubeModuleManager
					.getCubeModuleByIdentifier(key);
			int count = getUnreadCountByMessageModule(values);
			if (cubeModule == null) {
				sectionListElement.setText(key, count, values.size(), "");
			} else {
				sectionListElement.setText(cubeModule.getName(),
						count, values.size(), cubeModule.getIcon());
			}
			// A sort key whose list is empty, for example after all its messages were deleted,
			// gets no section in resultList and no scMap entry.
			if (values.size() != 0) {
				// 判断values.size()的大小，当其不为0时显示对应的模块，当其为0，不显示
				resultList.add(sectionListElement);
			}
			List<ContentListElement> contentList = new ArrayList<ContentListElement>();
			for (int i = 0; i < values.size(); i++) {
				String beginDate = values.get(i).getMsgDate();
				// 获取一个系统的日期类对象
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				// 获取系统当前时间
				String endDate = format.format(new Date());
				values.get(i).setMsgTime(compareDate(beginDate, endDate));

				// 遍历values，得到每条消息，放入一个元素为ContentListElement的列表（即组的内容的列表）
				ContentListElement element = new ContentListElement();
				// 取出MsgModule对象的时候，就为它设置编辑状态
				if (!isEditable) {
					// In edit mode every rebuilt message becomes editable and its selection is
					// cleared.
					values.get(i).setMsgEditable(true);
					values.get(i).setMsgSelected(false);
				}
				element.setTitle(values.get(i));
				resultList.add(element);
				contentList.add(element);
			}// 遍历values:List<MessageModule>
			if (values.size() != 0) scMap.put(sectionListElement, contentList);
		}// 遍历hashMsgModules:Map<String, List<MessageModule>>
		
		// 遍历Field Map，将它转换成list
		Iterator<SectionListElement> it = scMap
				.keySet().iterator();
		while (it.hasNext()) {
			SectionListElement se = it.next();
			// 将公告放在第一条
			if (se.getText().equals("公告")) {
				sleList.add(0, se);
				// 将系统放在第二条（如果公告为没有，则将系统放在第一条）
			} else if (se.getText().equals("系统")
					&& sleList.size() > 0 && sleList.get(0).getText().equals("公告")) {
				sleList.add(1, se);
			} else if (se.getText().equals("系统")) {
				sleList.add(0, se);
			} else {
				sleList.add(se);
			}
		}
		// 排序后的集合。
		Collections.sort(sleList, new Comparator<SectionListElement>() {
			@Override
			public int compare(SectionListElement lhs,
					SectionListElement rhs) {
				int flag = 0;
				if (lhs.getText().equals("系统")
						&& rhs.getText().equals("公告")) {
					flag = 1;
				} else if (lhs.getText().equals("公告")
						&& rhs.getText().equals("系统")) {
					flag = -1;
				}
				return flag;
			}
		});
	}

	/**
	 * Parses both "yyyy-MM-dd HH:mm" strings and splits the difference into whole days, hours and
	 * minutes. Differences of 26 h, 90 min and 45 min give "1天前", "1小时前" and "45分钟前"; more than 3
	 * days returns beginDate unchanged; under a minute gives "最新信息".
	 */
	private String compareDate(String beginDate, String endDate) {
		long day = 0;
		long hour = 0;
		long min = 0;
		String resultDate = "";
		// 获取时间戳，long类型
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long beginL = 0L;
		long endL = 0L;
		// If beginDate fails to parse, neither timestamp is assigned, the difference is 0 and the
		// result is "最新信息".
		try {
			beginL = dateFormat.parse(beginDate).getTime();
			endL = dateFormat.parse(endDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 计算时间差
		day = (endL - beginL) / (24 * 60 * 60 * 1000);
		hour = ((endL - beginL) % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
		min = (((endL - beginL) % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000))
				/ (60 * 1000);
		if (day > 3) {
			resultDate = beginDate;
		} else if (day <= 3 && day > 0) {
			resultDate = day + "天前";
		} else if (day == 0 && hour > 0) {
			resultDate = hour + "小时前";
		} else if (hour == 0 && min > 0) {
			resultDate = min + "分钟前";
		} else {
			resultDate = "最新信息";
		}
		return resultDate;

	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_barleft:// 返回
				finish();
				break;
			case R.id.title_barright:// 编辑
				// Entering edit mode shows the bottom bar and marks every section as showing its
				// edit controls and expanded; every message becomes editable and unselected.
				// Leaving reverses the flags but keeps the sections expanded.
				if (isEditable) {
					editcheckbox.setVisibility(View.VISIBLE);
					for (Map.Entry<SectionListElement, List<ContentListElement>> entry : scMap
							.entrySet()) {
						entry.getKey().setDisplayFlag(true);
						entry.getKey().setExpanded(true);
						for (ContentListElement content : entry.getValue()) {
							((MessageModule) content.getTitle())
									.setMsgSelected(false);
							((MessageModule) content.getTitle())
									.setMsgEditable(true);
						}
					}
					isEditable = false;
				} else {
					editcheckbox.setVisibility(View.GONE);
					for (Map.Entry<SectionListElement, List<ContentListElement>> entry : scMap
							.entrySet()) {
						entry.getKey().setDisplayFlag(false);
						entry.getKey().setExpanded(true);
						for (ContentListElement content : entry.getValue()) {
							((MessageModule) content.getTitle())
									.setMsgSelected(false);
							((MessageModule) content.getTitle())
									.setMsgEditable(false);
						}
					}
					isEditable = true;
				}
				msgListAdapter.setScMap(scMap);
				msgListAdapter.notifyDataSetChanged();
				// Both toggles finish with every group expanded in the view, so all checkboxes (or
				// all rows) are visible.
				for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
					msglist.expandGroup(i);
				}
				break;
			case R.id.delete:// 删除
				// count only records whether a selected message exists: the scan stops at the
				// first one, so it ends as 0 or 1.
				int count = 0;
				for (int i = 0; i < resultList.size(); i++) {
					// Content rows are told apart from section rows by the layout id msg_content.
					if (resultList.get(i).getLayoutId() == R.layout.msg_content) {
						if (((MessageModule) resultList.get(i).getTitle())
								.getMsgSelected()) {
							count++;
							break;
						}

					}

				}
				// An empty list gives a no-items dialog, no selection gives a please-select
				// dialog, and otherwise deleteData runs after the user confirms.
				if (resultList.size() == 0) {
					new AlertDialog.Builder(MessageActivity.this)
							.setTitle("提示")
							.setMessage("暂无删除项")
							.setNegativeButton("确定",
									null).show();
				} else {
					if (count == 0) {
						// 警告框
						new AlertDialog.Builder(MessageActivity.this)
								.setTitle("提示")
								.setMessage("请选择删除项")
								.setNegativeButton("确定",
										null).show();

					} else {
						new AlertDialog.Builder(MessageActivity.this)
								.setTitle("提示")
								.setMessage("确定删除？")
								.setNegativeButton("取消",
										null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteData();
											}
										}).show();

					}
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Select-all copies the checkbox state onto every message row in resultList, so unchecking it
	 * clears every selection.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 需求:当点击全选时,给所有的列表项设置删除状态
			for (int i = 0; i < resultList.size(); i++) {
				if (resultList.get(i).getLayoutId() == R.layout.msg_content) {
					((MessageModule) resultList.get(i).getTitle())
							.setMsgSelected(isChecked);
				}
			}
			msgListAdapter.notifyDataSetChanged();
		}
	};
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// The group position is mapped through sleList into scMap, which relies on sleList
			// listing sections in the same order as the adapter's groups.
			ContentListElement contentListElement = scMap.get(
					sleList.get(groupPosition)).get(childPosition);
			// In edit mode a tap toggles the row's checkbox, found through the view tag, and
			// copies the new state onto the message instead of opening anything.
			if (!isEditable) {
				// 当处于编辑状态时,无跳转和跳转事件发生,点击引起checkbox的选中状态
				ContentListElement.MsgContentItem msgContentItem = (ContentListElement.MsgContentItem) v.getTag();
				msgContentItem.msg_checkbox.toggle();
				((MessageModule) contentListElement.getTitle())
						.setMsgSelected(msgContentItem.msg_checkbox
								.isChecked());
				// 刷新列表中数据
				msgListAdapter.notifyDataSetChanged();

			} else {
				MessageModule messageModule = (MessageModule) contentListElement
						.getTitle();
					try {
						CubeModule module = CubeModuleManager
								.getCubeModuleByIdentifier(messageModule
										.getMsgSort());
						if (module == null) {
							Log.e("message", "跳转模块失败");
						} else {
							// Modules whose push-link value is 0 ignore the tap.
							if(module.getPushMsgLink() == 0){
								return false;
							}
							Intent intent = new Intent();
							
							// Only module types 2 and 4 can be opened; type 0 shows a file-missing
							// toast and any other type shows a busy toast.
							if (module.getModuleType() != 2 && module.getModuleType() != 4) {
								if (module.getModuleType() == 0) {
									Toast.makeText(MessageActivity.this,
											"文件缺失，请重新下载", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(MessageActivity.this,
											"模块正在下载、安装、更新中，请稍后", Toast.LENGTH_SHORT).show();
								}
							} else if (module.getLocal() != null) {
								// 必须带recordId
								if (messageModule.getRecordId() == null || ("".equals(messageModule.getRecordId()))) {
									Toast.makeText(getApplicationContext(), "旧数据不支持跳转", Toast.LENGTH_SHORT).show();
								} else {
									intent.putExtra("recordId",
											messageModule.getRecordId());
									intent.setClassName(MessageActivity.this,
											module.getLocal());
									startActivity(intent);
								}
							} else {
								// 文件
								String root = Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/"
										+ getPackageName();
								String rootpath = root + "/www/"
										+ module.getIdentifier();
								FileCopeTool fct = new FileCopeTool(
										MessageActivity.this);
									
								if (fct.isFileExist(rootpath, "index.html")) {
									intent.putExtra("from", "main");
									intent.putExtra("identify",
											module.getIdentifier());
									intent.putExtra("path", root);
									// 必须带recordId，或者warningid
									String recordId = null;
									// 这里是针对与推送主动预警模块的ID
									if (module.getIdentifier().equals(
											"com.zaldara.warning")
											) {
										recordId = messageModule
												.getWarningId();
										Log.e("KKK","这事主动预警模块，ID=" + recordId);
									} else {
										recordId = messageModule
												.getRecordId();
										Log.e("KKK","这事其他html5模块，ID=" + recordId);
									}
									if (recordId == null
											|| ("".equals(recordId))) {
										Toast.makeText(
												MessageActivity.this,
												"抱歉,旧数据不支持跳转", Toast.LENGTH_SHORT).show();
									} else {
										intent.putExtra("recordId",
												recordId);
										intent.setClass(
												MessageActivity.this,
												CubeAndroid.class);
										Log.e("KKK", "创建webview，ID=1");
										startActivity(intent);
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e("message", "跳转模块异常");
					}
			}
			return false;
		}
	};

	/**
	 * Same edit-mode toggle as the child listener. In normal mode only module type 2 opens: its
	 * local class without any extra, or its web bundle's index.html, with a file-missing toast if
	 * that is absent; any other type asks the user to install the module.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ContentListElement contentListElement = (ContentListElement) parent
					.getItemAtPosition(position);
			if (!isEditable) {
				// 当处于编辑状态时,无跳转和跳转事件发生,点击引起checkbox的选中状态
				ContentListElement.MsgContentItem msgContentItem = (ContentListElement.MsgContentItem) view.getTag();
				msgContentItem.msg_checkbox.toggle();
				((MessageModule) contentListElement.getTitle())
						.setMsgSelected(msgContentItem.msg_checkbox
								.isChecked());
				// 刷新列表中数据
				msgListAdapter.notifyDataSetChanged();

			} else {
				MessageModule messageModule = (MessageModule) contentListElement
						.getTitle();
				// 必须带componentId，跳转到对应的模块
				try {
					CubeModule module = CubeModuleManager
							.getCubeModuleByIdentifier(messageModule
									.getMsgSort());
					System.out.println(messageModule
									.getMsgSort());
					if (module == null) {
						Log.e("message", "跳转模块失败");
					} else {
						Intent intent = new Intent();
						// 如果点击有模块，且有Module对应的应用,跳转到该模块
						if (module.getModuleType() == 2) {
							if (module.getLocal() != null) {
								intent.setClassName(MessageActivity.this,
										module.getLocal());
								startActivity(intent);
							} else {
								String root = Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/" + getPackageName();
								String rootpath = root + "/www/"
										+ module.getIdentifier();
								FileCopeTool fct = new FileCopeTool(
										MessageActivity.this);
								if (fct.isFileExist(rootpath,
										"index.html")) {

									intent.putExtra("from", "main");
									intent.putExtra("identify",
											module.getIdentifier());
									intent.putExtra("path", root);
									Log.e("KKK", "创建webview，ID=2");
									intent.setClass(MessageActivity.this,
											CubeAndroid.class);
									startActivity(intent);
								} else {
									Toast.makeText(MessageActivity.this,
											"文件缺失，请重新下载", Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(MessageActivity.this, "请先安装该模块",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.e("message", "跳转模块异常");
				}
			}
		}
	};

	// 从SQLite中删除选中的消息
	public void deleteData() {
		// doInBackground does nothing, so the database deletes run on the UI thread in
		// onPostExecute between showing and cancelling the dialog.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showCustomDialog(true);
			}

			@Override
			protected String doInBackground(String... params) {
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Selected rows are copied out first because the loop below clears resultList.
				List<ListElement> newMessageModules = new ArrayList<ListElement>();
				for (int i = 0; i < resultList.size(); i++) {
					if (resultList.get(i).getLayoutId() == R.layout.msg_content
							&& ((MessageModule) resultList.get(i).getTitle())
									.getMsgSelected()) {
						newMessageModules.add(resultList.get(i));
					}
				}
				for (ListElement listElement : newMessageModules) {
					MessageModule messageModule = (MessageModule) listElement
							.getTitle();
					// The row is removed from the database and from its sort key's list; a list
					// left empty is then dropped by showLayout.
					messageModule.deleteMessage();// 删除数据库的内容
					hashMsgModules.get(messageModule.getMsgSort()).remove(
							messageModule);
					scMap.clear();
					sleList.clear();
					resultList.clear();
				}
				cancelDialog();
				// The three collections are rebuilt from the reduced hashMsgModules, and every
				// group is expanded afterwards.
				showLayout();
				msgListAdapter.setScMap(scMap);
				Toast.makeText(application, "删除成功", Toast.LENGTH_SHORT).show();
				msgListAdapter.notifyDataSetChanged();
				for (int i = 0; i < msgListAdapter.getGroupCount(); i++) {
					msglist.expandGroup(i);
				}
			}
		}.execute();
	}

	/**
	 * Counts messages whose msgRead flag is false; an empty list gives 0.
	 */
	public int getUnreadCountByMessageModule(List<MessageModule> values) {
		int count = 0;
		for (MessageModule messageModule : values) {
			if (!messageModule.getMsgRead()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Same count over content rows, reading each row's title as a MessageModule.
	 */
	public int getUnreadCountByContentListElement(
			List<ContentListElement> values) {
		int count = 0;
		for (ContentListElement ce : values) {
			MessageModule messageModule = (MessageModule) ce.getTitle();
			if (!messageModule.getMsgRead()) {
				count++;
			}

		}
		return count;
	}

	/**
	 * Marks everything read in one SQL update and then flips the flag on every cached message. It
	 * is synchronized so overlapping calls run one at a time.
	 */
	public synchronized void updateReadByHashMsgModules() {

		if (hashMsgModules == null) {
			Log.e("更新数据库异常", "null");
		} else {
			LocalDatabaseManager dbManager = ((Application) getApplicationContext())
					.getLocalDataBaseManager();
			SQLiteDatabase db = dbManager.getDB();
			// 注意改变时,这里是1
			String sql = "update MessageModule set msgRead=1 where msgRead='false' or msgRead='0'";
			db.execSQL(sql);
			Iterator<Map.Entry<String, List<MessageModule>>> iter = hashMsgModules
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<MessageModule>> entry = iter.next();
				List<MessageModule> values = entry.getValue();
				for (MessageModule messageModule : values) {
					if (!messageModule.getMsgRead()) {
						messageModule.setMsgRead(true);
					}
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is removed first, so no push can change hashMsgModules while the worker
		// thread below marks every message read.
		unregisterReceiver(broadcastReceiver);
		new Thread( new Runnable () {
        	@Override
             public void run() {
                 updateReadByHashMsgModules();
             }
         }).start();
	}
}
