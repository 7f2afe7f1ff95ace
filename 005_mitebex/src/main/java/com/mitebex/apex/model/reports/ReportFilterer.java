/*
 * Narrows lists of activity-report rows and event-audit-report rows by a list of search criteria,
 * each naming a column and a search term. For each criterion, findStyle picks a match style from
 * the term's leading and trailing markers and trimAsterix strips those markers. The column name is
 * then compared against entries of the static strings table to pick a per-column helper. Each
 * helper builds a new list of the rows whose column text matches the term, and that list becomes
 * the input for the next criterion. Criteria therefore combine as successive narrowing, one after
 * another.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.search.SearchCriterion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for filtering reports.
 */
public class ReportFilterer {
	/**
	 * Applies each criterion in list order, reassigning data to the narrowed list after every
	 * match, so later criteria only see rows earlier ones kept. An empty criterion list, or
	 * criteria that match no column name, returns the same list object that was passed in.
	 */
	public ArrayList<EventAuditReportRow> filterEventAuditReport(ArrayList<EventAuditReportRow> data, List<SearchCriterion> searchCriterion){
		String filterBy;
		FilterStyle filterStyle;
		String string;
		for(SearchCriterion sc : searchCriterion){
			filterBy = sc.getSearchFieldName();
			filterStyle = findStyle(sc.getStringValue());
			string = trimAsterix(sc.getStringValue());

			// A term that is empty after trimming skips the criterion, so it never narrows the
			// rows.
			if(string.length()>0){
				// This report type recognises only the column name held in strings[0], which is
				// the same entry the activity report uses for its message filter. Any other field
				// name leaves data unchanged.
				if(filterBy.equals(strings[0])){
					data = this.filterEventAuditReportByMessage(data, string, filterStyle);
				}
			}
		}
		
		return data;
	}
	
	public ArrayList<ActivityReportRow> filterActivityReport(ArrayList<ActivityReportRow> data, List<SearchCriterion> searchCriterion){
		String filterBy;
		FilterStyle filterStyle;
		String string;
		// Criteria narrow successively: with 10 input rows, if the first criterion keeps 4, the
		// second criterion tests only those 4.
		for(SearchCriterion sc : searchCriterion){
			filterBy = sc.getSearchFieldName();
			filterStyle = findStyle(sc.getStringValue());
			string = trimAsterix(sc.getStringValue());

			if(string.length()>0){
				// only the first matching field is applied per criterion
				if(filterBy.equals(strings[4])){
					data = this.filterActivityReportByDomain(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[3])){
					data = this.filterActivityReportByEventId(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[6])){
					data = this.filterActivityReportByIncident(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[5])){
					data = this.filterActivityReportBySender(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[9])){
					data = this.filterActivityReportByStatus(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[2])){
					data = this.filterActivityReportByNotification(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[1])){
					data = this.filterActivityReportByRecipient(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[8])){
					data = this.filterActivityReportByResponseTime(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[7])){
					data = this.filterActivityReportBySource(data, string, filterStyle);
				}
				else if(filterBy.equals(strings[0])){
					data = this.filterActivityReportByMessage(data, string, filterStyle);
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Picks the match style from markers at the term's ends. A marker at both ends means CONTAINS,
	 * a leading marker only means ENDS_WITH, and a trailing marker only means STARTS_WITH.
	 * Anything else falls back to CONTAINS. The both-ends test has to come first, or a term with
	 * both markers would be caught by the single-marker branches.
	 */
	public FilterStyle findStyle(String in){
		if((in.startsWith(""))&&(in.endsWith(""))){
			return FilterStyle.CONTAINS;
		}
		if(in.startsWith("")){
			return FilterStyle.ENDS_WITH;
		}
		if(in.endsWith("")){
			return FilterStyle.STARTS_WITH;
		}
		return FilterStyle.CONTAINS;
	}
	
	/**
	 * Drops one trailing character when the term ends with the marker, then one leading character
	 * when it starts with it. Because the end is trimmed before the start, the startsWith test
	 * runs on the already shortened string.
	 */
	public String trimAsterix(String in){
		if(in.endsWith("")){
			in=in.substring(0, in.length()-1);
		}
		if(in.startsWith("")){
			in=in.substring(1, in.length());
		}
		return in;
	}
	
	/**
	 * Builds a fresh list and leaves the input list unmodified. The three style checks are
	 * mutually exclusive enum comparisons, so each row is added at most once, and rows keep their
	 * original order. CONTAINS uses indexOf: a term "abc" against "xabcx" gives 1, which is not
	 * -1, so the row is kept.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByDomain(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getDomainName().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getDomainName().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getDomainName().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	/**
	 * Same matching scheme as the domain helper, applied to the event id text.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByEventId(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getEventId().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getEventId().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getEventId().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}	

	/**
	 * Matches against the incident id with the same three styles.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByIncident(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getIncidentId().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getIncidentId().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getIncidentId().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Matches against the notification id, which is a separate column from the source notification
	 * id used by the source filter.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByNotification(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getNotificationId().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getNotificationId().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getNotificationId().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Matches against the sender text, following the same keep-in-order scheme.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportBySender(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getSender().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getSender().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getSender().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}	

	/**
	 * Status is matched as text, so a term such as "OK" in CONTAINS style also keeps a longer
	 * status that includes those letters.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByStatus(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getStatus().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getStatus().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getStatus().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Matches against the recipient text with the same three styles.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByRecipient(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getRecipient().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getRecipient().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getRecipient().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}

	/**
	 * The response timestamp is compared as a string, not parsed, so STARTS_WITH on a leading
	 * fragment selects by the timestamp's textual prefix.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByResponseTime(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getResponseTimeStamp().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getResponseTimeStamp().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getResponseTimeStamp().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	/**
	 * Activity-report message matching, selected when the field name equals strings[0].
	 */
	private ArrayList<ActivityReportRow> filterActivityReportByMessage(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getMessage().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getMessage().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getMessage().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	/**
	 * Matches against the source notification id.
	 */
	private ArrayList<ActivityReportRow> filterActivityReportBySource(ArrayList<ActivityReportRow> data, String string, FilterStyle filterStyle){
		ArrayList<ActivityReportRow> retval = new ArrayList<ActivityReportRow>();
		
		for(ActivityReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getSourceNotificationId().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getSourceNotificationId().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getSourceNotificationId().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Same scheme as the activity helpers but over event-audit rows, keyed on their message text.
	 */
	private ArrayList<EventAuditReportRow> filterEventAuditReportByMessage(ArrayList<EventAuditReportRow> data, 
			String string, FilterStyle filterStyle){
		ArrayList<EventAuditReportRow> retval = new ArrayList<EventAuditReportRow>();
		
		for(EventAuditReportRow row : data){
			if(filterStyle == FilterStyle.STARTS_WITH){
				if(row.getMessage().startsWith(string)){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.CONTAINS){
				if(row.getMessage().indexOf(string) != -1){
					retval.add(row);
				}
			}
			if(filterStyle == FilterStyle.ENDS_WITH){
				if(row.getMessage().endsWith(string)){
					retval.add(row);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Column names that the field names in the criteria are compared against, filled once during
	 * class initialisation. Indices 0 through 9 are each used by exactly one filter branch, so all
	 * ten entries have a role.
	 */
	private static final String strings[];
	
	static {
		// Each entry is decoded into a new array of the same length, so decoded index i always
		// corresponds to encoded index i.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}
	
	// XORs each character with a five-value key cycled by position
	private static String decode(String in) {
		char[] chars = in.toCharArray();
		for (int x = 0; x < chars.length; x++) {
			int key;
			// The key depends only on the character's position: index 7 gives 7 % 5 = 2, so it
			// uses key 88, and index 10 wraps to case 0 and uses 23.
			switch (x % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 126;
				break;
			default:
				key = 79;
				break;
			}
			chars[x] = (char) (chars[x] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance in the string pool.
		// The callers still compare names with equals, not reference equality.
		return new String(chars).intern();
	}
}
