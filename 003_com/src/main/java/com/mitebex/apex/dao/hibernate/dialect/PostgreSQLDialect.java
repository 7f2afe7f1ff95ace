/*
 * Extends Hibernate's PostgreSQL dialect with two HQL functions: getutcdate renders the current
 * time in UTC, typed with the UTC timestamp user type, and secondsbetween gives the whole seconds
 * from its argument to now as an integer.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQLDialect {

	public PostgreSQLDialect() {
		super();
		registerFunction("getutcdate", new NoArgSQLFunction("CURRENT_TIMESTAMP AT TIME ZONE 'UTC'", Hibernate.custom(TimestampUTCUserType.class), false));
		registerFunction("secondsbetween", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "EXTRACT(EPOCH FROM (current_timestamp - ?1))"));
	}
}
