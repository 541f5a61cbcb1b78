/*
 * Callbacks following a module download through start, progress, finish and failure, each
 * receiving the module.
 */
package com.selnotro.cube.modules;

public interface ModuleInstallListener {
	public void onDownloadStart(CubeModule cubeModule);
	public void onDownloadFinish(CubeModule cubeModule);
	public void onDownloadFail(CubeModule cubeModule);
	public void onDownloadProgressUpdate(CubeModule cubeModule, int progress);
}
