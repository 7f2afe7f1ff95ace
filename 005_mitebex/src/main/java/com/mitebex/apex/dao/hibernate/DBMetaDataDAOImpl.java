/*
 * Supplies database-specific helpers to Hibernate DAOs. It works out which DBMS is connected from
 * JDBC metadata, decides whether partition pruning applies, and looks up partition high values in
 * part_bounds to add extra search criteria. It also builds DBMS-specific SQL text. The detected
 * DBMS, the partition flag and entity table names are cached in instance fields on first lookup
 * and reused afterwards. isPartitionPruneAvailable gates pruning; pruneGreaterThan and
 * pruneLessThan run the high-value queries and append a criterion only when a bound was found.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.SQLQuery;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public abstract class DBMetaDataDAOImpl extends HibernateDaoSupport implements
		DBMetaDataDAO {
	/**
	 * Cached result of getCurrentDBMS; null until detection succeeds.
	 */
	private TelviRoSupportedDBMS currentDBMS;
	/**
	 * Cached result of isPartitioned; null means not yet checked.
	 */
	private Boolean isPartitioned;
	/**
	 * Set through setShouldUsePrune and read by isUsePartitionPrune.
	 */
	private Boolean shouldUsePrune = null;
	/**
	 * Maps entity class to mapped table name; getTableName stores only non-null names.
	 */
	private Map<Class,String> tableNames = new HashMap<Class,String>();

	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Largest partition high value for one table whose high_date is strictly before the bound
	 * date; used as a lower limit on the searched field.
	 */
	private static final String LEFT_HIGH_VALUE_QUERY =  "SELECT MAX(high_value) " 
					+ " FROM part_bounds" 
					+ " WHERE high_date < :boundDate "
					+ "  AND table_name = :tableName";
	/**
	 * Smallest partition high value for one table whose high_date is strictly after the bound
	 * date; used as an upper limit.
	 */
	private static final String RIGHT_HIGH_VALUE_QUERY =  "SELECT MIN(high_value) " 
					+ " FROM part_bounds" 
					+ " WHERE high_date > :boundDate "
					+ "  AND table_name = :tableName";
	
	/**
	 * Calendar set to GMT and passed to setTimestamp, so bound dates are written as UTC times
	 * rather than in the JVM default zone.
	 */
	private static Calendar sUTCCalendar = Calendar.getInstance();
	static {
		sUTCCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));	//preset UTC as  time zone
	}

	@Override
	public Connection getCurrentConnection() {
		// Uses the session bound to the current context, so an active session is required; the
		// connection is not closed here.
		return getHibernateTemplate().getSessionFactory()
				.getCurrentSession().connection();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.hibernate.DBMetaDataDAO#getCurrentDBMS()
	 */
	@Override
	public TelviRoSupportedDBMS getCurrentDBMS() {
		if(currentDBMS != null) return currentDBMS;
		
		try {
			Connection conn = getCurrentConnection();
			// The product name is matched by substring against each driver keyword in the order
			// DB2, Oracle, SQL Server; the first match wins, and anything else is UNSUPPORTED.
			String productName = conn.getMetaData().getDatabaseProductName();
			if(productName.contains(TelviRoSupportedDBMS.DB2.getDriverKeyword())) {
				currentDBMS = TelviRoSupportedDBMS.DB2;
			}
			else if(productName.contains(TelviRoSupportedDBMS.ORACLE.getDriverKeyword())){
				currentDBMS = TelviRoSupportedDBMS.ORACLE;
			}
			else if(productName.contains(TelviRoSupportedDBMS.SQLSERVER.getDriverKeyword())) {
				currentDBMS = TelviRoSupportedDBMS.SQLSERVER;
			}
			else {
				currentDBMS = TelviRoSupportedDBMS.UNSUPPORTED;
			}
		}catch (SQLException e) {
			// currentDBMS stays null on failure, so the next call tries detection again.
			throw new TelviRoDatabaseAccessException(e);
		}
		
		return currentDBMS;
	}

	@Override
	public Boolean isPartitionPruneAvailable() {
		// The prune setting is checked first, so the metadata lookup in isPartitioned is skipped
		// when pruning is switched off.
		if(isUsePartitionPrune() && isPartitioned()){
			return true;
		}else{
			return false;
		}
	}

	Boolean isPartitioned() {
		if(isPartitioned != null) return isPartitioned;
		
		// Set before the lookup, so non-Oracle databases and failed lookups are cached as not
		// partitioned and never queried again.
		isPartitioned=false;
		
		if( getCurrentDBMS() == TelviRoSupportedDBMS.ORACLE ){
			ResultSet rs = null; 
			try {
				// Partitioning counts as present when JDBC metadata reports a table named
				// PARTITIONED_TABLES in any catalog or schema.
				rs = getCurrentConnection().getMetaData().getTables(null, null, "PARTITIONED_TABLES", null);
				if( rs != null && rs.next() ){
					isPartitioned = true;
				}
			} catch (SQLException e) {
				// The error is logged rather than thrown, and the cached flag stays false.
				logProxy.logError(LogMessages.DB_HAS_PRUNE_READ_ERROR, new Object[]{e.getMessage()});
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						//ignore
					}
				}
			}
		}
		return isPartitioned;
	}

	boolean isUsePartitionPrune() {
		return shouldUsePrune;
	}

	public long getMaxHighValueOlderThan(String tableName, Date boundDate) {
		// -1 is kept when there is no row, the maximum is SQL NULL, or the query fails;
		// pruneGreaterThan treats it as no bound.
		long result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			ps = getCurrentConnection().prepareStatement(LEFT_HIGH_VALUE_QUERY);
			// The bound date is bound first and the table name second, matching the order of the
			// placeholders in the query.
			ps.setTimestamp(1, new Timestamp(boundDate.getTime()), sUTCCalendar);
			ps.setString(2, tableName);
			rs=ps.executeQuery();
			
			// MAX over no matching rows yields one NULL row, so result keeps its default; any
			// fractional part is dropped when narrowing to long.
			while(rs.next()){
				if(rs.getBigDecimal(1) != null){
					result=rs.getBigDecimal(1).longValue();
				}
			}
		}catch (SQLException e) {
			// Failures become warnings and the default result is returned, so the search can go on
			// without pruning.
			logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, new Object[]{tableName, boundDate, e.getMessage()});
		} finally{
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				//ignore
			}
			
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				//ignore
			}
		}
		return result;
	}

	public long getMinHighValueNewerThan(String tableName, Date boundDate) {
		// Long.MAX_VALUE marks no bound found and is checked by pruneLessThan.
		long result = Long.MAX_VALUE;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			ps = getCurrentConnection().prepareStatement(RIGHT_HIGH_VALUE_QUERY);
			ps.setTimestamp(1, new Timestamp(boundDate.getTime()), sUTCCalendar);
			ps.setString(2, tableName);
			rs=ps.executeQuery();
			
			while(rs.next()){
				if(rs.getBigDecimal(1) != null){
					result=rs.getBigDecimal(1).longValue();
				}
			}
		}catch (SQLException e) {
			logProxy.logWarn(LogMessages.DB_PRUNE_GET_ERROR, new Object[]{tableName, boundDate, e.getMessage()});
		} finally{
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				//ignore
			}
			
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				//ignore
			}
		}
		return result;
	}

	public String getTableName(Class objectClass) {
		if(tableNames.get(objectClass)!=null){
			return tableNames.get(objectClass);
		}
		
		ClassMetadata metadata = getHibernateTemplate().getSessionFactory().getClassMetadata(objectClass);
		// The table name comes only from AbstractEntityPersister metadata; an unmapped class or
		// other metadata type gives null, which is not cached.
		if(metadata!=null && metadata instanceof AbstractEntityPersister){
			String tableName = ((AbstractEntityPersister)metadata).getTableName();
			if(tableName != null){
				tableNames.put(objectClass, tableName);
			}
			return tableName;
		}
		return null;
	}
	
	/**
	 * Appends fieldName > the largest high value of partitions before boundDate and returns how
	 * many criteria were added, 0 or 1. For example, if the earlier partitions have high values 50
	 * and 100, the criterion is fieldName > 100.
	 */
	int pruneGreaterThan(List<SearchCriterion> criteria, Date boundDate, String fieldName, String tableName){
		int addedSC = 0;
		long idValue = -1;
		SearchCriterion partPrune;
		
		partPrune = new BasicSearchCriterionImpl();	
		partPrune.setIsCaseInsensitive(false);
		partPrune.setSearchFieldName(fieldName);
		partPrune.setOperator(SearchType.GREATER_THAN);
		idValue=getMaxHighValueOlderThan(tableName, boundDate);
		partPrune.setValue(idValue);
		// Only positive values are added, so the -1 default and a zero bound both leave the
		// criteria unchanged.
		if(idValue > 0){
			criteria.add(partPrune);
			addedSC++;
		}
		return addedSC;
	}
	
	/**
	 * Mirror of pruneGreaterThan: appends fieldName < the smallest high value of partitions after
	 * boundDate.
	 */
	int pruneLessThan(List<SearchCriterion> criteria, Date boundDate, String fieldName, String tableName){
		int addedSC = 0;
		long idValue = -1;
		SearchCriterion partPrune;

		partPrune = new BasicSearchCriterionImpl();	
		partPrune.setIsCaseInsensitive(false);
		partPrune.setSearchFieldName(fieldName);
		partPrune.setOperator(SearchType.LESS_THAN);
		idValue=getMinHighValueNewerThan(tableName, boundDate);
		partPrune.setValue(idValue);
		if(idValue != Long.MAX_VALUE){
			criteria.add(partPrune);
			addedSC++;
		}
		return addedSC;
	}	
	
	public void setShouldUsePrune(Boolean shouldUsePrune) {
		this.shouldUsePrune = shouldUsePrune;
	}
	
	/**
	 * Wraps the difference of two columns in the given aggregate and scales it to minutes; column
	 * and function text is appended verbatim. On Oracle, date subtraction gives days, so avg with
	 * columns a and b becomes "avg(cast(a as date) - cast(b as date)) * 24.0 * 60.0". SQL Server
	 * casts to float, which also counts in days.
	 */
	public String genAggregateDateDifferenceClause(String function, String columnOne, String columnTwo) {
		
		TelviRoSupportedDBMS connectedDBMS = getCurrentDBMS();
		if(connectedDBMS.equals(TelviRoSupportedDBMS.ORACLE)) {
			StringBuilder sb = new StringBuilder();
			
			sb.append(function).append("(");
			sb.append("cast(").append(columnOne).append(" as date) - ");
			sb.append("cast(").append(columnTwo).append(" as date)");
			sb.append(") * 24.0 * 60.0");
			return sb.toString();
		}
		else if(connectedDBMS.equals(TelviRoSupportedDBMS.SQLSERVER)) {
			StringBuilder sb = new StringBuilder();
			
			sb.append(function).append("(");
			sb.append("cast(").append(columnOne).append(" as float) - ");
			sb.append("cast(").append(columnTwo).append(" as float)");
			sb.append(") * 24.0 * 60.0");
			return sb.toString();
			
		}
		else if(connectedDBMS.equals(TelviRoSupportedDBMS.DB2)) {
			StringBuilder sb = new StringBuilder();
			
			sb.append("cast(").append(function).append("(");
			// DB2 has no day-based subtraction here, so each column is turned into seconds,
			// divided by 60.0 to get minutes, and then subtracted.
			sb.append(genDB2TimestampInSeconds(columnOne)).append(" / 60.0 -");
			sb.append(genDB2TimestampInSeconds(columnTwo)).append(" / 60.0");
			sb.append(") as double)");
			return sb.toString();
		}
		
		//unsupported DBMS, return the SQL literal null
		return "null";
	}
	
	/**
	 * Builds an expression counting whole seconds as days*86400 + hours*3600 + minutes*60 +
	 * seconds. For example, 01:02:03 on day number N gives N*86400 + 3600 + 120 + 3.
	 */
	public String genDB2TimestampInSeconds(String timestampColumn) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		sb.append("days(").append(timestampColumn).append(")*24*60*60");
		sb.append(" + ");
		sb.append("hour(").append(timestampColumn).append(")*60*60");
		sb.append(" + ");
		sb.append("minute(").append(timestampColumn).append(") * 60");
		sb.append(" + ");
		sb.append("second(").append(timestampColumn).append(")");	
		//second will truncate not round, getting number of seconds is not exact
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * This is a workaround then gets around the SQL Server string concat operator.
	 * This method will transform the string concat operator (e.g. ||) to SQL Servers string concat operator (+).
	 * This can only be used for simple queries, as brackets in the query could cause operator precedence issues.
	 * 
	 * @param query - a query string, presumable with concat operators that need converting
	 * @return the query string with SQL Server style concat operators
	 */
	String convertStringConcatForDBMS(String query){
		if(getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER)){
			// The regex "[|][|]" matches a literal pair of bars, and every pair in the text
			// becomes "+".
			return query.replaceAll("[|][|]", "+");
		}
		
		return query;
	}

	/**
	 * This is a workaround then gets around the SQL Servers string concat operator.
	 * This method will transform the string concat operator (e.g. ||) to SQL Servers string concat operator (+) this
	 * method uses convertStringConcatForDBMS(String query) to get the new query.
	 * This can ONLY be used for simple queries as there are operator precedence issues when brackets are involved.
	 * 
	 * @param q - a SQLQuery object that contains a query string, presumably with concat operators that need converting.
	 * @return - a SQL Query object that contains a query string with SQL Server style concat operators
	 */
	public SQLQuery convertStringConcatForDBMS(SQLQuery q){
		String strQuery = q.getQueryString();
		String modQuery = convertStringConcatForDBMS(strQuery);
		
		SQLQuery returnQuery = q;
		// A new query is built only when the text changed; otherwise the caller gets q itself
		// back.
		if(!strQuery.equals(modQuery)){
			// The new query is created from the text alone, so callers should set parameters on
			// the returned object.
			returnQuery = getSession().createSQLQuery(modQuery);
		}
		return returnQuery;
	}
}
