/*
 * Reads go through rows, which opens the database with database(), queries ordered by primary key,
 * and builds each object with the subclass's (Cursor) constructor, which fills fields by column
 * name. Writes go through save, which turns the fields into ContentValues and updates the row when
 * the object is EXISTING, otherwise inserts or replaces it. Open helpers are cached per database
 * name and tables are created on first use. Both caches belong to one application context and are
 * guarded by a single static lock.
 */
package se.brisatra.quizkampen.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores annotated models by reflection. A class names its database and table with @DBTable;
 * each stored field carries @DBField (column name, default the field name) and one carries
 * @PrimaryKey. INTEGER holds int, long and boolean (0/1), TEXT holds strings, BLOB holds any
 * Serializable written with Java serialization. A subclass offers a (Cursor) constructor that
 * passes the row to this class's.
 */
public abstract class SQLiteModel extends GsonModel {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface DBTable {
        String dbName();

        String dbTable();

        int version();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DBField {
        String name() default "";

        SQLiteFieldType fieldType();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface PrimaryKey {
    }

    public enum SQLiteFieldType {
        INTEGER, TEXT, BLOB
    }

    public enum ObjectState {
        NEW, EXISTING
    }

    /**
     * The database helper and every read and write hold this monitor, so the caches and table
     * creation cannot race. Java monitors are reentrant, so database() can lock again inside rows
     * and save.
     */
    private static final Object LOCK = new Object();
    /**
     * One open helper per database name, shared by every table declared in that database.
     */
    private static final Map<String, SQLiteOpenHelper> HELPERS = new HashMap<>();
    /**
     * Keys of the form "dbName/dbTable" whose CREATE TABLE has already run since the last cache
     * reset; a present key skips the statement.
     */
    private static final Set<String> CREATED_TABLES = new HashSet<>();
    /**
     * The application context the caches were built for; a different one clears both caches.
     */
    private static Context sHelpersContext;

    /**
     * EXISTING once the object was read from or written to its table.
     */
    protected transient ObjectState mObjectState = ObjectState.NEW;

    public SQLiteModel() {
    }

    /**
     * A column missing from the cursor (index -1) leaves its field at its initial value, so
     * queries on a subset of columns still build objects. The object ends as EXISTING, so its next
     * save tries an update first.
     */
    public SQLiteModel(Cursor cursor) {
        for (Field field : dbFields(getClass())) {
            int index = cursor.getColumnIndex(columnName(field));
            if (index != -1) {
                try {
                    field.set(this, readColumn(cursor, index, field));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mObjectState = ObjectState.EXISTING;
    }

    //region reflection

    private static List<Field> dbFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to SQLiteModel, stopping before it, so annotated fields of
        // intermediate subclasses are included, subclass fields first. This order also sets the
        // column order of CREATE TABLE.
        for (Class<?> c = cls; c != null && c != SQLiteModel.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(DBField.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(DBField.class).name();
        // An empty name means the field's own name; for example, @DBField(fieldType = TEXT) String
        // nick maps to column "nick".
        return name.isEmpty() ? field.getName() : name;
    }

    private static Field primaryKey(Class<?> cls) {
        // The first @PrimaryKey in dbFields order is used.
        for (Field f : dbFields(cls)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalStateException(cls.getName() + " has no @PrimaryKey field");
    }

    private static DBTable table(Class<?> cls) {
        DBTable table = cls.getAnnotation(DBTable.class);
        if (table == null) {
            throw new IllegalStateException(cls.getName() + " has no @DBTable");
        }
        return table;
    }

    private static Object readColumn(Cursor c, int index, Field field) {
        Class<?> type = field.getType();
        // For INTEGER the Java type picks the read: boolean gets true for any nonzero value, int
        // gets getInt, and any other type (long, Long) gets getLong.
        switch (field.getAnnotation(DBField.class).fieldType()) {
            case INTEGER:
                if (type == boolean.class || type == Boolean.class) {
                    return c.getInt(index) != 0;
                } else if (type == int.class || type == Integer.class) {
                    return c.getInt(index);
                }
                return c.getLong(index);
            case TEXT:
                return c.getString(index);
            default:
                // A NULL column, or a blob that cannot be deserialized, for example because its
                // class is gone, gives null instead of throwing.
                byte[] blob = c.isNull(index) ? null : c.getBlob(index);
                if (blob == null) {
                    return null;
                }
                try {
                    return new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();
                } catch (IOException | ClassNotFoundException e) {
                    return null;
                }
        }
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        for (Field field : dbFields(getClass())) {
            String column = columnName(field);
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                // Null becomes SQL NULL whatever the declared field type.
                values.putNull(column);
                continue;
            }
            switch (field.getAnnotation(DBField.class).fieldType()) {
                case INTEGER:
                    if (value instanceof Boolean) {
                        // Booleans are stored as 1 or 0 and other numbers are widened to long; an
                        // int 7 is stored as 7L.
                        values.put(column, (Boolean) value ? 1 : 0);
                    } else {
                        values.put(column, ((Number) value).longValue());
                    }
                    break;
                case TEXT:
                    values.put(column, value.toString());
                    break;
                default:
                    // A BLOB field's value must be Serializable; its Java serialization bytes are
                    // stored.
                    values.put(column, serialize((Serializable) value));
                    break;
            }
        }
        return values;
    }

    private static byte[] serialize(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
        } catch (IOException e) {
            // A serialization failure, such as a member that is not serializable, becomes an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    //endregion

    //region database

    private static SQLiteDatabase database(Context context, Class<?> cls) {
        final DBTable table = table(cls);
        // Uses the given context when the application context is null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            // A reference comparison: a new application context drops the cached helpers and the
            // created-table set, so each table is checked again.
            if (sHelpersContext != app) {
                HELPERS.clear();
                CREATED_TABLES.clear();
                sHelpersContext = app;
            }
            SQLiteOpenHelper helper = HELPERS.get(table.dbName());
            if (helper == null) {
                // onCreate and onUpgrade do nothing, so the helper only opens the file. Tables
                // come from createTableSql, and raising version() does not change an existing
                // table.
                helper = new SQLiteOpenHelper(app, table.dbName(), null, table.version()) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
                HELPERS.put(table.dbName(), helper);
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            // The key includes the database name because two databases may use the same table
            // name.
            String key = table.dbName() + "/" + table.dbTable();
            if (!CREATED_TABLES.contains(key)) {
                // With IF NOT EXISTS, a table from an earlier run is kept unchanged and no column
                // is added to it.
                db.execSQL(createTableSql(cls, table));
                CREATED_TABLES.add(key);
            }
            return db;
        }
    }

    private static String createTableSql(Class<?> cls, DBTable table) {
        // For a @PrimaryKey long id (INTEGER) and a String name (TEXT) in table users, this builds
        // "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, name TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.dbTable()).append(" (");
        boolean first = true;
        for (Field field : dbFields(cls)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(columnName(field)).append(' ').append(field.getAnnotation(DBField.class).fieldType().name());
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                sql.append(" PRIMARY KEY");
            }
        }
        return sql.append(")").toString();
    }

    private static <T> List<T> rows(Context context, Class<T> cls, String where, String[] args) {
        List<T> result = new ArrayList<>();
        synchronized (LOCK) {
            SQLiteDatabase db = database(context, cls);
            // A null column list selects every column; rows are sorted by the primary-key column.
            Cursor c = db.query(table(cls).dbTable(), null, where, args, null, null,
                    columnName(primaryKey(cls)));
            try {
                // getDeclaredConstructor does not search superclasses, so each concrete class must
                // declare its own (Cursor) constructor; setAccessible allows a private one.
                Constructor<T> constructor = cls.getDeclaredConstructor(Cursor.class);
                constructor.setAccessible(true);
                while (c.moveToNext()) {
                    result.add(constructor.newInstance(c));
                }
            } catch (ReflectiveOperationException e) {
                // This also wraps an exception thrown inside the constructor, since
                // InvocationTargetException is a ReflectiveOperationException.
                throw new IllegalStateException(cls.getName() + " needs a (Cursor) constructor", e);
            } finally {
                // The cursor is closed even when building an object fails.
                c.close();
            }
        }
        return result;
    }

    /**
     * Every stored object of the class, in primary-key order.
     */
    public static <T> List<T> getAll(Context context, Class<T> cls) {
        return rows(context, cls, null, null);
    }

    /**
     * The stored object with this primary key, or null.
     */
    public static <T> T getSingle(Context context, Object primaryKey, Class<T> cls) {
        // The key is bound as text. For example, getSingle(ctx, 42L, cls) queries "id=?" with
        // "42", and SQLite's INTEGER affinity lets it match the stored 42.
        List<T> found = rows(context, cls, columnName(primaryKey(cls)) + "=?",
                new String[]{String.valueOf(primaryKey)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The stored objects matching the caller's where clause, in primary-key order.
     */
    public static <T> List<T> getCustom(Context context, String where, Class<T> cls) {
        // The where clause is used as given, with no bound arguments; null returns every row.
        return rows(context, cls, where, null);
    }

    /**
     * Writes this object's row: an update when it is known to exist, else an insert that
     * replaces any row with the same primary key.
     */
    public void save(Context context) {
        synchronized (LOCK) {
            SQLiteDatabase db = database(context, getClass());
            String table = table(getClass()).dbTable();
            ContentValues values = toContentValues();
            boolean written = false;
            if (mObjectState == ObjectState.EXISTING) {
                Field pk = primaryKey(getClass());
                Object key;
                try {
                    key = pk.get(this);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // The update matches the primary key; Boolean keys are turned into 1 or 0 to match
                // how they are stored. A null key, or an update that touched no row, falls through
                // to the insert.
                written = key != null && db.update(table, values, columnName(pk) + "=?",
                        new String[]{String.valueOf(key instanceof Boolean ? ((Boolean) key ? 1 : 0) : key)}) > 0;
            }
            if (!written) {
                // CONFLICT_REPLACE deletes a row with the same primary key and writes this one, so
                // saving a NEW object with an existing key overwrites that row.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // After any save the next one tries an update first.
            mObjectState = ObjectState.EXISTING;
        }
    }

    /**
     * Saves knowing whether the row already exists.
     */
    public void save(Context context, boolean existing) {
        // Overrides the tracked state: false sends the save straight to insert-or-replace.
        mObjectState = existing ? ObjectState.EXISTING : ObjectState.NEW;
        save(context);
    }

    //endregion
}
