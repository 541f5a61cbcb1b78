/*
 * Exercises the local database layer on a Robolectric application. Both message tables must exist
 * once the database is opened, notices must round-trip through save and raw queries, and a
 * one-to-many Category/Item relation must resolve back to its owning object.
 */
package com.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selnotro.cube.example.db.domain.Category;
import com.selnotro.cube.example.db.domain.Item;
import com.selnotro.cube.modules.NoticeModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveRecordBaseTest {

	@Test
	public void deviceTablesOnOpenAndEntitiesRoundTrip() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		Cursor tables = app.getLocalDataBaseManager().getDB().rawQuery(
				"select name from sqlite_master where name in ('MessageModule','NoticeModule')", null);
		assertEquals(2, tables.getCount());
		tables.close();

		NoticeModule read = new NoticeModule(app), unread = new NoticeModule(app);
		read.setTitle("已读");
		read.setIsRead(true);
		read.save();
		unread.setTitle("未读");
		unread.setIsRead(false);
		unread.save();
		List<NoticeModule> list = NoticeModule.rawQuery(app, NoticeModule.class, "select * from NoticeModule where isRead=1");
		assertEquals(1, list.size());
		assertEquals("已读", list.get(0).getTitle());
		// This title change is never saved, so the row fetched as the last one by Id must still
		// carry the saved title and the unread flag.
		unread.setTitle("改了未存");
		NoticeModule last = NoticeModule.rawQueryLastSingle(app, NoticeModule.class, "select * from NoticeModule order by Id");
		assertEquals("未读", last.getTitle());
		assertFalse(last.getIsRead());
		// A query on a missing table yields null instead of throwing. An empty result after delete
		// yields an empty list, and a single-row query with no rows yields null.
		assertNull(NoticeModule.rawQuery(app, NoticeModule.class, "select * from NoSuchTable"));
		NoticeModule.delete(app, NoticeModule.class);
		assertTrue(NoticeModule.rawQuery(app, NoticeModule.class, "select * from NoticeModule").isEmpty());
		assertNull(NoticeModule.rawQueryLastSingle(app, NoticeModule.class, "select * from NoticeModule"));

		Category food = new Category(app), other = new Category(app);
		food.name = "餐厅";
		food.save();
		other.save();
		Item item = new Item(app);
		item.name = "面馆";
		item.category = food;
		item.save();
		// The second category has no items, which checks that items() filters by owner.
		assertTrue(other.items().isEmpty());
		List<Item> items = food.items();
		assertEquals(1, items.size());
		assertEquals("面馆", items.get(0).name);
		// The item's category is the very same Category instance, not an equal copy.
		assertSame(food, items.get(0).category);
	}
}
