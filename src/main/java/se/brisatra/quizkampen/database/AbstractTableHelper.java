/*
 * Base class for mapping one Java type to one table. Subclasses supply the row conversion and the
 * CREATE statement. The shared query, save and delete methods each take a handle from
 * DatabaseHandler.getDatabase and give it back through closeDatabase in a finally block, so the
 * handle is released even when a query or a subclass callback throws.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Maps objects of one type to one table of DatabaseHandler's database.
 */
public abstract class AbstractTableHelper<T> {

    private final String tableName;

    protected AbstractTableHelper(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Called with the cursor already positioned on a row; it should read only that row.
     */
    protected abstract T getRowObject(Cursor cursor);

    /**
     * Run by create(), which DatabaseHandler.onCreate calls while the database file is being
     * built.
     */
    protected abstract String getCreateTableString();

    protected abstract ContentValues getContentValuesUpdate(T object);

    protected abstract ContentValues getContentValuesInsert(T object);

    /**
     * The first row matching the where clause (with ? placeholders for args), or null.
     */
    public T getFirstRowWithQuery(SQLiteOpenHelper helper, String where, String[] args) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", helper);
        // The final "1" is SQL LIMIT, so at most one row is fetched. A null where clause matches
        // every row.
        Cursor c = pair.second.query(tableName, null, where, args, null, null, null, "1");
        T row = null;
        try {
            // With no match, moveToFirst returns false and the method returns null.
            if (c.moveToFirst()) {
                row = getRowObject(c);
            }
        } finally {
            // The cursor is closed before the handle is released.
            c.close();
            DatabaseHandler.closeDatabase(pair.first);
        }
        return row;
    }

    /**
     * Every row matching the where clause, in orderBy order (null for table order).
     */
    public ArrayList<T> getRowsWithQuery(SQLiteOpenHelper helper, String where, String[] args, String orderBy) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", helper);
        Cursor c = pair.second.query(tableName, null, where, args, null, null, orderBy);
        ArrayList<T> rows = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                rows.add(getRowObject(c));
            }
        } finally {
            c.close();
            DatabaseHandler.closeDatabase(pair.first);
        }
        return rows;
    }

    /**
     * Updates the row with the object's id, or inserts it when there is none.
     */
    public void save(SQLiteOpenHelper helper, T object, long id) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;
        try {
            // An update that changes no row means the id is absent. For example, saving with id 42
            // into an empty table updates 0 rows and then inserts.
            int updated = db.update(tableName, getContentValuesUpdate(object), "id=?",
                    new String[]{String.valueOf(id)});
            if (updated == 0) {
                // The insert values come from getContentValuesInsert, so the new row has this id
                // only if that method sets it.
                db.insert(tableName, null, getContentValuesInsert(object));
            }
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    public void delete(SQLiteOpenHelper helper, long id) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        try {
            // Deleting an id that has no row changes nothing and raises no error.
            pair.second.delete(tableName, "id=?", new String[]{String.valueOf(id)});
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    public void create(SQLiteDatabase db) {
        db.execSQL(getCreateTableString());
    }
}
