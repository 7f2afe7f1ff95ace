/*
 * Builds and runs an audit report query that unions a table's current rows with its revision rows,
 * then fills the report's content with rows of strings. populateReport assembles two SELECTs from
 * the report's headers, table names and search criteria, and both share one parameter list whose
 * values follow the placeholder order across both halves. ARFieldExtractor turns each result row
 * into strings and renders time columns per zone, after which postProcessReport swaps id cells for
 * text from per-column lookup queries. The date helpers format and parse with one fixed pattern,
 * creating a new SimpleDateFormat on each call.
 */
package com.mitebex.apex.web.dao.jdbc;

import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.web.dao.ApplicationAuditReportDAO;
import com.mitebex.apex.web.reports.ApplicationAuditReport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.jdbc.core.RowCallbackHandler;

public class ApplicationAuditReportDAOImpl extends SpringJDBCDAOImpl implements
		ApplicationAuditReportDAO {

	/**
	 * In the current-copy pass, this header's column is replaced by a literal label.
	 */
	private static final String ACTION_HEADER = "ACTION";

	/**
	 * This quoted SQL literal is selected AS ACTION for rows from the current-copy table, so they
	 * read as a revision action.
	 */
	private static final String CURRENT_COPY_LABEL = "'CURRENT'";

	/**
	 * This marker takes the place of ACTION in the current-copy header list, and processHeaders
	 * emits the label when it sees it.
	 */
	private static final String ACTION_TOKEN = "'ACTION'";

	/**
	 * This is the index of the header used as the primary descending sort key.
	 */
	private static final int KEY_IDX = 1;

	/**
	 * Formatting and parsing share this pattern, so a formatted string parses back to the
	 * millisecond.
	 */
	private static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	private static final int INITIAL_BUILDER_SIZE = 500;

	/**
	 * This column is read as GMT and also shown in GMT, unlike the columns in timeHeaders.
	 */
	private static final String LAST_ALIVE = "LAST_ALIVE";

	/**
	 * These columns are read as GMT timestamps and shown in the user's time zone.
	 */
	private List<String> timeHeaders;
	/**
	 * This calendar is passed to getTimestamp so stored times are read as GMT, and every row this
	 * instance processes shares it.
	 */
	private GregorianCalendar myGMTCalendar;

	public ApplicationAuditReportDAOImpl() {
		super();
		this.timeHeaders = new ArrayList<String>();
		this.timeHeaders.add("WHEN_CREATED");
		this.timeHeaders.add("WHEN_UPDATED");
		this.myGMTCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Returns true when the report's content holds at least one row after the query and
	 * post-processing have run.
	 */
	public boolean populateReport(ApplicationAuditReport report,
			List<SearchCriterion> criteria, Organization org,
			TimeZone userTimeZone) {

		List<String> headers = report.getHeaders();
		// A copy of the headers is used so that the ACTION swap leaves the original list
		// untouched, because the revision pass and the extractor still use it.
		List<String> currCopyHeaders = preProcessCurrentCopyHeaders(headers);

		Map<String, String> currentInnerSelect = report
				.getCurrentInnerSelectQueries();
		Map<String, String> revInnerSelect = report.getRevInnerSelectQueries();
		ARFieldExtractor extractor = new ARFieldExtractor(report, userTimeZone);
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(INITIAL_BUILDER_SIZE);

		/*
		 * current copy SQL, the ACTION column carries the "CURRENT" label
		 */
		sb.append(processHeaders(currCopyHeaders, currentInnerSelect));
		sb.append(generateFrom(report.getCurrentCopyTableName()));
		// processWhere appends to params and is called again for the revision SQL, so params holds
		// the org id and criteria values twice, matching each half of the UNION in order.
		String whereClause = processWhere(criteria, report, org
				.getId(), params, userTimeZone);
		sb.append(whereClause);

		/*
		 * Deleted ID check
		 */
		if (report.isHasDeletedIdColumn()) {
			// The deleted-row filter is joined with AND when a clause exists and starts a WHERE
			// otherwise; it binds no parameter and applies to the current copy only.
			sb.append((whereClause.length() > 0) ? " AND" : " WHERE");
			sb.append("(DELETED_ID = -1) ");
		}

		String currentCopySQL = sb.toString();

		sb = new StringBuilder(INITIAL_BUILDER_SIZE);

		/*
		 * revision SQL
		 */
		sb.append(processHeaders(headers, revInnerSelect));
		sb.append(generateFrom(report.getRevisionTableName()));
		sb.append(processWhere(criteria, report, org.getId(), params,
				userTimeZone));
		String revSQL = sb.toString();

		sb = new StringBuilder(INITIAL_BUILDER_SIZE);

		/*
		 * order by clause
		 */
		sb.append("ORDER BY ");
		// Sorting by the second header and then WHEN_UPDATED, both descending, keeps rows with the
		// same key together, newest update first.
		sb.append(headers.get(KEY_IDX));
		sb.append(" DESC");
		sb.append(", WHEN_UPDATED DESC");
		String order_by = sb.toString();
		sb = new StringBuilder(INITIAL_BUILDER_SIZE);

		/*
		 * join the three sql segments
		 */
		sb.append("( ");
		sb.append(currentCopySQL);
		// UNION ALL keeps every row from both passes, and the ORDER BY outside the parentheses
		// sorts the combined set.
		sb.append(" UNION ALL ");
		sb.append(revSQL);
		sb.append(" ) ");
		sb.append(order_by);

		String joinedSQL = sb.toString();

		// The extractor appends one content row per result row, in sorted order.
		getJdbcTemplate().query(joinedSQL, params.toArray(), extractor);
		// This must run after the query, because it rewrites cell values that the extractor has
		// already loaded.
		postProcessReport(report);

		if (report.getContent().size() > 0)
			return true;
		else
			return false;
	}

	/*
	 * search for columns that need to have inner selects gather those columns and execute each query
	 * to bind replace the column with the new data
	 */
	private void postProcessReport(ApplicationAuditReport report) {
		List<List<String>> contents = report.getContent();
		List<String> headers = report.getHeaders();
		String query = null;
		Map<String, String> postQuery = report.getPostProcessQueries();

		for (String header : postQuery.keySet()) {
			int headerIdx = headers.indexOf(header);
			query = postQuery.get(header);
			for (List<String> row : contents) {
				StringBuilder sb = new StringBuilder(200);
				String currentValue = row.get(headerIdx);
				// Empty cells stay empty and run no lookup.
				if (currentValue == null || currentValue.length() <= 0)
					continue;

				// Non-empty cells must parse as a long, and the id is kept as a prefix of the new
				// value.
				Long id = Long.parseLong(currentValue);
				sb.append("(");
				sb.append(id);
				sb.append(") ");

				try {
					String translatedValue = getJdbcTemplate()
							.queryForObject(query,  new Long[]{id}, String.class);
					sb.append(translatedValue);

				} catch (Exception e) {
					// logged by the ExceptionLogging aspect, the id alone is kept
				}
				row.set(headerIdx, sb.toString()); // replace the old value with
														// the translated one

			}
		}
	}

	// the ACTION header needs to be referenced as a literal so that the result
	// of the copy
	// table pass looks like a revision.
	private List<String> preProcessCurrentCopyHeaders(List<String> srcHeaders) {
		List<String> currCopyHeaders = new ArrayList<String>(srcHeaders);
		int actionIndex = currCopyHeaders.indexOf(ACTION_HEADER);
		if (actionIndex != -1) {
			currCopyHeaders.set(actionIndex, ACTION_TOKEN);
		}
		return currCopyHeaders;
	}

	private String processHeaders(List<String> headers,
			Map<String, String> innerSelectQueries) {
		StringBuilder sb = new StringBuilder(INITIAL_BUILDER_SIZE);
		sb.append("SELECT ");
		Iterator<String> iter = headers.iterator();
		if (iter.hasNext()) {
			String header = iter.next();
			// Only the first column is checked for the token, and inner-select substitution
			// applies from the second column onward.
			if (header.equals(ACTION_TOKEN)) {
				sb.append(CURRENT_COPY_LABEL);
				sb.append(" AS ").append(ACTION_HEADER);
			} else
				sb.append(header);
		}

		while (iter.hasNext()) {
			String header = iter.next();
			String headerValue = header;
			if (innerSelectQueries.containsKey(header))
				headerValue = innerSelectQueries.get(header);
			sb.append(", ");
			sb.append(headerValue);
		}
		sb.append(" ");// whitespace
		return sb.toString();
	}

	private String generateFrom(String tableName) {
		StringBuilder sb = new StringBuilder(INITIAL_BUILDER_SIZE);
		sb.append("FROM ");
		sb.append(tableName);
		// The current and revision tables both get the same alias, selectTable.
		sb.append(" selectTable ");
		return sb.toString();
	}

	// return a where clause- where clause will be blank if no critera and no
	// org
	private String processWhere(List<SearchCriterion> criteria,
			ApplicationAuditReport report, Long orgID, ArrayList<Object> params,
			TimeZone userTimeZone) {
		StringBuilder sb = new StringBuilder(INITIAL_BUILDER_SIZE);
		// stop
		if (orgID == null && criteria == null)
			return "";

		// process the inner query that binds the organization id
		String innerQuery = report.getInnerQueryForOrg();
		if (innerQuery != null && innerQuery.length() > 0) {
			sb.append("WHERE (");
			sb.append(innerQuery);
			sb.append(") ");
			// The org id is bound once per org inner query, so that query must contain exactly one
			// placeholder.
			params.add(orgID);
		}

		// process the search criteria
		if (criteria != null)
		for (SearchCriterion criterion : criteria) {

			String field = criterion.getSearchFieldName();
			SearchType type = criterion.getOperator();
			Object value = criterion.getValue();
			List<String> headers = report.getHeaders();
			// Criteria on fields that are not report headers are skipped and add neither SQL nor a
			// parameter.
			if (headers.contains(field)) {
				if (sb.length() == 0)
					sb.append("WHERE (");
				else // part of the search
					sb.append("AND (");

				String operator = ApplicationAuditReportDAOImpl
						.typeToString(type);
				sb.append(field);
				sb.append(" ");
				sb.append(operator);
				// Field names go into the SQL text, while values are bound through the
				// placeholder.
				sb.append(" ? ) ");
				if (value instanceof Date) {
					Date d = (Date) value;

					// Formatting in GMT and parsing in the JVM default zone shifts the value; with
					// a GMT+2 default, 08:00 GMT formats as 08:00, which parses as 08:00 local,
					// that is 06:00 GMT.
					Date date = getPersonalizedDate(TimeZone.getTimeZone("GMT"),
							new Timestamp(d.getTime()));
					// If parsing fails, the original date is bound unchanged.
					if (date == null) // couldn't translate
						date = (Date) value;

					Timestamp timestamp = new Timestamp(date.getTime());
					params.add(timestamp);
				} else
					params.add(value);
			}
		}// end criteria

		String stmt = sb.toString();
		if (stmt == null)
			return "";
		else
			return stmt;
	}

	private static String typeToString(SearchType type) {
		String operatorString = "";
		// CONTAINS maps to equality rather than a pattern match.
		if (type == SearchType.GREATER_THAN)
			operatorString = ">";
		else if (type == SearchType.LESS_THAN)
			operatorString = "<";
		else if (type == SearchType.EQUALS || type == SearchType.CONTAINS)
			operatorString = "=";
		return operatorString;
	}

	/*
	 * Formats the timestamp in the given zone and parses the result back in the
	 * default zone, so the wall-clock time of the given zone is read as local time.
	 * Returns null if the string cannot be parsed.
	 */
	private static Date getPersonalizedDate(TimeZone zone, Timestamp timestamp) {
		Date d = null;
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);

		String utfDateString = ApplicationAuditReportDAOImpl
				.getPersonalizedDateString(zone, timestamp);
		try {
			// No zone is set on df, so the string is parsed in the JVM default zone.
			d = df.parse(utfDateString);
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
		}
		return d;
	}


	private static String getPersonalizedDateString(TimeZone zone,
			Timestamp timestamp) {
		if (timestamp == null)
			return "";
		
		String date = "";
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);
		// Formatting in the given zone gives that zone's wall-clock time.
		df.setTimeZone(zone);
		try {
			date = df.format(timestamp.getTime());
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect, return default
		}
		return date;
	}

	private class ARFieldExtractor implements RowCallbackHandler {
		private ApplicationAuditReport report;
		private TimeZone userTimeZone;

		public ARFieldExtractor(ApplicationAuditReport report,
				TimeZone userTimeZone) {
			this.report = report;
			this.userTimeZone = userTimeZone;
		}

		public void processRow(ResultSet resultSet) throws SQLException {
			List<String> newRow = new ArrayList<String>();
			List<String> headers = report.getHeaders();
			for (String header : headers) {
				String value;
				// A stored 12:00 is read as 12:00 GMT and shown as 14:00 to a user in GMT+2.
				if (timeHeaders.contains(header)) {
					value = getPersonalizedDateString(this.userTimeZone, resultSet
								.getTimestamp(header, myGMTCalendar));
				} else if (header.equals(LAST_ALIVE)) {
					// LAST_ALIVE stays in GMT whatever the user's zone.
					value = getPersonalizedDateString(myGMTCalendar.getTimeZone(),
								resultSet.getTimestamp(header,myGMTCalendar));
				} else {
					value = resultSet.getString(header);
				}
				// Nulls become empty strings so that each row has one cell per header and column
				// indexes stay aligned for postProcessReport.
				if (value != null)
					newRow.add(value);
				else
					newRow.add("");
			}// header loop

			if (newRow.size() > 0) {
				List<List<String>> rows = report.getContent();
				// The row is appended at the end, so content keeps the query's sort order.
				rows.add(rows.size(), newRow); // add to end
			}
		}// method

	}// inner class

}
