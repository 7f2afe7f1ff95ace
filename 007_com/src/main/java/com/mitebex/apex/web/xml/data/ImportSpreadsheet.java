package com.mitebex.apex.web.xml.data;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.web.services.XMLDataServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Base class for importing the rows of one sheet of a spreadsheet.
 */
public abstract class ImportSpreadsheet {
	private XMLDataServiceImpl xmlDataService;
	private Person currentUser;
	private Spreadsheet workbook;
	private Map<String, String> defaults;
	private String sheet;
	private String[] defaultGroup;
	// store problem column we are using to store errors for each sheet after processData is called.
	private Map<String, Integer> problemColumns;
	protected static final String PERSONS_SHEET = "Persons";
	protected static final String GROUPS_SHEET = "Groups";
	protected static final String GROUPMEMBERS_SHEET = "GroupMembers";
	protected static final String DEFAULTS_PREFIX = "Default";
	// defaults group for people
	protected static final String[] PERSON_DEFAULTS = {"LDAPDomain", "Role", "Site"};
	// defaults group for groups
	protected static final String[] GROUP_DEFAULTS = {"Timezone", "ObserverRole"};

	public ImportSpreadsheet(XMLDataServiceImpl xmlDataService, Person currentUser, Spreadsheet workbook, Map<String, String> defaults, 
			String sheet, String[] defaultGroup) {
		this.xmlDataService = xmlDataService;
		this.currentUser = currentUser;
		this.workbook = workbook;
		this.defaults = defaults;
		this.sheet = sheet;
		this.defaultGroup = defaultGroup;
		this.problemColumns = new HashMap<String, Integer>();
	}
	
	// import the data of a row; returns true on success
	protected abstract boolean importData(Row data) throws Exception;
	
	// remove the item described by a row; returns true on success
	protected abstract boolean removeData(Row data) throws Exception;

	/**
	 * Imports or removes the items of every non-empty row in this sheet.
	 * @return the counts of successful and failed rows
	 * @throws Exception
	 */
	public ResultCount processData(List<String> messages, boolean removeItems) throws Exception {
		ResultCount results = new ResultCount();
		Element sheet = getWorkbook().getSheet(getSheet());
		// The Problems column is set up once per sheet name and reused on later processData calls
		// on this instance.
		Integer problemCol = problemColumns.get(getSheet());
		if (problemCol == null) {
			problemCol = getWorkbook().setRowComment(sheet, -1, "Problems", -1);
			problemColumns.put(getSheet(), problemCol);
		}
		// Successful rows are only marked inside the loop and deleted after it, so row indexes
		// stay valid while iterating.
		for (int i = 0; i < getWorkbook().getRowCount(sheet); i++) {
			Row data = getWorkbook().getRow(sheet, i);
			// Empty rows are skipped without being counted.
			if (!isRowEmpty(data)) {
				applyDefaults(getDefaultGroup(), data, getDefaults());
				try {
					// Only one of the two methods runs per pass. A false return counts neither
					// success nor failure and leaves the row in place.
					if ((removeItems && removeData(data)) || (!removeItems && importData(data))) {
						results.setSuccesses(results.getSuccesses()+1);
						getWorkbook().markRowForDeletion(sheet, i);
					}
				} catch (Exception e) {
					messages.add(e.getLocalizedMessage());
					results.setFailures(results.getFailures()+1);
					getWorkbook().setRowComment(sheet, i, e.getLocalizedMessage(), problemCol);
				}
			}
		}
		// remove the successful xml rows
		getWorkbook().deleteMarkedRows(sheet);
		return results;
	}
	
	/**
	 * Null and zero-length values count as empty; a value of spaces does not.
	 */
	protected boolean isRowEmpty(Row data){
		for (String s: data.values()) {
			if (s != null && s.length()>0) {
				return false;
			}
		}
		return true;
	}
	
	protected XMLDataServiceImpl getXMLDataService() {
		return xmlDataService;
	}

	protected Person getCurrentUser() {
		return currentUser;
	}

	protected Spreadsheet getWorkbook() {
		return workbook;
	}

	protected Map<String, String> getDefaults() {
		return defaults;
	}

	protected String getSheet() {
		return sheet;
	}

	protected String[] getDefaultGroup() {
		return defaultGroup;
	}
	
	// Use defaults where they apply.
	protected void applyDefaults(String[] defaultGroup, Row row, Map<String, String> defaults) {
		if (defaults == null || defaultGroup == null) {
			return;
		}
		// Keeps a non-empty row value, otherwise takes the default stored under "Default" plus the
		// key, e.g. Site from DefaultSite. A missing default puts null.
		for (String s : defaultGroup) {
			String val = row.get(s);
			row.put(s, (val != null && val.length()>0) ? val : defaults.get(DEFAULTS_PREFIX + s));
		}
	}
}
