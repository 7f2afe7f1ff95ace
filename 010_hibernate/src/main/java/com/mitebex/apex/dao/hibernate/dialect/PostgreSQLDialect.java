/*
 * Extends Hibernate's PostgreSQL 9 dialect so HQL can call three date functions and so schema
 * generation maps JDBC Types.OTHER to json.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL9Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class PostgreSQLDialect extends PostgreSQL9Dialect {
    public PostgreSQLDialect() {
        super();
        // The false flag renders no trailing parentheses, so getutcdate() becomes the bare
        // expression.
        registerFunction("getutcdate", new NoArgSQLFunction("CURRENT_TIMESTAMP AT TIME ZONE 'UTC'", TimestampUTCUserType.INSTANCE, false));
        registerFunction("getcurrentdate", new NoArgSQLFunction("CURRENT_TIMESTAMP", TimestampUTCUserType.INSTANCE, false));
        // ?1 takes the first HQL argument, and EPOCH turns the interval into elapsed seconds (a
        // value 90 seconds ago gives 90).
        registerFunction("secondsbetween", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "EXTRACT(EPOCH FROM (current_timestamp - ?1))"));
        registerColumnType(Types.OTHER, "json");
    }
}
