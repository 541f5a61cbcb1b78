/*
 * Callback that reports a module code and its new checked state.
 */
package com.selnotro.cube.view;

public interface OnChangedListener {
	void OnChanged(String moduleCD, boolean checkState);
}
