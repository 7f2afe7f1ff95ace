/*
 * Adapts Hibernate's DB2 dialect: the constructor registers HQL functions, mostly string functions
 * and UTC time helpers, and the overrides make ids come from sequences and write paging as literal
 * FETCH FIRST and rownumber() clauses instead of bound parameters.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

public class TelviRoDB2Dialect extends DB2Dialect {

	@SuppressWarnings("deprecation")
	public TelviRoDB2Dialect(){
		super();
		// Subtracting CURRENT TIMEZONE, the session's offset from UTC, turns local time into UTC;
		// the false argument renders the name without empty parentheses.
		registerFunction("getutcdate", new NoArgSQLFunction("(current_timestamp - current_timezone)", Hibernate.custom(TimestampUTCUserType.class), false));
		registerFunction("upper", new TelviRoDB2StringSQLFunction("upper"));
		registerFunction("lower", new TelviRoDB2StringSQLFunction("lower"));
		registerFunction("ucase", new TelviRoDB2StringSQLFunction("ucase"));
		registerFunction("lcase", new TelviRoDB2StringSQLFunction("lcase"));
		registerFunction("length", new TelviRoDB2StringSQLFunction("length", Hibernate.LONG));
		registerFunction("ltrim", new TelviRoDB2StringSQLFunction("ltrim"));
		registerFunction("rtrim", new TelviRoDB2StringSQLFunction("rtrim"));
		registerFunction("substr", new TelviRoDB2StringSQLFunction("substr", Hibernate.STRING));
		registerFunction("posstr", new TelviRoDB2StringSQLFunction("posstr", Hibernate.INTEGER));
		// HQL substring renders as DB2 substr, exactly like the substr entry above.
		registerFunction("substring", new TelviRoDB2StringSQLFunction("substr", Hibernate.STRING));
		registerFunction("eval_pred_val_match", new StandardSQLFunction("eval_pred_val_match", Hibernate.INTEGER));
		// Whole days times 86400 plus the difference in seconds since midnight; e.g. ?1 at
		// 23:00:00 yesterday UTC and now at 00:30:00 UTC gives 1 * 86400 + (1800 - 82800) = 5400.
		registerFunction("secondsbetween", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, " CAST((DAYS(CURRENT TIMESTAMP - CURRENT TIMEZONE) - DAYS(?1)) AS BIGINT) * 86400 + CAST((MIDNIGHT_SECONDS(CURRENT TIMESTAMP - CURRENT TIMEZONE) - MIDNIGHT_SECONDS(?1)) AS BIGINT) "));
		// Same day and midnight-seconds arithmetic as secondsbetween, but taken between two
		// arguments, ?1 minus ?2, and typed as a big integer.
		registerFunction("secondsdiff", new SQLFunctionTemplate(StandardBasicTypes.BIG_INTEGER, " CAST((DAYS(?1) - DAYS(?2)) AS BIGINT) * 86400 + CAST((MIDNIGHT_SECONDS(?1) - MIDNIGHT_SECONDS(?2)) AS BIGINT) "));
		registerFunction("max_num", new StandardSQLFunction("max", Hibernate.DOUBLE));
		registerFunction("avg_num", new StandardSQLFunction("avg", Hibernate.DOUBLE));
	}

	@Override
	public boolean supportsIdentityColumns() {
		// we shall use sequences:
		return false;
	}

	@Override
	public boolean supportsSequences() {
		// DelegatingSequenceGenerator checks this to choose its hi/lo sequence generator.
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		// With offset 20 and limit 30, the last branch fetches the first 30 rows, numbers them 1
		// to 30 in the inner query's order, and keeps rows 21 to 30.
		if (limit <= 0) {
			// need to return *NO* records in this case:
			return " SELECT * FROM ( " + sql + " FETCH FIRST 1 ROWS ONLY ) AS inner1_ WHERE 1 = 0 ";
		}else if(0 == offset) {
			return sql + " fetch first " + limit + " rows only";
		}else {
			// nested SELECT numbering the rows with rownumber() so the first offset rows can be skipped
			return new StringBuffer()
					.append( "select * from (" )
					.append( " select inner2_.*," )
					.append( " rownumber() over(order by order of inner2_) as rownumber_ from ( ")
					.append( sql)
					.append( " fetch first " )
					.append( limit )
					.append( " rows only" )
					.append( " ) as inner2_ ) as inner1_ where rownumber_ > " )
					.append( offset )
					.append( " order by rownumber_" )
					.toString();		
		}
	}

	/**
	 * Both of these returning false make Hibernate write limit and offset into the SQL text, as
	 * getLimitString does, rather than binding them as parameters.
	 */
	@Override
	public boolean supportsLimitOffset() {
		return false;
	}

	@Override
	public boolean supportsVariableLimit() {
		return false;
	}
}
