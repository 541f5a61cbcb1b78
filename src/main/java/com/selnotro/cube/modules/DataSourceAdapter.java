/*
 * Base list adapter over modules that keeps the caller's list by reference, so changes to it show
 * in the next count or lookup; subclasses supply the item views.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Common adapter module loading process
 *
 */
public abstract class DataSourceAdapter extends BaseAdapter {
	protected Context context;
	protected List<CubeModule> modules;

	public DataSourceAdapter(Context context, List<CubeModule> modules) {
		super();

		this.context = context;
		this.modules = modules;
	}

	public List<CubeModule> getModules() {
		return modules;
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is reordered.
		return position;
	}

}
