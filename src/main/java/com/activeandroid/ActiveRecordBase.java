/*
 * Maps entity classes onto SQLite tables by reflection. Each class is routed to one of three
 * databases, and the Application's entity cache keeps one in-memory object per row. Saving copies
 * the @Column fields into ContentValues, then inserts or updates by Id. Every read goes through
 * load and fromCursor, which reuse the cached object for a row's Id and refill it from the cursor.
 * Each public entry point calls createTable first, so a table always exists before its first read
 * or write. A field that refers to another entity is stored as that entity's Id and read back with
 * a nested query on the referenced class.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体基类。表名取自 @Table，列取自本类及父类的 @Column 字段，另有自增主键 Id；
 * 表在首次用到时创建。设备实体存在设备库，用户实体存在当前用户库，其余存在缺省库。
 * 读出和保存的实体登记在 Application 的实体缓存中，同一行读出同一个对象。
 */
public abstract class ActiveRecordBase<T> {

	/**
	 * Together with sDefaultHelper, caches the helper for the default database. getDatabase
	 * replaces both together, under the class lock, when it sees a different Application instance.
	 */
	private static Application sDefaultApp;
	private static DatabaseHelper sDefaultHelper;// 缺省库("")

	/**
	 * Used to reach the Application, which holds the cache and the database managers. It is also
	 * passed on when entities for referenced rows are constructed.
	 */
	private Context mContext;
	/**
	 * Null until the first insert. saveTo uses null to choose insert over update, and this value
	 * is the key under which the entity is cached.
	 */
	private Long mId;

	public ActiveRecordBase(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		mId = id;
	}

	/**
	 * 存入实体所在的库：无 Id 时插入并取得 Id，否则按 Id 更新
	 */
	public void save() {
		// The database and table come from the runtime class, so each subclass is stored under its
		// own @Table name and routing.
		save(getDatabase(mContext, getClass()));
	}

	public void save(SQLiteDatabase db) {
		// The row is written before the entity is registered, so a newly inserted entity already
		// carries its Id when it enters the cache.
		saveTo(db);
		Application app = app(mContext);
		// The cache is guarded by locking the Application object itself; fromCursor takes the same
		// lock.
		synchronized (app) {
			app.addEntity(this);
		}
	}

	// 只写库，不登记实体缓存(批量重建好友表时用)
	public void saveDB() {
		saveTo(getDatabase(mContext, getClass()));
	}

	private void saveTo(SQLiteDatabase db) {
		createTable(db, getClass());
		ContentValues values = new ContentValues();
		try {
			// Conversion per value: a Boolean becomes 1 or 0; any Number is narrowed to long, so a
			// Double 2.7 is stored as 2; a referenced entity becomes its Id; anything else becomes
			// its toString().
			for (Field field : getColumns(getClass())) {
				String name = getColumnName(field);
				Object value = field.get(this);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof ActiveRecordBase) {
					values.put(name, ((ActiveRecordBase<?>) value).getId());
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		String table = getTableName(getClass());
		if (mId == null) {
			// insert returns the new rowid. It becomes the Id used by later saves and by the
			// cache.
			mId = db.insert(table, null, values);
		} else {
			// Updates by Id only. If the row has since been deleted, nothing changes and the row
			// is not recreated.
			db.update(table, values, "Id=?", new String[] { mId.toString() });
		}
	}

	public static <E extends ActiveRecordBase<?>> ArrayList<E> query(
			Context context, Class<? extends E> type) {
		// Null columns, where and orderBy mean all columns, all rows, in database order.
		return query(context, type, null, null, null);
	}

	public static <E extends ActiveRecordBase<?>> ArrayList<E> query(
			Context context, Class<? extends E> type, String[] columns,
			String where, String orderBy) {
		SQLiteDatabase db = getDatabase(context, type);
		createTable(db, type);
		// No selection arguments are passed, so any values must be written into the where string
		// itself.
		return load(context, type, db.query(getTableName(type), columns,
				where, null, null, null, orderBy), false);
	}

	public static <E extends ActiveRecordBase<?>> ArrayList<E> rawQuery(
			Context context, Class<? extends E> type, String sql) {
		return rawQuery(getDatabase(context, type), context, type, sql);
	}

	/**
	 * 执行 sql 并逐行取出实体(逐行执行，删除语句也可经此执行)：
	 * 无行时为空表，sql 出错时为 null
	 */
	public static <E extends ActiveRecordBase<?>> ArrayList<E> rawQuery(
			SQLiteDatabase db, Context context, Class<? extends E> type,
			String sql) {
		try {
			createTable(db, type);
			// The table is created first, so a query on a never-used table returns an empty list
			// instead of failing.
			return load(context, type, db.rawQuery(sql, null), false);
		} catch (SQLException e) {
			Log.e("ActiveRecordBase", sql, e);
			return null;
		}
	}

	// 结果的最后一行，无行或 sql 出错时为 null
	public static <E extends ActiveRecordBase<?>> E rawQueryLastSingle(
			Context context, Class<? extends E> type, String sql) {
		try {
			SQLiteDatabase db = getDatabase(context, type);
			createTable(db, type);
			// With lastOnly true, load reads at most one row, the last one, so get(0) is that row.
			List<E> list = load(context, type, db.rawQuery(sql, null), true);
			return list.isEmpty() ? null : list.get(0);
		} catch (SQLException e) {
			Log.e("ActiveRecordBase", sql, e);
			return null;
		}
	}

	// 删除该实体表中的全部行
	public static void delete(Context context,
			Class<? extends ActiveRecordBase<?>> type) {
		SQLiteDatabase db = getDatabase(context, type);
		createTable(db, type);
		db.delete(getTableName(type), null, null);
	}

	// type 表中 foreignKey 列指向本实体的各行
	protected <E extends ActiveRecordBase<?>> ArrayList<E> getMany(
			Class<? extends E> type, String foreignKey) {
		// Binds the string form of mId, so Id 42 matches rows whose foreignKey column equals "42".
		return byColumn(mContext, type, foreignKey, mId);
	}

	private static <E extends ActiveRecordBase<?>> ArrayList<E> byColumn(
			Context context, Class<? extends E> type, String column, Long value) {
		SQLiteDatabase db = getDatabase(context, type);
		createTable(db, type);
		return load(context, type, db.query(getTableName(type), null, column
				+ "=?", new String[] { String.valueOf(value) }, null, null,
				null), false);
	}

	private static <E extends ActiveRecordBase<?>> ArrayList<E> load(
			Context context, Class<? extends E> type, Cursor cursor,
			boolean lastOnly) {
		// An empty list is returned when the cursor has no rows.
		ArrayList<E> list = new ArrayList<E>();
		try {
			if (lastOnly) {
				if (cursor.moveToLast()) {
					list.add(fromCursor(context, type, cursor));
				}
			} else {
				while (cursor.moveToNext()) {
					list.add(fromCursor(context, type, cursor));
				}
			}
		} finally {
			// Closing in finally releases the cursor even when fromCursor throws.
			cursor.close();
		}
		return list;
	}

	// 取缓存中同一行的实体(没有则新建)，以当前行的值填充
	private static <E extends ActiveRecordBase<?>> E fromCursor(
			Context context, Class<E> type, Cursor cursor) {
		Application app = app(context);
		// Raw SQL that does not select an Id column yields a fresh, uncached object for every row,
		// because idIndex is then -1.
		int idIndex = cursor.getColumnIndex("Id");
		E entity = null;
		if (idIndex >= 0) {
			synchronized (app) {
				// Looking up by type and Id makes repeated queries return the same object, so
				// refilling it below is visible to everyone holding it.
				entity = type.cast(app.getEntity(type, cursor.getLong(idIndex)));
			}
		}
		try {
			if (entity == null) {
				// The entity class needs a public constructor taking a Context. If there is none,
				// reflection throws and the error is wrapped in a RuntimeException.
				entity = type.getConstructor(Context.class).newInstance(context);
			}
			((ActiveRecordBase<?>) entity).loadFromCursor(cursor);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (idIndex >= 0) {
			synchronized (app) {
				// Registered only after loading, so the cache never holds a half-filled object.
				app.addEntity(entity);
			}
		}
		return entity;
	}

	@SuppressWarnings("unchecked")
	private void loadFromCursor(Cursor cursor) throws IllegalAccessException {
		// A field whose column is absent from the cursor keeps its current value. A projection
		// therefore leaves the other fields of a cached object untouched.
		int idIndex = cursor.getColumnIndex("Id");
		if (idIndex >= 0) {
			mId = cursor.getLong(idIndex);
		}
		for (Field field : getColumns(getClass())) {
			int i = cursor.getColumnIndex(getColumnName(field));
			if (i < 0) {
				continue;
			}
			Class<?> type = field.getType();
			Object value = null;
			// A NULL value is skipped for a primitive field, which keeps its old value; an object
			// field is set to null.
			if (cursor.isNull(i)) {
				if (type.isPrimitive()) {
					continue;
				}
			} else if (type == String.class) {
				value = cursor.getString(i);
			} else if (type == int.class || type == Integer.class) {
				value = cursor.getInt(i);
			} else if (type == long.class || type == Long.class) {
				value = cursor.getLong(i);
			} else if (type == boolean.class || type == Boolean.class) {
				String s = cursor.getString(i);
				// Only "1" or "true" in any case reads as true. "0", other text and anything else
				// read as false.
				value = "1".equals(s) || "true".equalsIgnoreCase(s);
			} else {// 引用的实体按其 Id 取出
				// Any other field type is taken to be an entity class. It is loaded by Id from
				// that class's own database, which may differ from this entity's, at a cost of one
				// extra query per reference.
				List<ActiveRecordBase<?>> list = byColumn(mContext,
						(Class<? extends ActiveRecordBase<?>>) type, "Id",
						cursor.getLong(i));
				value = list.isEmpty() ? null : list.get(0);
			}
			field.set(this, value);
		}
	}

	private static Application app(Context context) {
		// The context must belong to an app whose Application object is
		// com.activeandroid.Application; otherwise this cast throws.
		return (Application) context.getApplicationContext();
	}

	// 实体表所在的库
	static SQLiteDatabase getDatabase(Context context, Class<?> type) {
		Application app = app(context);
		// The device list is checked before the user list. A class in neither list goes to the
		// default database, opened through DatabaseHelper with name "", that is Application.db.
		if (LocalDatabaseManager.ENTITIES.contains(type)) {
			return app.getLocalDataBaseManager().getDB();
		}
		if (DatabaseManager.ENTITIES.contains(type)) {
			return app.getDatabaseManager().getDB();
		}
		synchronized (ActiveRecordBase.class) {
			// Compared by identity, so the helper is rebuilt only when a different Application
			// instance appears.
			if (sDefaultApp != app) {
				sDefaultApp = app;
				sDefaultHelper = new DatabaseHelper(app, "");
			}
			return sDefaultHelper.getWritableDatabase();
		}
	}

	static void createTable(SQLiteDatabase db, Class<?> type) {
		// IF NOT EXISTS leaves existing tables as they are. A column added to an entity later is
		// never added to a table that already exists.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(getTableName(type)).append(
						" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : getColumns(type)) {
			// Only String maps to TEXT. Booleans, numbers and entity references all become INTEGER
			// columns.
			sql.append(", ").append(getColumnName(field)).append(
					field.getType() == String.class ? " TEXT" : " INTEGER");
		}
		db.execSQL(sql.append(")").toString());
	}

	private static String getTableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	private static String getColumnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		return name.length() == 0 ? field.getName() : name;
	}

	// 本类及父类的 @Column 字段
	private static List<Field> getColumns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// The walk stops only at ActiveRecordBase, so type must be a subclass of it. Fields of the
		// subclass come before those of its superclasses.
		for (Class<?> c = type; c != ActiveRecordBase.class; c = c
				.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					// Lets private fields be read in saveTo and set in loadFromCursor.
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
