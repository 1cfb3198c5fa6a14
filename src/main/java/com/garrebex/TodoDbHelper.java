/*
 * Wraps one SQLite database, garrebex.db at schema version 2, behind a lazily created singleton
 * and keeps the parts of the next statement in its fields. Callers reset, fill values,
 * whereClause, whereArgs or query, then call one of the insert, update, delete, select or execute
 * methods; the fields are not cleared afterwards. Every caller shares this state, so one such
 * sequence must finish before another starts. Query results come back as a JsonArrayList holding
 * one JsonMap per row, keyed by column name.
 */
package com.garrebex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;

import java.util.ArrayList;
import java.util.Iterator;

public class TodoDbHelper extends SQLiteOpenHelper
{
	private static TodoDbHelper instance = null;
	
	public String whereClause = "";
	public String query = null;
	protected ArrayList whereArgs = new ArrayList();
	protected ContentValues values = new ContentValues();
	public SQLiteDatabase db;
	
	public static TodoDbHelper getInstance() {
		if (instance == null) {
			instance = new TodoDbHelper();
		}
		return instance;
	}
	
	public TodoDbHelper() {
		super(GarrebexApp.getContext(), "garrebex.db", null, 2);
		// Opening the writable database here runs onCreate or onUpgrade, so creating the helper
		// can create or alter tables.
		db = this.getWritableDatabase();
	}

	public void reset() {
		whereClause = "";
		// query becomes "" here although it starts as null. selectValue sets it itself, while
		// queryRows and executeSql use whatever the caller set.
		query = "";
		whereArgs.clear();
		values.clear();
	}
	
	public void putValue(String key, Object val) {
		// Integers are stored as integers and everything else as its toString text, so a Long or
		// Boolean is stored as text; a null val throws NullPointerException.
		if (val instanceof Integer) {
			values.put(key, (Integer) val);
		}
		else {
			values.put(key, val.toString());
		}
	}
	
	public void addWhereArg(Object val) {
		// Every argument is bound as a string, in the order added, to the ? placeholders.
		whereArgs.add(val.toString());
	}

	public int insertRecord(String table) {
		Logger.debug("record adding to " + table);
		// Returns the new row id narrowed to int, or -1 when the insert fails.
		return (int)db.insert(table, null, values);
	}
	
	public int updateRecord(String table) {
		Logger.debug("record updating to " + table);
		// An empty whereClause applies the update to every row; the result is the number of rows
		// changed.
		return db.update(table, values, whereClause, (String[])whereArgs.toArray(new String[]{}));
	}

	public int deleteRecord(String table) {
		Logger.debug("record deleting to " + table);
		// As with update, an empty whereClause deletes every row; the result is the number of rows
		// removed.
		return db.delete(table, whereClause, (String[])whereArgs.toArray(new String[]{}));
	}
	
	public Object selectValue(String column, String table) {
		Object ret = null;
		
		if (whereClause.length() == 0) {
			// "1=1" matches every row and stays in whereClause for later calls until reset.
			whereClause = "1=1";
		}
		
		query = String.format("select %s from %s where %s", column, table, whereClause);
		JsonArrayList answer = queryRows();
		
		if (answer.isEmpty()) {
			ret = null;
		}
		else {
			JsonMap first = (JsonMap)answer.get(0);
			Iterator<String> it = first.keySet().iterator();
			// Takes the first key JsonMap yields; with a single selected column that is the
			// requested value. Returns null when no row matches.
			String key = it.next();

			ret = first.get(key);
		}
		
		return ret;
	}
	
	public JsonArrayList queryRows() {
		Cursor cursor = db.rawQuery(query, (String[])whereArgs.toArray(new String[]{}));
		JsonArrayList list = new JsonArrayList();
		JsonMap row;
		int count, i;
		
		if (cursor.moveToFirst()) {
			count = cursor.getColumnCount();
			do {
				row = new JsonMap();
				for (i = 0; i < count; i++) {
					String name = cursor.getColumnName(i);
					// Integer columns go through getInt, so values beyond the int range are cut to
					// 32 bits. Float and blob columns fall to the default branch and go through
					// getString.
					switch(cursor.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.put(name, null);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(name, cursor.getInt(i));
						break;
        			case Cursor.FIELD_TYPE_STRING:
        				row.put(name, cursor.getString(i));
        				break;
        			default:
        				row.put(name, cursor.getString(i));
        				break;
        			}
				}
				list.add(row);
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		Logger.info("Getting results: " + list.size());
		return list;
	}
	
	public void executeSql() {
		db.execSQL(query);
	}
	
	public void createTable(SQLiteDatabase db) {
		Logger.info("creating " + AppUtils.getTodoTableName());
		
		db.execSQL("create table if not exists " + AppUtils.getTodoTableName() + "("
				+ "id integer primary key autoincrement,"
				+ "eventid integer not null default 0,"
				+ "sid integer default 0,"
				+ "summary text default '',"
				+ "priority integer default 0,"
				+ "state integer default 0,"
				+ "createDate integer default 0,"
				+ "completeDate integer default 0,"
				+ "deleteDate integer default 0,"
				+ "creator text default '',"
				+ "owner text default '',"
				+ "color integer default 1,"
				+ "needSync integer default 1,"
				+ "needReorder integer default 0,"
				+ "pid integer default 0,"
				+ "alarm integer default 0);"
				+ "create index sid_idx on " + AppUtils.getTodoTableName() + "(sid);");
		Logger.info("created successfully");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Add eventid column to all todo_XXX tables
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = \"table\" and name like \"todo_%\"", new String[]{});
		if (tables.moveToFirst()) {
			do {
				String table = tables.getString(0);
				Logger.info(String.format("updating %s from %d to %d", table, oldVersion, newVersion));
				db.execSQL("alter table " + table + " add column eventid integer not null default 0");
				Logger.info("updated successfully");
			} while (tables.moveToNext());
		}
		tables.close();
	}
}
