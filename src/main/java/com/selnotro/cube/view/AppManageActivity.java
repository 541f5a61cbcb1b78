/*
 * Screen that lists modules in one of three states (installed, uninstalled or updatable), grouped
 * by category. The chosen state lives in type, which the three tabs set, and showList rebuilds the
 * whole list from it. The list is also rebuilt when the module-change broadcast arrives or an
 * install-finished event is posted. onDestroy undoes both subscriptions.
 */
package com.selnotro.cube.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeListViewAdapter;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.util.EventBus;
import com.selnotro.util.FinishEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * 模块管理：已安装 / 未安装 / 可更新，按分类列出，每行可删除、安装或更新
 */
public class AppManageActivity extends BaseActivity {

	private TextView[] tabs;
	private LinearLayout scroll_content;
	/**
	 * Also used as type - 1 to index the tabs and their backgrounds, so it must stay between 1 and
	 * 3.
	 */
	private int type = 1;// 1 已安装, 2 未安装, 3 可更新
	private BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manage);
		findViewById(R.id.title_barleft).setOnClickListener(clickListener);
		findViewById(R.id.title_barright).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_barcontent)).setText("模块管理");
		tabs = new TextView[] { (TextView) findViewById(R.id.installed), (TextView) findViewById(R.id.uninstalled),
				(TextView) findViewById(R.id.toupgrade) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(clickListener);
		}
		scroll_content = (LinearLayout) findViewById(R.id.scroll_content);
		// showList needs both tabs and scroll_content, so it runs only after both are found.
		showList();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showList();
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("amp_com.zaldara.cubeModelChange"));
		// Registers this activity on the install-finish bus; onDestroy unregisters it from the
		// same bus.
		EventBus.getInstallFinishEventBus().register(this);
	}

	// 安装完成
	@Subscribe
	public void onInstallFinish(FinishEvent event) {
		showList();
	}

	private void showList() {
		int[] normal = { R.drawable.bottom_cellleft, R.drawable.bottom_cellcenter, R.drawable.bottom_cellright };
		int[] selected = { R.drawable.click_cellleft, R.drawable.click_cellcenter, R.drawable.click_cellright };
		for (int i = 0; i < tabs.length; i++) {
			// Only the tab at type - 1 gets its selected background; for example, type 2
			// highlights the middle tab.
			tabs[i].setBackgroundResource(i == type - 1 ? selected[i] : normal[i]);
		}
		Map<String, List<CubeModule>> map = type == 1 ? CubeModuleManager.getInstalled_map()
				: type == 2 ? CubeModuleManager.getUninstalled_map() : CubeModuleManager.getUpdatable_map();
		// Old rows are removed first because every call rebuilds the list from scratch.
		scroll_content.removeAllViews();
		// Inflates one block per category name from getSort, holding a non-scrolling list of that
		// category's modules from the chosen map; the grid part is hidden.
		for (String category : application.getSort(type, null)) {
			View view = LayoutInflater.from(this).inflate(R.layout.app_main_list, null);
			((TextView) view.findViewById(R.id.list_title)).setText(category);
			view.findViewById(R.id.grid_content).setVisibility(View.GONE);
			NoScrollListView list = (NoScrollListView) view.findViewById(R.id.list_content);
			list.setAdapter(new CubeListViewAdapter(this, map.get(category), type));
			scroll_content.addView(view);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back finishes the screen and returns without reloading. The tabs set type and fall
			// through to showList, and any other id reloads with type unchanged.
			switch (v.getId()) {
			case R.id.title_barleft:
				finish();
				return;
			case R.id.installed:
				type = 1;
				break;
			case R.id.uninstalled:
				type = 2;
				break;
			case R.id.toupgrade:
				type = 3;
				break;
			}
			showList();
		}
	};

	@Override
	protected void onDestroy() {
		EventBus.getInstallFinishEventBus().unregister(this);
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}
