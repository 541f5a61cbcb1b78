/*
 * Holds one catalog entry, filled by Gson from the catalog JSON by field name and written back by
 * CubeApplication.save. moduleType and installBuild are saved with the catalog. progress,
 * downloading and msgCount are transient, so they reset to defaults on load, and
 * CubeApplication.merge copies them from the in-memory list.
 */
package com.selnotro.cube.modules;

import java.util.Map;

/**
 * 模块目录中的一个模块（字段名即目录JSON的键）。
 * moduleType: 0 未安装, 1 安装中, 2 已安装, 3 删除中, 4 可更新, 5 更新中
 */
public class CubeModule {

	String identifier;
	String name;
	String category;
	String version;
	/**
	 * merge compares this with installBuild to decide whether an installed module becomes
	 * updatable.
	 */
	int build;
	String icon;
	// 本地模块的Activity类名，HTML5模块为null
	String local;
	String bundle;
	// 依赖模块：identifier -> 最低build
	Map<String, Integer> dependencies;
	String privileges;
	boolean autoShow;
	String showIntervalTime;
	int pushMsgLink;

	int moduleType;
	// 已安装文件的build
	int installBuild;
	transient int progress;
	transient boolean downloading;
	transient int msgCount;

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getVersion() {
		return version;
	}

	public int getBuild() {
		return build;
	}

	public String getIcon() {
		return icon;
	}

	public String getLocal() {
		return local;
	}

	public String getBundle() {
		return bundle;
	}

	public Map<String, Integer> getDependencies() {
		return dependencies;
	}

	public String getPrivileges() {
		return privileges;
	}

	public boolean getAutoShow() {
		return autoShow;
	}

	public String getShowIntervalTime() {
		return showIntervalTime;
	}

	public int getPushMsgLink() {
		return pushMsgLink;
	}

	public int getModuleType() {
		return moduleType;
	}

	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}

	public int getInstallBuild() {
		return installBuild;
	}

	public void setInstallBuild(int installBuild) {
		this.installBuild = installBuild;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public void increaseMsgCount() {
		msgCount++;
	}
}
