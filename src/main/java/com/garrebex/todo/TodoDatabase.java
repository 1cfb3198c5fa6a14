package com.garrebex.todo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.GarrebexApp;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.util.AppSettings;
import timber.log.Timber;

import java.util.ArrayList;

@SuppressWarnings({"UncheckedExceptionDeclared", "ClassWithTooManyFields"})
public class TodoDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "garrebex.db";
	// Raising this makes SQLiteOpenHelper call onUpgrade on databases created at a lower version.
	private static final int DB_VERSION = 2;

    public String selection = "";
    public String sql = null;
    public SQLiteDatabase database;

    // Positional arguments for the ? marks in selection or sql, stored as strings in the order
    // added.
    protected ArrayList selectionArgs = new ArrayList();
    protected ContentValues values = new ContentValues();

    // Created on the first getInstance call and returned on every later one.
    private static TodoDatabase instance = null;

    public TodoDatabase() {
        super(GarrebexApp.getContext(), DB_NAME, null, DB_VERSION);
        // Opening the database here runs onCreate or onUpgrade as needed before any statement.
        database = getWritableDatabase();
    }

    public static TodoDatabase getInstance() {
        if (instance == null) {
            instance = new TodoDatabase();
        }

        return instance;
    }

    public void reset() {
        selection = "";
        sql = "";
        selectionArgs.clear();
        values.clear();
    }

    // Integers stay numeric; anything else is stored as its toString, so a Long 7 becomes the text
    // "7".
    public void put(String key, Object value) {
        if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else {
            values.put(key, value.toString());
        }
    }

    public void addArg(Object arg) {
        selectionArgs.add(arg.toString());
    }

    public int insertRecord(String tableName) {
        Timber.v("record adding to " + tableName);
        // SQLite returns the new row id as a long, or -1 on error, and it is narrowed to int here.
        return Long.valueOf(database.insert(tableName, null, values)).intValue();
    }

    public int updateRecord(String tableName) {
        Timber.v("record updating to " + tableName);
        // Uses the current selection and arguments and returns the number of rows changed. An
        // empty selection means no WHERE clause, so every row is updated.
        return database.update(tableName, values, selection, (String[]) selectionArgs.toArray(new String[0]));
    }

    public int deleteRecord(String tableName) {
        Timber.v("record deleting to " + tableName);
        // Follows the same filtering rules as updateRecord and returns the number of rows deleted.
        return database.delete(tableName, selection, (String[]) selectionArgs.toArray(new String[0]));
    }

    public Object queryValue(String sel, String tableName) {
        // An empty selection becomes 1=1 so the generated WHERE clause stays valid; the
        // replacement stays in the field until reset.
        if (selection.length() == 0) selection = "1=1";
        // For example, queryValue("count(*)", t) with no filter runs "select count(*) from t where
        // 1=1".
        sql = String.format("select %s from %s where %s", sel, tableName, selection);
        final JsonArrayList records = query();

        Object value = null;
        if (!records.isEmpty()) {
            final JsonMap record = (JsonMap) records.get(0);
            // sel should name one column, because the value is whichever key the HashMap iterator
            // gives first; a query with no rows gives null.
            value = record.get(record.keySet().iterator().next());
        }

        return value;
    }

    public JsonArrayList query() {
        // Runs whatever sql currently holds and binds selectionArgs; each row becomes a JsonMap
        // keyed by column name.
        final Cursor cursor = database.rawQuery(sql, (String[]) selectionArgs.toArray(new String[0]));
        final JsonArrayList list = new JsonArrayList();
        if (cursor.moveToFirst()) {
            final int columns = cursor.getColumnCount();
            do {
                final JsonMap item = new JsonMap();
                for (int i = 0; i < columns; i++) {
                    final String colName = cursor.getColumnName(i);
                    final int type = cursor.getType(i);

                    switch (type) {
                        case Cursor.FIELD_TYPE_STRING:
                            item.put(colName, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            item.put(colName, cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            // The key is still stored with a null value, so containsKey reports
                            // it.
                            item.put(colName, null);
                            break;
                        default:
                            // Floats and blobs fall through to here and are read as strings.
                            item.put(colName, cursor.getString(i));
                            break;
                    }
                }
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    public void execute() {
        database.execSQL(sql);
    }

    public void createTable(SQLiteDatabase db) {
        Timber.i("creating " + AppSettings.getTodoKey());
        // The table name comes from AppSettings.getTodoKey, so each key gets its own table with
        // these column defaults.
        db.execSQL(
                "create table if not exists " + AppSettings.getTodoKey() + "("
                        +"id integer primary key autoincrement, "
                        +"eventid integer not null default 0, "
                        +"sid integer default 0, "
                        +"summary text default '', "
                        +"priority integer default 0, "
                        +"state integer default 0, "
                        +"createDate integer default 0, "
                        +"completeDate integer default 0, "
                        +"deleteDate integer default 0, "
                        +"creator text default '', "
                        +"owner text default '', "
                        +"color integer default 1, "
                        +"needSync integer default 1, "
                        +"needReorder integer default 0, "
                        +"pid integer default 0, "
                        +"alarm integer default 0);" +
                "create index sid_idx on " + AppSettings.getTodoKey() + "(sid);"
        );
        Timber.i("created successfully");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // adds the eventid column to every todo_ table
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = \"table\" and name like \"todo_%\"", new String[] {});
        if (cursor.moveToFirst()) {
            do {
                String todoKey = cursor.getString(0);
                Timber.i("updating %s from %d to %d", todoKey, i, i2);
                db.execSQL("alter table " + todoKey + " add column eventid integer not null default 0");
                Timber.i("updated successfully");
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


}
