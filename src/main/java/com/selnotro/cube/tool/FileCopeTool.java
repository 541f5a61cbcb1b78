/*
 * Holds a Context and offers a file-existence check; exists is also true when the name refers to a
 * directory.
 */
package com.selnotro.cube.tool;

import android.content.Context;

import java.io.File;

public class FileCopeTool {

	private Context context;

	public FileCopeTool(Context context) {
		this.context = context;
	}

	// 目录dir下是否存在文件name
	public boolean isFileExist(String dir, String name) {
		return new File(dir, name).exists();
	}
}
