/*
 * Shows the stored announcement list and lets the user mark entries read, select them in an edit
 * mode and delete them. onCreate clears the announcement module's unread count, builds the views
 * and loads NoticeModule rows into a list that NoticeListAdapter shares. It then registers a
 * receiver that prepends newly pushed announcements and marks matching entries read. Every change
 * goes into that one list and is followed by notifyDataSetChanged or a fresh setAdapter. A
 * recordId extra in the launching intent scrolls to that entry or, if it is not stored, fetches it
 * in the background; onDestroy marks every entry read.
 */
package com.selnotro.cube.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Application;
import com.activeandroid.LocalDatabaseManager;
import com.zaldara.amp.android.R;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.NoticeListAdapter;
import com.selnotro.cube.modules.NoticeModule;
import com.selnotro.cube.util.PushUtil;
import com.selnotro.push.cubeparser.type.AnnounceMent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NoticeActivity extends BaseActivity {

    private Button titlebar_left;
    private Button titlebar_right;
    private TextView titlebar_content;

    private ListView noticelist;
    private CheckBox allselected;
    private Button delete;

    private NoticeListAdapter noticeListAdapter;
    /**
     * initData replaces this with the query result and builds the adapter over that same list
     * object, so adding, removing or flagging items here is what the list shows after a refresh.
     * The receiver and all listeners read this field, so reassigning it also requires rebuilding
     * noticeListAdapter.
     */
    private List<NoticeModule> noticeModules = new ArrayList<>();

    /**
     * Inverted flag: true means normal browsing mode and false means edit mode with checkboxes
     * shown. Item clicks toggle selection only when this is false.
     */
    private Boolean isEditable = true;

    private RelativeLayout editcheckbox;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);

        // reset the announcement module's message count when entering NoticeActivity
        CubeModuleManager.getModuleByIdentify("com.foss.announcement").setMsgCount(0);
        // Sent right after the count is reset, so listeners for module model changes see the zero
        // count.
        Intent modelChangeIntent = new Intent("amp_com.zaldara.cubeModelChange");
        this.sendBroadcast(modelChangeIntent);

        // initView must run first because initData binds the adapter to noticelist. The receiver
        // is registered only after initData, so noticeListAdapter is set whenever onReceive calls
        // notifyDataSetChanged.
        initView();
        initData();

        /**
         * 通知首页同步未读消息 以及 公告页收到消息
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction("amp_com.foss.announcement");
        filter.addAction("com.zaldara.noticeRead");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A pushed announcement is inserted at index 0 so it appears on top, in line with
                // the id-descending order from initData; this branch does not save it.
                if ("amp_com.foss.announcement".equals(intent.getAction())) {

                    AnnounceMent announceMent = intent.getParcelableExtra("data");

                    NoticeModule noticeModule = new NoticeModule(NoticeActivity.this);
                    noticeModule.setTitle(announceMent.getTitle());
                    noticeModule.setContent(announceMent.getContent());
                    noticeModule.setIsRead(false);
                    noticeModule.setSelected(false);
                    // Copies the screen's current mode, so a notice that arrives during edit mode
                    // shows its checkbox too.
                    noticeModule.setEditable(!isEditable);
                    noticeModule.setRecordId(announceMent.getRecordId());
                    noticeModule.setDate(announceMent.getCreatedAt());
                    noticeModule.setAttachment(announceMent.getAttachment());
                    noticeModules.add(0, noticeModule);
                } else if ("com.zaldara.noticeRead".equals(intent.getAction())) {
                    // Marks the first entry whose date, title and content all equal the extras.
                    // The loop stops at that match, so a later duplicate with identical text stays
                    // unread.
                    String date = intent.getStringExtra("date");
                    String title = intent.getStringExtra("title");
                    String content = intent.getStringExtra("content");
                    for (int i = 0; i < noticeModules.size(); i++) {
                        // Plain equals is used when all three extras are present. If any extra is
                        // null, the else branch matches with TextUtils.equals, which treats two
                        // nulls as equal.
                        if (date != null && title != null && content != null) {
                            if (date.equals(noticeModules.get(i).getDate()) && title.equals(noticeModules.get(i).getTitle()) && content.equals(noticeModules.get(i).getContent())) {
                                noticeModules.get(i).setIsRead(true);
                                Application application = (Application) getApplicationContext();
                                LocalDatabaseManager manager = application.getLocalDataBaseManager();
                                SQLiteDatabase db = manager.getDB();
                                // Only entries that already have a database id are saved, through
                                // the shared database handle; updateNotice runs either way.
                                if (noticeModules.get(i).getId() != null) noticeModules.get(i).save(db);// 新推送的公告已由AnnounceMentReceiver存过
                                noticeModules.get(i).updateNotice();
                                break;
                            }
                        } else if (TextUtils.equals(date, noticeModules.get(i).getDate()) && TextUtils.equals(title, noticeModules.get(i).getTitle()) && TextUtils.equals(content, noticeModules.get(i).getContent())) {
                            // Null fields on a matched entry are replaced before saving. For
                            // example, a notice with a null date matched by a null date extra has
                            // its date set to an empty string.
                            if (date == null) {
                                noticeModules.get(i).setDate("");
                            }
                            if (title == null) {
                                noticeModules.get(i).setTitle("");
                            }
                            if (content == null) {
                                noticeModules.get(i).setContent("");
                            }
                            noticeModules.get(i).setIsRead(true);
                            // This save uses the no-argument overload rather than the explicit
                            // database handle used in the branch above.
                            if (noticeModules.get(i).getId() != null) noticeModules.get(i).save();// 新推送的公告已由AnnounceMentReceiver存过
                            noticeModules.get(i).updateNotice();
                            break;
                        }
                    }
                }

                // Runs for both actions, so every broadcast refreshes the list even when nothing
                // matched.
                noticeListAdapter.notifyDataSetChanged();
            }
        };
        // Registered with BROADCAST_PERMISSION, so only senders holding that permission reach this
        // receiver; it is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, filter, BROADCAST_PERMISSION, null);
    }

    private void initView() {
        titlebar_left = (Button) findViewById(R.id.title_barleft);
        titlebar_left.setOnClickListener(clickListener);
        titlebar_right = (Button) findViewById(R.id.title_barright);
        titlebar_right.setOnClickListener(clickListener);
        titlebar_right.setBackgroundResource(R.drawable.normal_button_clickbg);
        titlebar_right.setText("编辑");
        titlebar_content = (TextView) findViewById(R.id.title_barcontent);
        titlebar_content.setText("公告");

        noticelist = (ListView) findViewById(R.id.noticelist);
        allselected = (CheckBox) findViewById(R.id.allselected);
        allselected.setOnCheckedChangeListener(checkedChangeListener);
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(clickListener);

        editcheckbox = (RelativeLayout) findViewById(R.id.editcheckbox);

        // Obtained here so onResume, which always follows onCreate, can use it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private NotificationManager notificationManager;

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the notification posted under id 101 each time the screen returns to the
        // foreground.
        notificationManager.cancel(101);
    }

    public void initData() {

        // Sorted by id descending; code that adds entries later inserts them at index 0 so they
        // stay on top.
        String sql = "select * from NoticeModule order by id desc";
        LocalDatabaseManager manager = application.getLocalDataBaseManager();
        noticeModules = NoticeModule.rawQuery(manager.getDB(), this, NoticeModule.class, sql);
        noticeListAdapter = new NoticeListAdapter(this, noticeModules);
        noticelist.setAdapter(noticeListAdapter);

        // An absent extra and an empty extra both leave recordId empty, which skips the lookup
        // below.
        String recordId = "";

        if (getIntent().getStringExtra("recordId") != null) {
            recordId = getIntent().getStringExtra("recordId");
        }

        if (!"".equals(recordId)) {

            // Linear search for the first entry carrying the requested recordId; entries without
            // one are skipped, and -1 means not found.
            int foundPosition = -1;
            for (NoticeModule notice : noticeModules) {
                if (notice.getRecordId() == null) {
                    continue;
                }
                if (notice.getRecordId().equals(recordId)) {
                    foundPosition = noticeModules.indexOf(notice);
                    break;
                }
            }

            if (foundPosition > -1) {
                // Scrolls the list so the matching notice is visible.
                noticelist.setSelection(foundPosition);
            } else {
                // The recordId is quoted and escaped by sqlEscapeString before it is concatenated
                // into the query.
                String msgSQL = "select * from MessageModule where recordId=" + DatabaseUtils.sqlEscapeString(recordId);
                List<MessageModule> array = MessageModule.rawQuery(application.getLocalDataBaseManager().getDB(), application, MessageModule.class, msgSQL);
                MessageModule msg = null;
                if (array != null && array.size() > 0) {
                    msg = array.get(0);
                }
                // The announcement is fetched only when a message with that recordId exists;
                // otherwise nothing else happens.
                if (msg != null) {
                    final AnnounceMent announceMent = new AnnounceMent(this);

                    announceMent.setRecordId(recordId);
                    announceMent.setTitle(msg.getMsgContent());
                    announceMent.setAnnounceId(msg.getWarningId());
                    // sync().get() blocks, so it runs on a new thread. The list and adapter
                    // changes are then posted back with runOnUiThread so they happen on the UI
                    // thread.
                    new Thread(new Runnable() { public void run() {
                    try {
                        // Only a true result from sync adds the notice; a false result leaves the
                        // list unchanged, and exceptions are only printed.
                        if (announceMent.sync().get()) runOnUiThread(new Runnable() { public void run() {

                        final NoticeModule noticeModule = new NoticeModule(NoticeActivity.this);
                        noticeModule.setTitle(announceMent.getTitle());
                        noticeModule.setContent(announceMent.getContent());
                        noticeModule.setIsRead(false);
                        noticeModule.setSelected(false);
                        noticeModule.setEditable(false);
                        noticeModule.setRecordId(announceMent.getRecordId());
                        noticeModule.setSort(announceMent.getSort());
                        noticeModule.setDate(announceMent.getCreatedAt());
                        noticeModule.setIdentify(announceMent.getIdentify());
                        noticeModule.setAttachment(announceMent.getAttachment());
                        Application app = (Application) getApplicationContext();
                        // Stored in the database before it is shown at the top of the list.
                        noticeModule.save(app.getLocalDataBaseManager().getDB());

                        noticeModules.add(0, noticeModule);
                        noticeListAdapter.notifyDataSetChanged();
                        }});
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    }}).start();
                }
            }
        }

        noticelist.setOnItemClickListener(itemClickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_barleft:
                    NoticeActivity.this.finish();
                    break;
                case R.id.title_barright:
                    // Entering edit mode shows the select-all bar and clears every selection.
                    // Leaving it hides the bar and also clears selections, so no selection
                    // survives a mode switch.
                    if (isEditable) {
                        editcheckbox.setVisibility(View.VISIBLE);
                        for (int i = 0; i < noticeModules.size(); i++) {
                            noticeModules.get(i).setEditable(true);
                            noticeModules.get(i).setSelected(false);
                        }
                        isEditable = false;
                    } else {
                        editcheckbox.setVisibility(View.GONE);
                        for (int i = 0; i < noticeModules.size(); i++) {
                            noticeModules.get(i).setEditable(false);
                            noticeModules.get(i).setSelected(false);
                        }
                        isEditable = true;
                    }
                    noticeListAdapter.notifyDataSetChanged();
                    break;
                case R.id.delete:
                    // Only whether at least one entry is selected matters, so the loop stops at
                    // the first one and count ends as 0 or 1.
                    int count = 0;
                    for (int i = 0; i < noticeModules.size(); i++) {
                        if (noticeModules.get(i).getSelected()) {
                            count++;
                            break;
                        }
                    }
                    // Checked in order: empty list, then nothing selected, then a confirmation
                    // dialog; deletion happens only on confirm.
                    if (noticeModules.size() == 0) {
                        new AlertDialog.Builder(NoticeActivity.this).setTitle("提示").setMessage("暂无删除项")
                                .setNegativeButton("确定", null).show();
                    } else if (count == 0) {
                        new AlertDialog.Builder(NoticeActivity.this).setTitle("提示").setMessage("请选择删除项")
                                .setNegativeButton("确定", null).show();
                    } else {
                        new AlertDialog.Builder(NoticeActivity.this).setTitle("提示").setMessage("确定删除？")
                                .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Selected entries are collected first, so removing them from
                                // noticeModules does not disturb this index loop.
                                List<NoticeModule> newNoticeModules = new ArrayList<NoticeModule>();
                                for (int i = 0; i < noticeModules.size(); i++) {
                                    if (noticeModules.get(i).getSelected()) {
                                        newNoticeModules.add(noticeModules.get(i));
                                    }
                                }
                                List<String> ids = new ArrayList<>();
                                for (NoticeModule noticeModule : newNoticeModules) {
                                    ids.add(noticeModule.getRecordId());
                                    // Each entry's own record is deleted and its recordId is kept,
                                    // so the matching MessageModule rows and broadcast listeners
                                    // can be cleared too.
                                    noticeModule.deleteNotice();
                                    noticeModules.remove(noticeModule);
                                }

                                // PushUtil builds the IN clause from the collected recordIds, and
                                // the delete statement is issued through rawQuery.
                                String sqlIN = PushUtil.transferIntoSQLin(ids);
                                String sql = "delete from MessageModule where recordId " + sqlIN;
                                MessageModule.rawQuery(application.getLocalDataBaseManager().getDB(), application, MessageModule.class, sql);

                                // Listeners receive the deleted recordIds under the extra name
                                // recoredIds.
                                Intent intent = new Intent("amp_messageModule.delete").putStringArrayListExtra("recoredIds", (ArrayList) ids);
                                application.sendBroadcast(intent);

                                // Resetting the adapter redraws the list from the reduced data.
                                noticelist.setAdapter(noticeListAdapter);
                            }
                        }).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * In edit mode, a tap toggles the row checkbox reached through the view's tag and copies its
     * state into the model. In browsing mode, tapping an unread notice sends the read broadcast,
     * which this screen's own receiver handles by matching date, title and content.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NoticeModule noticeModule = (NoticeModule) parent.getItemAtPosition(position);
            if (!isEditable) {
                NoticeListAdapter.NoticeItem holder = (NoticeListAdapter.NoticeItem) view.getTag();
                holder.checkBox.toggle();
                noticeModule.setSelected(holder.checkBox.isChecked());
                noticelist.setAdapter(noticeListAdapter);
            } else {
                if (!noticeModule.getIsRead()) {

                    Intent intent = new Intent("com.zaldara.noticeRead");
                    intent.putExtra("date", noticeModule.getDate());
                    intent.putExtra("title", noticeModule.getTitle());
                    intent.putExtra("content", noticeModule.getContent());
                    NoticeActivity.this.sendBroadcast(intent);
                }
            }
        }
    };
    /**
     * Select-all copies the checkbox state, checked or unchecked, to every entry.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < noticeModules.size(); i++) {
                noticeModules.get(i).setSelected(isChecked);
            }
            noticeListAdapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);

        Application application = (Application) getApplicationContext();
        LocalDatabaseManager manager = application.getLocalDataBaseManager();
        SQLiteDatabase db = manager.getDB();

        // Leaving the screen marks every listed notice read. Only entries that already have an id
        // are saved, and updateNotice is called on each.
        for (NoticeModule notice : noticeModules) {
            notice.setIsRead(true);
            if (notice.getId() != null) notice.save(db);
            notice.updateNotice();
        }
    }
}
