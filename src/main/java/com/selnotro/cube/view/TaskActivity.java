/*
 * Lists modules that are not yet installed and are of selected types, gathered once from every
 * category of the module manager's uninstalled map when the screen is created. A broadcast
 * receiver is registered in onCreate and unregistered in onDestroy. It makes the adapter redraw
 * when module data changes, but the list's membership stays fixed after creation. The left title
 * bar button closes the screen.
 */
package com.selnotro.cube.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeListViewAdapter;
import com.selnotro.cube.modules.CubeModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskActivity extends BaseActivity {

	private TextView titlebar_content;
	private Button titlebar_left;
	private Button titlebar_right;
	private ListView taskListView;
	private CubeListViewAdapter adapter;
	private BroadcastReceiver broadcastReceiver;

    private List<CubeModule> taskData = new ArrayList<CubeModule>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("click home", "onCreate");
		super.onCreate(savedInstanceState);
		// Must run before initValue calls setContentView, since window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initValue();

		IntentFilter filter = new IntentFilter();
		filter.addAction("amp_com.zaldara.cubeModelChange");
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignores any intent whose action differs from the one filtered on.
				if(!intent.getAction().equals("amp_com.zaldara.cubeModelChange"))
					return;
				// Only redraws the existing taskData. Modules added to or removed from the manager
				// after onCreate do not appear until the activity is created again.
				adapter.notifyDataSetChanged();
			}
		};
		registerReceiver(broadcastReceiver, filter);
	}

	private void initValue() {
        setContentView(R.layout.app_task);
		titlebar_left = (Button) findViewById(R.id.title_barleft);
		titlebar_left.setOnClickListener(clickListener);
		titlebar_right = (Button) findViewById(R.id.title_barright);
		// The right title bar button is unused on this screen, so it is removed from the layout.
		titlebar_right.setVisibility(Button.GONE);
		titlebar_content = (TextView) findViewById(R.id.title_barcontent);
		titlebar_content.setText("任务列表");

        taskListView = (ListView) findViewById(R.id.task_list);

        List<CubeModule> modulesList = new ArrayList<CubeModule>();
        // Flattens each category's module list into one list; a category with an empty list adds
        // nothing.
        Iterator<Map.Entry<String, List<CubeModule>>> it = CubeModuleManager.getUninstalled_map().entrySet().iterator();
        while (it.hasNext())
            modulesList.addAll(it.next().getValue());

        // Modules of any other type are skipped, so if none match, the list view stays empty.
        if(modulesList!=null&&modulesList.size()>0){
            for(CubeModule m:modulesList){
                // only module types 1, 5, 0 and 3 are listed as tasks
                if(m.getModuleType()==1||m.getModuleType()==5||
                        m.getModuleType()==0||m.getModuleType()==3){
                    taskData.add(m);
                }
            }
        }

        adapter = new CubeListViewAdapter(TaskActivity.this, taskData,4);
        taskListView.setAdapter(adapter);
	}

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the left title bar button is handled; any other id does nothing.
			switch (v.getId()) {
			case R.id.title_barleft:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(broadcastReceiver);
	}
}
