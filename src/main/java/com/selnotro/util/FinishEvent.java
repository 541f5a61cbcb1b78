/*
 * Wraps one CubeModule as an event payload; the constructor stores it through setSource, and
 * getSource returns the current value.
 */
package com.selnotro.util;

import com.selnotro.cube.modules.CubeModule;

/**
 * 模块安装完成事件
 */
public class FinishEvent {
	private CubeModule source;
	public FinishEvent(CubeModule cubeModule) {
		setSource(cubeModule);
	}
	
	public CubeModule getSource() {
		return source;
	}
	public void setSource(CubeModule source) {
		this.source = source;
	}
	

}
