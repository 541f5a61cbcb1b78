/*
 * Exercises ActiveAndroid on start: it saves a Category named aaa, reads every row of the
 * Categories table through a raw SQLiteDatabase query and logs their names, then asks the Category
 * query helper for the rows named aaa and logs each id and name.
 */
package com.selnotro.cube.example.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.Application;
import com.activeandroid.DatabaseHelper;
import com.selnotro.cube.activity.BaseActivity;
import com.selnotro.cube.example.db.domain.Category;

import java.util.List;

public class DBActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Category saved = new Category(this);
		saved.name = "aaa";
		saved.save();

		Application application = new Application();
		DatabaseHelper dbHelper = new DatabaseHelper(this, "");
		SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();

		// The selection '1'=? bound to "1" always holds, so every row of Categories is returned.
		Cursor cursor = sqlDb.query("Categories", null, " '1'=? ",
				new String[] { "1" }, null, null, null);
		String names = "";
		// Each name is followed by ###, so rows aaa and bbb give aaa###bbb###.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			int nameIndex = cursor.getColumnIndexOrThrow("Name");

			String name = cursor.getString(nameIndex);

			names += name + "###";
		}
		cursor.close();
		sqlDb.close();
		Log.d("cube", "数据库数据：" + names);

		// Requests the Id and Name columns of rows whose Name is aaa, ordered by Name.
		List<Category> list = Category.query(this, Category.class, new String[] {
				"Id", "Name" }, "Name = 'aaa'", "Name ASC");
		for (Category category : list) {
			Log.d("cube", "===数据库数据：" + category.getId() + "="+ category.name);
		}

	}

}
