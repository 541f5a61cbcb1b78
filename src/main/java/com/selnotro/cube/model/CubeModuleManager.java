/*
 * Sorts the modules of a CubeApplication by moduleType into category-keyed maps. init must run
 * before the getters return anything, and later calls rebuild the maps. The state is static, so
 * getters return whatever the last init built, and before any init they return empty immutable
 * collections. init fills fresh collections and assigns them all at the end.
 */
package com.selnotro.cube.model;

import com.selnotro.cube.modules.CubeApplication;
import com.selnotro.cube.modules.CubeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按分类整理模块目录：主界面、已安装、未安装、可更新
 */
public class CubeModuleManager {

	private static CubeModuleManager moduleManager;

	private static Set<CubeModule> allSet = Collections.emptySet();
	// 主界面显示的模块（除未安装外）
	private static Map<String, List<CubeModule>> main_map = Collections.emptyMap();
	// 已安装（含删除中、可更新、更新中）
	private static Map<String, List<CubeModule>> installed_map = Collections.emptyMap();
	// 未安装（含安装中）
	private static Map<String, List<CubeModule>> uninstalled_map = Collections.emptyMap();
	// 可更新（含更新中）
	private static Map<String, List<CubeModule>> updatable_map = Collections.emptyMap();

	public static synchronized CubeModuleManager getModuleManager() {
		if (moduleManager == null) {
			moduleManager = new CubeModuleManager();
		}
		return moduleManager;
	}

	public synchronized void init(CubeApplication cubeApplication) {
		Set<CubeModule> all = new LinkedHashSet<CubeModule>();
		Map<String, List<CubeModule>> main = new LinkedHashMap<String, List<CubeModule>>();
		Map<String, List<CubeModule>> installed = new LinkedHashMap<String, List<CubeModule>>();
		Map<String, List<CubeModule>> uninstalled = new LinkedHashMap<String, List<CubeModule>>();
		Map<String, List<CubeModule>> updatable = new LinkedHashMap<String, List<CubeModule>>();
		for (CubeModule module : cubeApplication.getModules()) {
			all.add(module);
			int type = module.getModuleType();
			// For example, type 0 goes only to uninstalled, and type 1 goes to uninstalled and
			// main. Types 2 and 3 go to installed and main, and types 4 and 5 go to installed,
			// main and updatable.
			if (type == 0 || type == 1) {
				add(uninstalled, module);
			} else {
				add(installed, module);
			}
			if (type != 0) {
				add(main, module);
			}
			if (type == 4 || type == 5) {
				add(updatable, module);
			}
		}
		allSet = all;
		main_map = main;
		installed_map = installed;
		uninstalled_map = uninstalled;
		updatable_map = updatable;
	}

	private static void add(Map<String, List<CubeModule>> map, CubeModule module) {
		// Categories keep their first-seen order and modules keep catalog order within each
		// category.
		List<CubeModule> list = map.get(module.getCategory());
		if (list == null) {
			list = new ArrayList<CubeModule>();
			map.put(module.getCategory(), list);
		}
		list.add(module);
	}

	public static Map<String, List<CubeModule>> getMain_map() {
		return main_map;
	}

	public static Map<String, List<CubeModule>> getInstalled_map() {
		return installed_map;
	}

	public static Map<String, List<CubeModule>> getUninstalled_map() {
		return uninstalled_map;
	}

	public static Map<String, List<CubeModule>> getUpdatable_map() {
		return updatable_map;
	}

	public static Set<CubeModule> getAllSet() {
		return allSet;
	}

	// 已安装的模块
	public static CubeModule getModuleByIdentify(String identifier) {
		// Searches only the installed map, so a module with type 0 or 1 gives null here even
		// though it is in the catalog.
		for (List<CubeModule> list : installed_map.values()) {
			for (CubeModule module : list) {
				if (module.getIdentifier().equals(identifier)) {
					return module;
				}
			}
		}
		return null;
	}

	// 目录中的任一模块
	public static CubeModule getCubeModuleByIdentifier(String identifier) {
		for (CubeModule module : allSet) {
			if (module.getIdentifier().equals(identifier)) {
				return module;
			}
		}
		return null;
	}

	// 已安装模块中该标识的个数
	public static int getModuleCount(String identifier) {
		// Gives only 0 or 1, even when several installed modules share the identifier.
		return getModuleByIdentify(identifier) == null ? 0 : 1;
	}
}
