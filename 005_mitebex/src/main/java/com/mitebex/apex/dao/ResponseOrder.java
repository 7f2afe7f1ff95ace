/*
 * Holds two sort directions whose toString puts a single space before the constant name.
 */
package com.mitebex.apex.dao;

/**
 * Sort direction of the notification ids of a recipient. The DAOs append the constant to an
 * ORDER BY clause, so its text is the SQL keyword, preceded by a space.
 */
public enum ResponseOrder {

    ASC,
    DESC;

    @Override
    public String toString() {
        // For example, DESC gives " DESC", so appending it to "ORDER BY id" yields "ORDER BY id
        // DESC" without an extra separator.
        return " " + name();
    }
}
