/*
 * Opens the shared database through DAOHelper with the common name and version, and adds no
 * queries of its own.
 */
package com.selnotro.cube.example.db;

import android.content.Context;

/**
 * Access to filedownlog, the download progress of each thread.
 */
public class FileDao extends DAOHelper {

	public FileDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
