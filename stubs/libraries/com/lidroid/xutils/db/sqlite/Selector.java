// Stand-in for xUtils' Selector: a query on one entity's table, with bound where values (booleans
// as 0/1) and an order; DbUtils runs it.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> whereArgs = new ArrayList<String>();
    private final StringBuilder orderBy = new StringBuilder();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        return and(column, op, value);
    }

    public Selector and(String column, String op, Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(column).append(' ').append(op).append(" ?");
        if (value instanceof Boolean) {
            whereArgs.add((Boolean) value ? "1" : "0");
        } else {
            whereArgs.add(String.valueOf(value));
        }
        return this;
    }

    public Selector orderBy(String column) {
        return orderBy(column, false);
    }

    public Selector orderBy(String column, boolean desc) {
        if (orderBy.length() > 0) {
            orderBy.append(", ");
        }
        orderBy.append(column).append(desc ? " DESC" : " ASC");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /**
     * The WHERE and ORDER BY part of the query (may be empty), with one ? per where argument.
     */
    public String getClauses() {
        String sql = where.length() > 0 ? " WHERE " + where : "";
        return orderBy.length() > 0 ? sql + " ORDER BY " + orderBy : sql;
    }

    public String[] getWhereArgs() {
        return whereArgs.toArray(new String[whereArgs.size()]);
    }
}
