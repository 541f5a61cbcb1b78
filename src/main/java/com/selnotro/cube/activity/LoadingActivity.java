/*
 * Shows the splash layout and, after about two seconds, opens AdminActivity and closes itself.
 * Before the timer starts, it asks PackageManager whether com.zaldara.amp is installed. If so, a
 * dialog offers its removal, and either the button, which also opens the system uninstall screen,
 * or cancelling the dialog starts the timer. A firsttime flag in the private shownewfunction
 * preferences is cleared on the first run. onDestroy releases the background drawable and the
 * preference references.
 */
package com.selnotro.cube.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zaldara.amp.android.R;

public class LoadingActivity extends BaseActivity {
    private SharedPreferences setting;
    private SharedPreferences.Editor editor;

    RelativeLayout relative;

    @Override
    protected void onDestroy() {
        // Clearing the drawable callback before dropping the background stops the drawable from
        // referring back to the view after the activity is gone.
        relative.getBackground().setCallback(null);
        relative.setBackgroundDrawable(null);
        relative = null;
        setting = null;
        editor = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        relative = (RelativeLayout) findViewById(R.id.mainrelative);

        // The editor is kept in a field so that the timer thread can write the flag.
        setting = this.getSharedPreferences("shownewfunction", Context.MODE_PRIVATE);
        editor = setting.edit();

        // If a package named com.zaldara.amp is installed, the user is offered its uninstall before
        // the splash continues.
        if (isPackageInstalled("com.zaldara.amp")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("欢迎使用新版移动保障建议删除旧版移动保障应用")
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri packageURI = Uri.parse("package:com.zaldara.amp");
                            Intent uninstallIntent = new Intent(
                                    Intent.ACTION_DELETE, packageURI);
                            startActivity(uninstallIntent);
                            // init runs right after startActivity, without waiting for the
                            // uninstall to finish.
                            init();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissed with back or an outside tap: the splash goes on without uninstalling.
                            init();
                        }
                    });

            alert.create();
            alert.show();


        } else {
            init();
        }
    }

    public boolean isPackageInstalled(String packageName) {
        boolean flag = false;
        // Null or empty names return false without asking PackageManager.
        if (packageName == null || "".equals(packageName)) {
            flag = false;
        } else {
            try {
                // GET_UNINSTALLED_PACKAGES also finds packages uninstalled with their data kept;
                // only NameNotFoundException counts as absent.
                this.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                flag = true;
            } catch (PackageManager.NameNotFoundException e) {
                flag = false;
            }
        }
        return flag;
    }

    // 启动页停留约2秒后跳转到主页面
    private void init() {
        // The start time is taken when init is called, so time spent in the dialog does not count
        // toward the two seconds.
        final long currentStart = System.currentTimeMillis();
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean flag = false;
                // The thread reads the clock repeatedly until more than 2000 ms have passed. A
                // start at 1000 ms ends on the first reading of 3001 or later; the launch then
                // runs once and the loop exits.
                while (!flag) {
                    long currentStop = System.currentTimeMillis();
                    if (currentStop - currentStart > 2000) {
                        flag = true;
                        // The default of true applies when the key is absent, so only the first
                        // run takes this branch and commits false. Both branches start
                        // AdminActivity and finish.
                        if (setting.getBoolean("firsttime",
                                true)) {
                            editor.putBoolean("firsttime", false);
                            editor.commit();
                            Intent intent = new Intent(LoadingActivity.this, AdminActivity.class);
                            startActivity(intent);
                            finish();


                        } else {
                            // 如果不是第一次运行直接跳到主页面
                            Intent intent = new Intent(LoadingActivity.this, AdminActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }).start();

    }
}
