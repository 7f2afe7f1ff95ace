/*
 * Builds a SQL string piece by piece together with an ordered list of bind values, and then turns
 * both into a PreparedStatement. Each condition method appends its "?" placeholders and adds the
 * matching values in the same call, so the two stay in step. Calls must follow SQL clause order,
 * because every method only appends text. getPreparedStatement prepares the finished text,
 * optionally rewritten by a BuilderInterceptor, and binds the values by position.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.model.time.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SqlStatementBuilder {
	private final StringBuilder builder = new StringBuilder();
	private final List<Object> values = new ArrayList<Object>();
	
	/**
	 * Hook that rewrites the finished SQL before it is prepared; the values list is left as it is,
	 * so the rewritten text must keep the same placeholders in the same order.
	 */
	interface BuilderInterceptor{
		String createPreparedStatementSql(String sql);
	}

	SqlStatementBuilder select(String selectSql){
		builder.append(" SELECT ").append(selectSql);
		return this;
	}
	
	SqlStatementBuilder from(String fromSql){
		// " WHERE TRUE " lets every later condition begin with " AND "; e.g. from("t") then
		// addNotNullEqualCondition("a", 5) yields " FROM t WHERE TRUE  AND a = ? " with values
		// [5].
		builder.append(" FROM ").append(fromSql).append(" WHERE TRUE ");
		return this;
	}

	public SqlStatementBuilder addILikeCondition(String field, String value) {
		builder.append(" AND ").append(field).append(" ilike ? ");
		// The value is wrapped in % on both sides, so "ab" binds "%ab%" and matches anywhere in
		// the field, case-insensitively through ilike.
		values.add("%" + value + "%");
		return this;
	}

	public SqlStatementBuilder addNotNullEqualCondition(String field, Object value) {
		// A null value adds no condition at all, rather than "= NULL", so optional filters can be
		// passed straight through.
		if(value != null) {
			builder.append(" AND ").append(field).append(" = ? ");
			values.add(value);
		}
		return this;
	}
	
	public SqlStatementBuilder offset(long offset) {
		// Zero or negative offsets append nothing, while limit always appends its clause.
		if (offset > 0L) {
			builder.append(" OFFSET ").append(offset);
		}
		return this;
	}
	
	public SqlStatementBuilder limit(int limit) {
		builder.append(" LIMIT ").append(limit);
		return this;
	}

	public SqlStatementBuilder orderBy(String field, boolean isAscending) {
		builder.append(" ORDER BY ").append(field).append(isAscending ? " asc " : " desc ");
		return this;
	}

	public SqlStatementBuilder orderBy(final List<OrderByColumn> sortColumns) {
		// Each column renders as "name asc " or "name desc ", and the columns are joined with
		// commas.
		builder.append(" ORDER BY ").append(StringUtils.join(CollectionUtils.collect(sortColumns, new org.apache.commons.collections.Transformer() {
			public Object transform(Object input) {
				return ((OrderByColumn) input).getSortString();
			}
		}), ","));
		return this;
	}

	public SqlStatementBuilder appendString(String value) {
		builder.append(value);
		return this;
	}

	public SqlStatementBuilder addDateRange(String field, Date startDate, Date endDate) {
		// Both null adds nothing; only one bound gives >= or <=. Two bounds that DateUtil reports
		// as the same date bind just startDate with equality; otherwise BETWEEN binds both.
		if (startDate == null && endDate == null) {
			return this;
		} 

		builder.append(" AND ").append(field);
		if (startDate != null && endDate != null) {
			if (DateUtil.getInstance().sameDate(startDate, endDate)) {
				builder.append(" = ? ");
				values.add(startDate);
			} else {
				builder.append(" BETWEEN ? AND ? ");
				values.add(startDate);
				values.add(endDate);
			}
		} else if (startDate != null) {
			builder.append(" >= ? ");
			values.add(startDate);
		} else {
			builder.append(" <= ? ");
			values.add(endDate);
		}
		return this;
	}

	/**
	 * Adds the support for comparing a column value with a date range. 
	 * When startDate or endDate is null, only the other bound is applied.
	 */
	public SqlStatementBuilder addTimestampRange(String field, Date startDate, Date endDate) {
		if (startDate == null && endDate == null) {
			return this;
		} 

		builder.append(" AND ").append(field);
		if (startDate != null && endDate != null) {
			// Unlike addDateRange, this uses exact Date.equals, so two different instants on the
			// same day still produce BETWEEN.
			if (startDate.equals(endDate)) {
				builder.append(" = ? ");
				values.add(startDate);
			} else {
				builder.append(" BETWEEN ? AND ? ");
				values.add(startDate);
				values.add(endDate);
			}
		} else if (startDate != null) {
			builder.append(" >= ? ");
			values.add(startDate);
		} else {
			builder.append(" <= ? ");
			values.add(endDate);
		}
		return this;
	}

	/**
	 * Compares the field against the current UTC time minus relativeTime milliseconds.
	 * The field's date must be in UTC time.
	 */
	public SqlStatementBuilder addRelativeTime(String field, String operator, long relativeTime){
		// relativeTime is bound as a count of 1 ms intervals; e.g. operator "<" with 3600000
		// matches rows whose field is more than one hour before now in UTC. The operator is
		// written verbatim.
		builder.append(" AND ").append(field).append(" ").append(operator).append(" ( timezone('UTC',now())- ('1 millisecond'::INTERVAL * ?) )");
		values.add(relativeTime);
		return this;
	}
	
	 public SqlStatementBuilder groupBy(String ... fields) {
	    builder.append(" GROUP BY ").append(StringUtils.join(fields, ","));
	    return this;
	  }
	 
	 /**
	  * Takes a collection of ids and creates an 'in clause' for the given field.
	  * @param fieldName
	  * @param ids
	  * @return this
	  */
	 public SqlStatementBuilder addValuesIn(String fieldName, Collection<? extends Object> ids) {
	    // An empty collection adds no condition, so no "IN ()" is produced; otherwise one "?" is
	    // written per id and the ids are added in iteration order.
	    if(!ids.isEmpty()){
			builder.append(" AND ").append(fieldName).append(" IN ")
					.append("(")
					.append(StringUtils.join(CollectionUtils.collect(ids, new org.apache.commons.collections.Transformer() {
						public Object transform(Object input) {
							return "?";
						}
					}), ","))
					.append(")");
			for (Object curr : ids) {
				values.add(curr);
			}
	    }
	    return this;
	}

	public String toString(){
		return builder.toString();
	}

	public PreparedStatement getPreparedStatement(Connection con) throws SQLException{
		return internalBuildPreparedStatement(con, builder.toString());
	}
	
	public PreparedStatement getPreparedStatement(Connection con, BuilderInterceptor interceptor) throws SQLException{
		return internalBuildPreparedStatement(con, interceptor.createPreparedStatementSql(builder.toString()));
	}
	
	public List<Object> getValues(){
		// Returns the live list, not a copy.
		return values;
	}

	private PreparedStatement internalBuildPreparedStatement(Connection con, String sql) throws SQLException{
		PreparedStatement statement = con.prepareStatement(sql);
		// Parameters are numbered from 1 in the order the values were added, which matches the
		// left-to-right order of the placeholders.
		int count = 1;
		for(Object curr : values){
			if(curr instanceof Date){
				// Any Date, subclasses included, is bound as a Timestamp with a GMT Calendar, so
				// the driver reads it in GMT rather than the JVM default zone.
				statement.setTimestamp(count, new Timestamp(((Date)curr).getTime()), Calendar.getInstance(TimeZone.getTimeZone("GMT")));
			} else {
				statement.setObject(count, curr);
			}
			count++;
		}
		return statement;
	}
	
	/**
	 * Immutable sort column; its constructor is package-private, and the outer class's Transformer
	 * can call the private getSortString because the class is nested.
	 */
	public static class OrderByColumn {
		
	    private final String columnName;
	    private final boolean ascending;
	    
	    OrderByColumn(String columnName, boolean ascending) {
	        this.columnName = columnName;
	        this.ascending = ascending;
	    }

		public boolean isAscending() {
			return ascending;
		}
	    
		private String getSortString() {
			return  this.columnName + (this.ascending ? " asc " : " desc ");
		}
	}
	
}
