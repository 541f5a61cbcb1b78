/*
 * Works out which dependencies of a module still need installing or upgrading. check looks up the
 * module and each dependency in CubeModuleManager and compares the installed build against the
 * required build. The AsyncTask form runs the same check off the main thread, taking params
 * identifier and wwwPath in that order.
 */
package com.selnotro.cube.modules.task;

import android.os.AsyncTask;

import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 检查模块依赖：execute(identifier, wwwPath)，结果为缺少或版本过低的依赖模块，失败时为null
 */
public class CheckDependsTask extends AsyncTask<String, Integer, ArrayList<CubeModule>> {

	@Override
	protected ArrayList<CubeModule> doInBackground(String... params) {
		return check(params[0], params[1]);
	}

	public static ArrayList<CubeModule> check(String identifier, String wwwPath) {
		CubeModule module = CubeModuleManager.getCubeModuleByIdentifier(identifier);
		// An unknown identifier gives null rather than an empty list, while a module with no
		// dependency map gives an empty list.
		if (module == null) {
			return null;
		}
		ArrayList<CubeModule> result = new ArrayList<CubeModule>();
		if (module.getDependencies() == null) {
			return result;
		}
		for (Map.Entry<String, Integer> depend : module.getDependencies().entrySet()) {
			CubeModule m = CubeModuleManager.getCubeModuleByIdentifier(depend.getKey());
			if (m == null) {
				return null;// 目录中没有该依赖模块
			}
			// Dependencies with a non-null local value are never reported.
			if (m.getLocal() != null) {
				continue;
			}
			int type = m.getModuleType();
			// A dependency counts as installed only when its type is 2, 4 or 5 and a directory
			// named by its identifier exists under wwwPath. It is still reported when its
			// installed build is lower than required; for example, installBuild 3 against a
			// required 5 is added.
			boolean installed = (type == 2 || type == 4 || type == 5)
					&& new File(wwwPath, m.getIdentifier()).isDirectory();
			if (!installed || m.getInstallBuild() < depend.getValue()) {
				result.add(m);
			}
		}
		return result;
	}
}
