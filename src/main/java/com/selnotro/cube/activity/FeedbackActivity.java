/*
 * Shows the feedback the current app has received. Each time the screen comes to the foreground it
 * reads the stored token and the package name, builds a GET URL from them and fetches a JSON array
 * in the background. An empty array hides the list and shows a toast; otherwise Gson turns the
 * array into FeedbackModule objects, which a new FeedbackListAdapter supplies to the list. The
 * title bar's left button closes the screen and its right button opens FeedbackInputActivity, so
 * feedback posted there is fetched again when this screen resumes.
 */
package com.selnotro.cube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.modules.FeedbackListAdapter;
import com.selnotro.cube.modules.FeedbackModule;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.view.URL;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 意见反馈显示页面
 */
public class FeedbackActivity extends BaseActivity {



    Button writeBtn, backBtn;
    TextView title;
    String token, appIdentifier;



    ListView feedbackList;
    FeedbackListAdapter adapter;
    List<FeedbackModule> feedbacks;


    // 监听事件
    View.OnTouchListener click = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acting only on ACTION_DOWN and consuming every event keeps one touch from firing the
            // action a second time on MOVE or UP.
            if (event.getAction() != MotionEvent.ACTION_DOWN) return true;// 一次点击只响应按下
            switch (v.getId()) {
                case R.id.title_barleft:
                    finish();
                    break;


                case R.id.title_barright:

                    Intent i = new Intent();
                    i.setClass(FeedbackActivity.this, FeedbackInputActivity.class);
                    startActivity(i);
                    break;


                default:
                    break;
            }
            return true;
        }
    };


    // 页面控件初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        initView();


    }

    //加载完后，就加载数据
    @Override
    protected void onResume() {
        super.onResume();
        // Token and package name are read on every resume, so each fetch uses the value stored at
        // that moment.
        token = Preferences.getToken(Application.sharePref);
        appIdentifier = this.getPackageName();
        // Loading here rather than in onCreate makes a return from FeedbackInputActivity refresh
        // the list.
        getFeedbackMessage(appIdentifier, token);
    }

    private void initView() {
        feedbackList = (ListView) findViewById(R.id.feedback_list);
        writeBtn = (Button) findViewById(R.id.title_barright);
        backBtn = (Button) findViewById(R.id.title_barleft);

        writeBtn.setOnTouchListener(click);
        writeBtn.setBackgroundResource(R.drawable.feedback_write_clickbg);
        backBtn.setOnTouchListener(click);
        title = (TextView) findViewById(R.id.title_barcontent);
        title.setText("意见反馈");


    }


    /**
     * The URL is URL.FEEDBACK followed by the app identifier and the token as path segments; for
     * token abc it becomes URL.FEEDBACK/com.example.app/abc. The reply is handled in
     * doPostExecute.
     */
    @SuppressWarnings("unchecked")
    public void getFeedbackMessage(String appIdentifier, String token) {

        //使用异步方法拉取数据

        HttpRequestAsynTask task = new HttpRequestAsynTask(this) {
            @Override
            protected void doPostExecute(String result) {
                super.doPostExecute(result);

                // A null result skips all handling and leaves the list as it was.
                if (result != null) {
                    JSONArray jsonary;
                    try {
                        // The reply is parsed with JSONArray only to test whether it is empty. A
                        // JSONException, for example when the reply is an object, is only printed
                        // and leaves the list unchanged.
                        jsonary = new JSONArray(result);
                        // 如果返回的jsonary的长度为0，则说明无意见反馈
                        if (jsonary.length() == 0) {
                            Log.v("feedback", "没有意见反馈");
                            feedbackList.setVisibility(View.GONE);
                            Toast.makeText(FeedbackActivity.this, "没有意见反馈", Toast.LENGTH_SHORT).show();
                        } else {

                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds FeedbackModule items rather than untyped maps.
                            Type type = new TypeToken<ArrayList<FeedbackModule>>() {
                            }.getType();
                            List<FeedbackModule> feedbacks = gson.fromJson(result, type);
                            // A new adapter is created on each load instead of updating the
                            // previous one.
                            adapter = new FeedbackListAdapter(FeedbackActivity.this, feedbacks);

                            feedbackList.setAdapter(adapter);
                            feedbackList.setVisibility(View.VISIBLE);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        task.setLockScreen(false);
        task.setShowProgressDialog(true);
        task.setNeedProgressDialog(true);
        //参数组装 url拼接
        String url = URL.FEEDBACK + "/" + appIdentifier + "/" + token;
        // The empty second argument is the body slot, which FeedbackInputActivity fills for its
        // POST. Here the method is HTTP_GET and the charset is UTF-8.
        task.execute(url, "", "UTF-8", "HTTP_GET");

    }


}
