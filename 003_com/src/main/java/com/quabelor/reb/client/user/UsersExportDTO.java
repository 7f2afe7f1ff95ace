/*
 * Assembles a user export table whose columns are the fixed default headers, then device names,
 * then custom property names. addUser turns a column-to-value map into a Row whose values follow
 * that same column order, so getHeaders and each row's getValues line up. Rows are keyed by person
 * id and kept in insertion order. pesronDtoToMap builds the input map from a PersonDTO.
 */
package com.quabelor.reb.client.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UsersExportDTO {

    /**
     * Used as the key of the row map, not as a header, so the person id is not among the exported
     * values.
     */
    public static final String COL_PERSON_ID = "personId";

    public static final String COL_OPERATION = "Operation";

    public static final String COL_TARGET_NAME = "User";
    public static final String COL_FIRST_NAME = "First Name";
    public static final String COL_LAST_NAME = "Last Name";
    public static final String COL_SITE_NAME = "Site";
    public static final String COL_TIMEZONE = "Time Zone";
    public static final String COL_LANGUAGE = "Language";
    public static final String COL_SUPERVISORS = "User Supervisor";
    public static final String COL_ROLES = "Role";

    public static final String AGGREGATED_STRING_DELIMITER = "|";

    private List<String> customPropertyNames;
    private List<String> deviceNames;

    /**
     * Insertion-ordered so rows come out in the order users were added.
     */
    private LinkedHashMap<String, Row> rows = new LinkedHashMap<String, Row>();

    public static final List<String> DEFAULT_HEADERS = new ArrayList<String>();
    static {
        DEFAULT_HEADERS.add(COL_OPERATION);
        DEFAULT_HEADERS.add(COL_TARGET_NAME);
        DEFAULT_HEADERS.add(COL_FIRST_NAME);
        DEFAULT_HEADERS.add(COL_LAST_NAME);

        DEFAULT_HEADERS.add(COL_SITE_NAME);
        DEFAULT_HEADERS.add(COL_LANGUAGE);
        DEFAULT_HEADERS.add(COL_TIMEZONE);

        DEFAULT_HEADERS.add(COL_SUPERVISORS);
        DEFAULT_HEADERS.add(COL_ROLES);
    }

    /**
     * Both lists are kept as given and read by addUser and getHeaders, so they must be non-null.
     */
    public UsersExportDTO(List<String> deviceNames, List<String> customPropertyNames) {
        this.deviceNames = deviceNames;
        this.customPropertyNames = customPropertyNames;
    }

    /**
     * Columns absent from userData become null cells. A device or property name equal to another
     * column name overwrites that cell, which leaves the row shorter than the headers.
     */
    public void addUser(Map<String, String> userData) {
        Row row = new Row();

        for (String colName : DEFAULT_HEADERS) {
            String colData = userData.get(colName);
            row.addColumn(colName, colData);
        }

        for (String colName : deviceNames) {
            row.addColumn(colName, userData.get(colName));
        }

        for (String colName : customPropertyNames) {
            row.addColumn(colName, userData.get(colName));
        }

        // A repeated person id replaces the earlier row but keeps that row's original position.
        rows.put(userData.get(COL_PERSON_ID), row);
    }

    public List<String> getHeaders() {
        List<String> l = new ArrayList<String>();
        for (String col : DEFAULT_HEADERS) {
            l.add(col);
        }

        for (String col : deviceNames) {
            l.add(col);
        }

        for (String col : customPropertyNames) {
            l.add(col);
        }


        return l;
    }

    public List<Row> getRows() {

        return new ArrayList<Row>(rows.values());
    }

    /**
     * Returns the map's live key view, so removing an id here removes its row.
     */
    public Set<String> getPersonIds() {

        return rows.keySet();
    }

    /**
     * Fills the person id, the fixed operation "process" and the name, site, time zone and
     * language columns. Supervisors and roles stay absent, so addUser gives them null cells. A
     * null id becomes the key "null".
     */
    public static Map<String, String> pesronDtoToMap(PersonDTO person) {

        Map<String, String> m = new HashMap<String, String>();

        m.put(UsersExportDTO.COL_PERSON_ID, String.valueOf(person.getId()));
        m.put(UsersExportDTO.COL_OPERATION, "process");

        m.put(UsersExportDTO.COL_TARGET_NAME, person.getUserId());
        m.put(UsersExportDTO.COL_FIRST_NAME, person.getFirstName());
        m.put(UsersExportDTO.COL_LAST_NAME, person.getLastName());

        m.put(UsersExportDTO.COL_SITE_NAME, person.getSite());
        m.put(UsersExportDTO.COL_TIMEZONE, person.getTimeZoneName());
        m.put(UsersExportDTO.COL_LANGUAGE, person.getLanguageName());

        return m;
    }

    /**
     * Keeps cells in the order addColumn was called, which getValues reproduces.
     */
    public static class Row {
        private LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

        public void addColumn(String key, String value) {
            data.put(key, value);
        }

        public List<String> getValues() {
            return new ArrayList<String>(data.values());
        }
    }
}
