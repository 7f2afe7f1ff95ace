/*
 * Builds PostgreSQL statement text by appending fragments to a caller-owned StringBuilder, with
 * every literal inlined and escaped rather than bound: strings get single quotes doubled, and
 * dates are formatted in GMT and cast. The filter helpers append nothing for null or empty input
 * and otherwise start with " AND ", so they must follow a WHERE clause that already holds a
 * condition, with limit last. The class also wraps a query for a database row-count estimate and
 * sets client info on a pooled connection through reflection.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.model.time.DateUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class with postgres sql utilities in it.  Should be used for dynamic sql statement creation, and querying the database for
 * estimation of counts
 */
public class PostgreSqlUtil {
	private static final Log logger = LogFactory.getLog(PostgreSqlUtil.class);
	public static final String APPLICATION_NAME = "ApplicationName";
	/**
	 * Private field read by reflection to reach the driver connection inside the pool wrapper;
	 * setConnectionClientInfo works only while the wrapper class declares a field with exactly
	 * this name.
	 */
	private static final String C3P0_WRAPPED_CONNECTION = "inner";
	
	/**
	 * Sets in a Connection object the name of the client application.
	 * 
	 * The passed connection is expected to be a c3p0 connection, so the
	 * underlying SQL connection is extracted manually.  If that fails, a
	 * warning is logged and nothing is set.
	 * 
	 * @param con
	 * @param propName The client info key
	 * @param value The name of the app
	 */
	public static void setConnectionClientInfo(Connection con, String propName, String value) {
		try{
			// getDeclaredField searches only the wrapper's own class, so an inherited or missing
			// field throws NoSuchFieldException and ends in the catch below.
			Field field = con.getClass().getDeclaredField(C3P0_WRAPPED_CONNECTION);
			field.setAccessible(true);
			Connection jdbcConn = (Connection) field.get(con);
			jdbcConn.setClientInfo(propName,value);
		} catch (Exception e) {
			// The warning holds only the key and value, not the exception, and the method returns
			// normally whether or not client info was set.
			logger.warn("Setting client info field: " + propName + ":" + value);
		}
	}
	
	static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final String DATE_FORMAT = "yyyy-MM-dd";
	static final String TIMESTAMP_CAST = "::TIMESTAMP";
	static final String DATE_CAST = "::DATE";

	/**
	 * Dynamically build a date query of the form
	 * 
	 * AND <dateField> = <start> when they are on the SAME date
	 * AND <dateField> BETWEEN <start> AND <end> when they are on the DIFFERENT dates
	 * AND <dateField> >= <start> when end is null
	 * AND <dateField> <= <end> when start is null
	 * nothing when both are null
	 *  
	 * This is different from addTimestampRange in that it casts the bounds fences to dates and also
	 * assumes that if they're equivalent, only one day interval was specified
	 */
	public static StringBuilder addDateRange(StringBuilder builder, String dateField, Date start, Date end) {
		if(start == null && end == null) {
			return builder;
		}
		
		builder.append(" AND ").append(dateField);
		
		if(start != null && end != null) {
			// Both bounds are cast to ::DATE, so same-day bounds give an equality test and
			// different days give a BETWEEN that includes both end days.
			if(DateUtil.getInstance().sameDate(start, end)) {
				// equals is the specified time interval is only 1 day
				builder.append(" = ").append(getFormattedDateString(start));
			}else {
				// between is the specified time interval is more than 1 day
				builder.append(" BETWEEN ").append(getFormattedDateString(start)).append(" AND ").append(
					getFormattedDateString(end));
			}
		}else if(start != null && end == null) {
			builder.append(" >= ").append(getFormattedDateString(start));
		}else if (start == null && end != null) {
			builder.append(" <= ").append(getFormattedDateString(end));
		}
		
		return builder;
	}
	
	/**
	 * Dynamically build a timestamp query of the form
	 * 
	 * AND <dateField> BETWEEN <start> AND <end> when both are not null
	 * AND <dateField> >= <start> when end is null
	 * AND <dateField> <= <end> when start is null
	 * nothing when both are null
	 */
	public static StringBuilder addTimestampRange(StringBuilder builder, String dateField, Date start, Date end) {
		
		if(start == null && end == null) {
			return builder;
		}
		
		builder.append(" AND ").append(dateField);
		
		if(start != null && end != null) {
			// BETWEEN includes both ends, compared to the second because the format drops
			// milliseconds.
			builder.append(" BETWEEN ").append(getFormattedTimestampString(start)).append(" AND ").append(
				getFormattedTimestampString(end));
		}else if(start != null && end == null) {
			builder.append(" >= ").append(getFormattedTimestampString(start));
		}else if (start == null && end != null) {
			builder.append(" <= ").append(getFormattedTimestampString(end));
		}
		
		return builder;
	}
	
	public static StringBuilder addCondition(StringBuilder builder, String field, Object value) {
		if(value == null) {
			return builder;
		}
		builder.append(" AND ");
		
		// Strings are quoted with single quotes doubled; any other value goes in unquoted through
		// toString, and a null value adds no test at all rather than IS NULL.
		if(value instanceof String) {
			return builder.append(field).append(" = '").append(((String) value).replace("'", "''")).append("' ");
		}else {
			return builder.append(field).append(" = ").append(value).append(" ");
		}
	}

    public static StringBuilder addILike(StringBuilder builder, String field, String value) {
        if(value == null) {
            return builder;
        }
        // Matches the value anywhere in the field, ignoring case. Backslashes are replaced first
        // so the escapes added before '%' and '_' are not doubled again; the E'' string then
        // halves each run of backslashes, so ILIKE sees them as escapes. For example, a_b becomes
        // E'%a\\_b%'.
        return builder.append(" AND ").append(field).append(" ilike E'%")
                .append(value.replace("\\","\\\\\\\\").replace("%","\\\\%").replace("_","\\\\_").replace("'", "''")).append("%' ");
    }
    /**
     * No AND is added, so this must be the last fragment appended.
     */
    public static StringBuilder limit(StringBuilder builder, int limit) {
        return builder.append(" LIMIT ").append(limit);
    }
	
	public static String getEstimatedCountSql(String sql) {
		// The whole query becomes one E'' argument to the database function
		// get_estimated_rowcount. Backslashes are doubled before quotes become \' so the added
		// backslash is not doubled, e.g. name='x' becomes name=\'x\'.
		return "SELECT estimated_rows from get_estimated_rowcount(E'" + sql.replace("\\","\\\\").replace("'","\\'") + "')";
	}

    /**
     * The constants hold one, two, four and eight backslash characters; addKeyValueToHStore takes
     * one level as the prefix before '_' and '%' and another as the replacement for each
     * backslash.
     */
    enum EscapeString {
        SINGLE("\\"),
        DOUBLE("\\\\"),
        FOURTIMES("\\\\\\\\"),
        EIGHTTIMES("\\\\\\\\\\\\\\\\"),;

        private String escapeString;

        EscapeString(String escapeString) {
            this.escapeString = escapeString;
        }

        String getEscapeString() {
            return escapeString;
        }
    }

	public static String getElapsedSecondsSql(String from) {
		// Whole seconds elapsed between the current UTC time and <from>
		return "EXTRACT(EPOCH FROM ((CURRENT_TIMESTAMP AT TIME ZONE 'UTC') - " + from + "))::bigint";
	}

	// Appends "key"=>"value" with backslashes, '_' and '%' in the value escaped
	public static StringBuilder addKeyValueToHStore(StringBuilder sb, String key, String value,
			EscapeString escapeString, EscapeString slashEscapeString) {
		if(value == null) {
			// A null value becomes an empty string, so the key is still written as "key"=>"", and
			// the value is trimmed.
			value = "";
		}
        value = value.trim();
		// Backslashes are replaced before the prefixes are added, so the prefixes are not escaped
		// twice; with DOUBLE for both, a\b_c becomes a\\b\\_c.
		value = value.replace("\\",slashEscapeString.getEscapeString());
		value = value.replace("_", escapeString.getEscapeString() + "_");
		value = value.replace("%",escapeString.getEscapeString() + "%");
		sb.append("\"").append(key).append("\"=>\"").
			append(value).append("\"");
		
		return sb;
	}
	

	
	/**
	 * Add a single parameter (and comma) to the builder.
	 * Formatting rules are based on type
	 * 
	 * @param sb
	 * @param value
	 * @param type
	 * @param hasMore True if this is not the last argument and we need a ','
	 */
	public static StringBuilder addParameter(StringBuilder sb, Object value, int type, boolean hasMore) {
		if(type == Types.TIMESTAMP) {
			if(value == null) {
				sb.append("null::timestamp");
			}else {
				sb.append(getFormattedTimestampString((Date)value));
				sb.append("::timestamp");
			}
		}else if(type == Types.VARCHAR) {
			if(value == null) {
				sb.append("null::text");
			}else {
				sb.append("'");
				sb.append(value.toString().replace("'", "''"));
				sb.append("'::text");
			}			

		}else {
			// Any other type is appended unquoted through toString, so value must not be null here
			// or a NullPointerException is thrown.
			sb.append(value.toString());
		}
		
		if(hasMore) {
			sb.append(",");
		}
		
		return sb;
	}
	
	/**
	 * Add an already built hstore literal (see addKeyValueToHStore) as a postgres hstore parameter,
	 * or null::hstore when the value is null.
	 * 
	 * @param sb
	 * @param value
	 * @param hasMore True if this is not the last argument and we need a ','
	 */
	public static StringBuilder addHstoreParameter(StringBuilder sb, String value,  boolean hasMore) {
		if(value == null) {
			sb.append("null::hstore");
		}else {
			sb.append("'");
			// addKeyValueToHStore leaves single quotes alone; they are doubled only here, when the
			// literal is quoted and cast to hstore.
			sb.append(value.replace("'", "''"));
			sb.append("'::hstore");
		}
		
		if(hasMore) {
			sb.append(",");
		}
		
		return sb;
	}



	private final static Transformer quoteValueTransformer = new Transformer() {
		@Override
		public Object transform(Object input) {
			return "'" + input.toString().replace("'", "''") + "'";
		}		
	};

	
	private final static Transformer valueTransformer = new Transformer() {
		@Override
		public Object transform(Object input) {
			return input;
		}
	};
	
	public static StringBuilder addValuesIn(StringBuilder builder, String field, Collection<? extends Object> values) {
		if(values.isEmpty()){
			return builder;
		}
		
		Transformer transformer = null;
		// The first element alone decides quoting for every element; an empty collection has
		// already returned, so no empty IN () is produced.
		if(values.iterator().next() instanceof String)
		{
			transformer = quoteValueTransformer;
		}
		else
		{
			transformer = valueTransformer;
		}
		
		// For example, [a, b'c] gives " AND f IN ('a','b''c')" and [1, 2] gives " AND f IN (1,2)".
		return builder.append(" AND ").append(field).append(" IN (").append(
					  StringUtils.join(CollectionUtils.collect(values, transformer), ",") 	
				).append(")");
	}
	
	/**
	 * Get a date formatted String in a format that postgres can interpret
	 * @param date
	 */
	private static String getFormattedDateString(Date date, String dateFormatString, String typeCast) {
        // A new formatter per call keeps these static methods from sharing a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString);
        // GMT formatting writes the instant's UTC clock time regardless of the JVM's default zone,
        // and the quoted literal carries no zone of its own.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "'" + simpleDateFormat.format(date) + "'" + typeCast;
	}
	
	private static String getFormattedTimestampString(Date toFormat) {
		return getFormattedDateString(toFormat, TIMESTAMP_FORMAT, TIMESTAMP_CAST);
	}
	
	private static String getFormattedDateString(Date toFormat) {
		return getFormattedDateString(toFormat, DATE_FORMAT, DATE_CAST);
	}
}
