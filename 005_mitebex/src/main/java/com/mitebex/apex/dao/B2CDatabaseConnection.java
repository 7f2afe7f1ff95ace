/*
 * Supplies the four settings needed to open a JDBC connection: user, password, URL and driver
 * class.
 */
package com.mitebex.apex.dao;

public interface B2CDatabaseConnection {

    String getUser();

    String getPassword();

    String getJdbcUrl();

    String getDriverClass();
}
