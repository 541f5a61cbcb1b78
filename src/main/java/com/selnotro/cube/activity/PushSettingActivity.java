/*
 * Shows and edits whether the two XmppManager connections taken from the application, the push one
 * and the chat one, should run. initValue fills the status labels from each manager's
 * authentication state and the checkboxes from stored preferences. A receiver keeps the status
 * labels current from connection broadcasts. Toggling a checkbox only changes its label; nothing
 * is stored or connected until the save button writes both preferences, starts or stops each
 * connection, and closes the screen.
 */
package com.selnotro.cube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.util.PreferencesUtil;
import com.selnotro.push.client.XmppManager;

public class PushSettingActivity extends BaseActivity {

    private Button titlebar_left;
    private Button titlebar_right;
    private TextView titlebar_content;

    private TextView xmppStatus;
    private TextView chatStatus;
    private TextView cbStatusXmpp;
    private TextView cbStatusChat;
    private CheckBox xmppCheckBox;
    private CheckBox chatCheckBox;

    private Button saveSetting;

    /**
     * Both managers come from the application, so the stop flags and disconnects set here act on
     * the connections the application holds.
     */
    private XmppManager xmppManager;
    private XmppManager chatManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_pushsetting);
        initValue();

        IntentFilter filter = new IntentFilter();
        filter.addAction("amp_xmpp.connection");
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A manager extra of "chat" selects the chat label, and any other value updates
                // the push label. Only a status of "online" shows the connected text.
                if (intent.getAction().equals("amp_xmpp.connection")) {
                    String manager = intent.getStringExtra("manager");
                    String status = intent.getStringExtra("status");
                    if (manager.equals("chat")) {
                        if (status.equals("online")) {
                            chatStatus.setText("已连接");
                        } else {
                            chatStatus.setText("未连接");
                        }
                    } else {
                        if (status.equals("online")) {
                            xmppStatus.setText("已连接");
                        } else {
                            xmppStatus.setText("未连接");
                        }
                    }

                }
            }
        };
        // Only senders holding BROADCAST_PERMISSION reach this receiver; it is removed in
        // onDestroy.
        registerReceiver(broadcastReceiver, filter, BROADCAST_PERMISSION, null);
    }

    private void initValue() {
        titlebar_left = (Button) findViewById(R.id.title_barleft);
        titlebar_left.setOnClickListener(clickListener);
        titlebar_right = (Button) findViewById(R.id.title_barright);
        titlebar_right.setVisibility(View.GONE);
        titlebar_content = (TextView) findViewById(R.id.title_barcontent);
        titlebar_content.setText("推送设置");

        xmppStatus = (TextView) findViewById(R.id.pushsetting_status_xmpp);
        chatStatus = (TextView) findViewById(R.id.pushsetting_status_chat);
        cbStatusXmpp = (TextView) findViewById(R.id.pushsetting_cbstatus_xmpp);
        cbStatusChat = (TextView) findViewById(R.id.pushsetting_cbstatus_chat);
        cbStatusChat.setOnClickListener(clickListener);
        cbStatusXmpp.setOnClickListener(clickListener);
        xmppCheckBox = (CheckBox) findViewById(R.id.pushsetting_cb_xmpp);
        chatCheckBox = (CheckBox) findViewById(R.id.pushsetting_cb_chat);
        xmppCheckBox.setOnCheckedChangeListener(checkListener);
        chatCheckBox.setOnCheckedChangeListener(checkListener);
        saveSetting = (Button) findViewById(R.id.pushsetting_save);
        saveSetting.setOnClickListener(clickListener);

        xmppManager = application.getXmppManager();
        chatManager = application.getChatManager();
        // The initial status reflects authentication, not just connection, so a manager that is
        // connected but not authenticated shows as not connected.
        if (xmppManager.isAuthenticated()) {
            xmppStatus.setText("已连接");
        } else {
            xmppStatus.setText("未连接");
        }
        if (chatManager.isAuthenticated()) {
            chatStatus.setText("已连接");
        } else {
            chatStatus.setText("未连接");
        }

        // Missing preferences default to true, so both connections count as enabled until the user
        // saves otherwise.
        xmppCheckBox.setChecked(PreferencesUtil.getBoolean(PushSettingActivity.this, "xmppConnect", true));
        chatCheckBox.setChecked(PreferencesUtil.getBoolean(PushSettingActivity.this, "chatConnect", true));
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tapping a status label flips its checkbox, which then updates the label through
                // checkListener.
                case R.id.pushsetting_cbstatus_xmpp:
                    xmppCheckBox.setChecked(!xmppCheckBox.isChecked());
                    break;
                case R.id.pushsetting_cbstatus_chat:
                    chatCheckBox.setChecked(!chatCheckBox.isChecked());
                    break;
                case R.id.title_barleft:
                    PushSettingActivity.this.finish();
                    break;
                case R.id.pushsetting_save:

                    // Both preferences are written before either connection is acted on.
                    PreferencesUtil.setBoolean(PushSettingActivity.this, "chatConnect", chatCheckBox.isChecked());
                    PreferencesUtil.setBoolean(PushSettingActivity.this, "xmppConnect", xmppCheckBox.isChecked());

                    if (xmppCheckBox.isChecked()) {
                        // The stop flag is cleared before any reconnect. A push manager that is
                        // already authenticated is left as it is.
                        xmppManager.setConnectStop(false);
                        if (!xmppManager.isAuthenticated()) {
                            application.connectDevicePush();
                        }
                    } else {
                        // The stop flag is set before the disconnect, and disconnect runs only if
                        // the manager reports a connection.
                        xmppManager.setConnectStop(true);
                        if (xmppManager.isConnected()) {
                            xmppManager.disconnect();
                        }
                    }

                    if (chatCheckBox.isChecked()) {
                        chatManager.setConnectStop(false);
                        if (!chatManager.isAuthenticated()) {
                            String username = Preferences.getUserName(Application.sharePref);
                            // The trimmed, lower-cased user name is passed as both arguments.
                            chatManager.connectWithUserName(username.trim().toLowerCase(), username.trim().toLowerCase());
                        }
                    } else {
                        chatManager.setConnectStop(true);
                        if (chatManager.isConnected()) {
                            try {
                                // A failing offline call is only printed, and disconnect still
                                // runs afterwards.
                                chatManager.offline(chatManager.getConnection());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            chatManager.disconnect();
                        }
                    }

                    // Saving always closes the screen, whatever the connection calls did.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
            switch (cb.getId()) {
                case R.id.pushsetting_cb_xmpp:
                    if (isCheck) {
                        cbStatusXmpp.setText("关闭");
                    } else {
                        cbStatusXmpp.setText("打开");
                    }
                    break;
                case R.id.pushsetting_cb_chat:
                    if (isCheck) {
                        cbStatusChat.setText("关闭");
                    } else {
                        cbStatusChat.setText("打开");
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);

    }
}
