/*
 * Gives typed views of Hibernate query results through unchecked casts. list and iterate wrap the
 * query, and the two First methods build on them to return one row or a default. Because the casts
 * are unchecked, a wrong element type shows up only as a ClassCastException where the caller uses
 * a row.
 */
package com.mitebex.apex.database;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;

/**
 * Typed access to the raw results of Hibernate queries.
 */
public final class HibernateCastUtil {

    /**
     * The class has only static methods, so it is never instantiated.
     */
    private HibernateCastUtil() {
    }

    /**
     * @return all rows of the query, typed as the caller expects them
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> list(Query query) {
        return (List<T>) query.list();
    }

    /**
     * @return the first row of the query, or defaultValue when the query returns no row
     */
    public static <T> T listFirst(Query query, T defaultValue) {
        List<T> rows = list(query);
        // Every row is loaded before the first is taken. A null first row is returned as null, not
        // as defaultValue.
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    /**
     * @return an iterator over the rows of the query, typed as the caller expects them. SQL
     *         queries cannot iterate in Hibernate, so their rows are listed first.
     */
    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> iterate(Query query) {
        if (query instanceof SQLQuery) {
            return HibernateCastUtil.<T>list(query).iterator();
        }
        return (Iterator<T>) query.iterate();
    }

    /**
     * @return the first row the query iterates over, or defaultValue when there is none
     */
    public static <T> T iterateFirst(Query query, T defaultValue) {
        Iterator<T> rows = iterate(query);
        return rows.hasNext() ? rows.next() : defaultValue;
    }
}
