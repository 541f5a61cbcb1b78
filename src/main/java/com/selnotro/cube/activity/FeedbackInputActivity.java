/*
 * Lets the user type feedback and send it. The token and package name are read once when the
 * screen is created. The right title-bar button, relabelled to submit, posts them together with
 * the typed text. Empty input is refused with a toast before any request. If the JSON reply has
 * status "success" the screen closes, returning to the list, which reloads on resume. Any other
 * status, or a reply that cannot be parsed, shows a failure toast and keeps the text.
 */
package com.selnotro.cube.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.view.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackInputActivity extends BaseActivity {
    EditText edt;
    Button postBtn, backBtn;
    TextView title;
    String token, appIdentifier;
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_input);
        initView();
        // These values are read only here, so they stay fixed for the life of this screen.
        token = Preferences.getToken(Application.sharePref);
        appIdentifier = this.getPackageName();
    }

    private void initView() {
        postBtn = (Button) findViewById(R.id.title_barright);
        backBtn = (Button) findViewById(R.id.title_barleft);
        title = (TextView) findViewById(R.id.title_barcontent);
        // 两个按钮的监听事件
        postBtn.setOnClickListener(clicklistener);
        backBtn.setOnClickListener(clicklistener);
        //更改样式
        postBtn.setBackgroundResource(R.drawable.normal_button_clickbg);
        postBtn.setText("提交");
        edt = (EditText) findViewById(R.id.feedback_edt);

        title.setText("意见反馈");

    }


    View.OnClickListener clicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_barleft:
                    finish();
                    break;
                case R.id.title_barright:
                    // 判断所填写的信息是不是为空
                    String msg = edt.getText().toString();
                    // TextUtils.isEmpty rejects only a zero-length string, so input made only of
                    // spaces is still posted.
                    if (!TextUtils.isEmpty(msg)) {
                        postMessage(appIdentifier, token, msg);

                    } else {
                        Toast.makeText(FeedbackInputActivity.this, "请输入内容再提交", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void postMessage(String appIdentifier, String token, String content) {

        HttpRequestAsynTask task = new HttpRequestAsynTask(this) {
            @Override
            protected void doPostExecute(String result) {
                super.doPostExecute(result);
                // A null result shows no toast at all, neither success nor failure.
                if (result != null) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(result);
                        // getString throws JSONException when status is missing, which sends
                        // control to the failure toast in the catch block.
                        String status = jsonObj.getString("status");
                        // 如果提交返回的状态为“success”。则说明提交成功，关闭本页面、显示该页面的前一个页面
                        if ("success".equals(status)) {
                            // finish only schedules the close, so the toast below is still shown.
                            finish();
                            Toast.makeText(FeedbackInputActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FeedbackInputActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(FeedbackInputActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        };
        task.setShowProgressDialog(true);
        task.setNeedProgressDialog(true);
        // All fields are packed into one string after a POST: prefix and joined with semicolons.
        // For example: POST:appIdentifier=com.example.app;token=abc;content=hi.
        String postData = "POST:appIdentifier=" + appIdentifier + ";token=" + token + ";content=" + content;
        String url = URL.FEEDBACK;
        // Unlike the GET in FeedbackActivity, the URL carries no path segments; the identifiers
        // travel in postData.
        task.execute(url, postData, "UTF-8", "HTTP_POST");


    }

}
