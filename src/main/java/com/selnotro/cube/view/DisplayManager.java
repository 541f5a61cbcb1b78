/*
 * Enum of the two styles for showing modules: list or grid.
 */
package com.selnotro.cube.view;

/**
 * 首页模块的显示方式
 */
public class DisplayManager {

	public enum DisplayStype {
		LISTSHOW, GRIDSHOW
	}
}
