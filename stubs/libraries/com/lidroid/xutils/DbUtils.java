// Stand-in for xUtils' DbUtils: stores annotated entities in an SQLite file through
// android.database.sqlite (tables made on first use, keys assigned as highest + 1, @Finder lists
// filled on load); every failure surfaces as DbException.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
    private static final String TAG = "DbUtils";
    private static final String DB_NAME = "xUtils.db";

    private static final int SAVE_OR_UPDATE = 0;
    private static final int INSERT = 1;
    private static final int UPDATE = 2;
    private static final int DELETE = 3;

    private final SQLiteDatabase database;
    private boolean debug;
    private boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens the app's database file, creating it when missing.
     */
    public static DbUtils a(Context context) {
        // Each call opens a new handle here, whereas xUtils' DbUtils.create keeps and hands back
        // one shared instance per database name.
        return new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
    }

    /**
     * Debug: every statement is logged.
     */
    public void a(boolean debug) {
        this.debug = debug;
    }

    /**
     * Transactions: each write call, a whole list included, commits or rolls back as one.
     */
    public void b(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public <T> T a(Selector selector) throws DbException {
        return findFirst(selector);
    }

    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = query(selector, " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> List<T> b(Class<T> entityType) throws DbException {
        return findAll(entityType);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    public <T> List<T> b(Selector selector) throws DbException {
        return findAll(selector);
    }

    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, "");
    }

    /**
     * Save or update: an entity whose assigned key is still 0 is inserted, any other updates its
     * row (or is inserted under its key when the row is gone).
     */
    public void a(Object entity) throws DbException {
        write(Collections.singletonList(entity), SAVE_OR_UPDATE);
    }

    public void a(List<?> entities) throws DbException {
        write(entities, SAVE_OR_UPDATE);
    }

    /**
     * Inserts every entity, writing assigned keys back.
     */
    public void b(List<?> entities) throws DbException {
        write(entities, INSERT);
    }

    public void b(Object entity) throws DbException {
        write(Collections.singletonList(entity), UPDATE);
    }

    /**
     * Inserts the entity and writes its assigned key back into it.
     */
    public void c(Object entity) throws DbException {
        write(Collections.singletonList(entity), INSERT);
    }

    /**
     * Deletes the rows of the listed entities.
     */
    public void c(List<?> entities) throws DbException {
        write(entities, DELETE);
    }

    public void d(Object entity) throws DbException {
        write(Collections.singletonList(entity), DELETE);
    }

    /**
     * Deletes every row of the entity's table.
     */
    public synchronized void a(Class<?> entityType) throws DbException {
        try {
            EntityTable table = table(entityType);
            log("DELETE FROM " + table.name);
            database.delete(table.name, null, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void a(String sql) throws DbException {
        try {
            log(sql);
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Creates the entity's table unless it exists.
     */
    public synchronized void c(Class<?> entityType) throws DbException {
        try {
            table(entityType);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Drops the entity's table if it exists.
     */
    public synchronized void e(Class<?> entityType) throws DbException {
        try {
            String sql = "DROP TABLE IF EXISTS " + EntityTable.of(entityType).name;
            log(sql);
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String limit) throws DbException {
        List<T> rows = new ArrayList<T>();
        try {
            EntityTable table = table(selector.getEntityType());
            String sql = "SELECT * FROM " + table.name + selector.getClauses() + limit;
            log(sql + " " + Arrays.toString(selector.getWhereArgs()));
            Cursor cursor = database.rawQuery(sql, selector.getWhereArgs());
            try {
                while (cursor.moveToNext()) {
                    rows.add((T) table.read(cursor));
                }
            } finally {
                cursor.close();
            }
            for (T row : rows) {
                for (Field field : table.finders) {
                    Finder finder = field.getAnnotation(Finder.class);
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType())
                            .getActualTypeArguments()[0];
                    Object value = table.column(finder.valueColumn()).get(row);
                    field.set(row, query(Selector.from(itemType)
                            .where(finder.targetColumn(), "=", value), ""));
                }
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return rows;
    }

    private synchronized void write(List<?> entities, int op) throws DbException {
        boolean transaction = allowTransaction;
        if (transaction) {
            database.beginTransaction();
        }
        try {
            for (Object entity : entities) {
                EntityTable table = table(entity.getClass());
                Object key = table.key.get(entity);
                String[] keyArgs = {String.valueOf(key)};
                if (op == INSERT || (op == SAVE_OR_UPDATE && table.autoKey
                        && ((Number) key).longValue() == 0)) {
                    insert(table, entity, table.autoKey);
                } else if (op == DELETE) {
                    log("DELETE FROM " + table.name + " WHERE " + table.keyName + " = " + key);
                    database.delete(table.name, table.keyName + " = ?", keyArgs);
                } else {
                    ContentValues values = table.values(entity);
                    values.remove(table.keyName);
                    log("UPDATE " + table.name + " SET " + values + " WHERE " + table.keyName
                            + " = " + key);
                    int updated = database.update(table.name, values, table.keyName + " = ?", keyArgs);
                    if (updated == 0 && op == SAVE_OR_UPDATE) {
                        insert(table, entity, false);
                    }
                }
            }
            if (transaction) {
                database.setTransactionSuccessful();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } finally {
            if (transaction) {
                database.endTransaction();
            }
        }
    }

    private void insert(EntityTable table, Object entity, boolean assignKey)
            throws IllegalAccessException {
        if (assignKey) {
            // Keys come from MAX(key) + 1 at insert time, so the key of a deleted highest row can
            // be given out again. xUtils instead declares an auto key as INTEGER PRIMARY KEY
            // AUTOINCREMENT and reads back the new rowid, and SQLite never reuses that rowid.
            long id = DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(" + table.keyName
                    + "), 0) + 1 FROM " + table.name, null);
            Class<?> type = table.key.getType();
            table.key.set(entity, type == long.class || type == Long.class ? (Object) id : (Object) (int) id);
        }
        ContentValues values = table.values(entity);
        log("INSERT INTO " + table.name + " " + values);
        database.insertOrThrow(table.name, null, values);
    }

    /**
     * The entity's table, created (and its execAfterTableCreated run) when missing.
     */
    private EntityTable table(Class<?> entityType) {
        EntityTable table = EntityTable.of(entityType);
        if (DatabaseUtils.queryNumEntries(database, "sqlite_master", "type = 'table' AND name = ?",
                new String[]{table.name}) == 0) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.name).append(" (");
            for (int i = 0; i < table.columns.size(); i++) {
                Field field = table.columns.get(i);
                sql.append(i > 0 ? ", " : "").append(columnName(field)).append(' ')
                        .append(sqlType(field.getType()))
                        .append(field == table.key ? " PRIMARY KEY" : "");
            }
            log(sql.append(')').toString());
            database.execSQL(sql.toString());
            if (table.execAfterTableCreated.length() > 0) {
                log(table.execAfterTableCreated);
                database.execSQL(table.execAfterTableCreated);
            }
        }
        return table;
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null ? column.column() : field.getName();
    }

    /**
     * Only String, int, long, boolean, float and double, boxed or not, get an SQL type here.
     * xUtils' column converters also cover types such as short, byte, char, java.util.Date and
     * byte[].
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class
                || type == Double.class) {
            return "REAL";
        }
        return null;
    }

    /**
     * How one entity class maps to its table: the table name, the column fields (superclass
     * fields first) with the key among them, and the @Finder list fields.
     */
    private static class EntityTable {
        private static final Map<Class<?>, EntityTable> tables = new HashMap<Class<?>, EntityTable>();

        final Class<?> type;
        final String name;
        final String execAfterTableCreated;
        final List<Field> columns = new ArrayList<Field>();
        final List<Field> finders = new ArrayList<Field>();
        Field key;
        String keyName;
        boolean autoKey;

        static synchronized EntityTable of(Class<?> type) {
            EntityTable table = tables.get(type);
            if (table == null) {
                table = new EntityTable(type);
                tables.put(type, table);
            }
            return table;
        }

        private EntityTable(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            // Without @Table the table takes the simple class name, whereas xUtils names it after
            // the full class name with dots turned into underscores.
            name = table != null ? table.name() : type.getSimpleName();
            execAfterTableCreated = table != null ? table.execAfterTableCreated() : "";

            List<Field> fields = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
            }
            // Here a field is skipped for Java's transient modifier, and once any field carries
            // @Column, only @Column and @Id fields are stored. xUtils instead skips fields marked
            // with its own @Transient annotation and stores every field of a supported type.
            boolean annotated = false;
            for (Field field : fields) {
                annotated |= field.isAnnotationPresent(Column.class);
            }
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                if (field.isAnnotationPresent(Finder.class)) {
                    finders.add(field);
                } else if (field.isAnnotationPresent(Id.class) || (annotated
                        ? field.isAnnotationPresent(Column.class) : sqlType(field.getType()) != null)) {
                    columns.add(field);
                }
            }
            for (Field field : columns) {
                // Without @Id only a field named id becomes the key, whereas xUtils also accepts a
                // field named _id.
                if (field.isAnnotationPresent(Id.class)
                        || key == null && field.getName().equals("id")) {
                    key = field;
                }
            }
            if (key != null) {
                keyName = columnName(key);
                autoKey = !key.isAnnotationPresent(NoAutoIncrement.class);
            }
        }

        Field column(String columnName) {
            for (Field field : columns) {
                if (columnName(field).equals(columnName)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("no column " + columnName + " in " + name);
        }

        Object read(Cursor cursor) throws ReflectiveOperationException {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Field field : columns) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = field.getType();
                if (t == String.class) {
                    field.set(entity, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(entity, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(entity, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(entity, cursor.getInt(index) != 0);
                } else if (t == float.class || t == Float.class) {
                    field.set(entity, cursor.getFloat(index));
                } else {
                    field.set(entity, cursor.getDouble(index));
                }
            }
            return entity;
        }

        ContentValues values(Object entity) throws IllegalAccessException {
            ContentValues values = new ContentValues();
            for (Field field : columns) {
                String column = columnName(field);
                Object value = field.get(entity);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number && !(value instanceof Float || value instanceof Double)) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).doubleValue());
                } else {
                    values.put(column, value.toString());
                }
            }
            return values;
        }
    }
}
