/*
 * Extends Hibernate's Oracle 10g dialect with getutcdate, the current timestamp converted to UTC,
 * and secondsbetween, the seconds from its argument to UTC now.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class TelviRoOracleDialect extends Oracle10gDialect {

	public TelviRoOracleDialect(){
		super();
		registerFunction("getutcdate", new NoArgSQLFunction("sys_extract_utc(current_timestamp)", Hibernate.custom(TimestampUTCUserType.class), false));
		// Adding the interval to SYSDATE and then subtracting SYSDATE again yields a number of
		// days, which the product turns into seconds.
		registerFunction("secondsbetween", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "(SYSDATE + (sys_extract_utc(current_timestamp) - ?1) - SYSDATE) * 24 * 60 * 60"));
	}
}
