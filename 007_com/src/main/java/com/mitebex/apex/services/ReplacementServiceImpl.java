/*
 * Manages vacation replacements by forwarding saves, deletes and lookups to an injected
 * ReplacementDAO, and builds replacement names capped at MAX_VACATION_RPL_NAME characters. Each
 * name combines the source resource, detail and range with a suffix made from a new primary key
 * drawn from the Spring JDBC DAO. That DAO must be set before any name is requested.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.ReplacementDAO;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.services.view.ReplacementService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;

public class ReplacementServiceImpl implements ReplacementService
{
    /**
     * Upper bound on the length of a generated name, suffix included.
     */
    private static final int MAX_VACATION_RPL_NAME = 100;
    
    private ReplacementDAO replacementDao;
    /**
     * Used here only to draw new primary keys for the name suffixes.
     */
    private SpringJDBCDAOImpl springJDBCDAO;
    
    // ------------------------------------------------------------------------
    // Implement the interface ReplacementService ---------------------------
    // ------------------------------------------------------------------------
    public void saveOrUpdateVacationReplacement(VacationReplacement replacement) {
        getReplacementDao().saveOrUpdateVacationReplacement(replacement);
    }

    public void deleteVacationReplacement(VacationReplacement replacement) {
        getReplacementDao().deleteVacationReplacement(replacement);
    }

    public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements() {
        return getReplacementDao().getAllGlobalVacationReplacements();
    }

    public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements() {
        return getReplacementDao().getAllCoverageVacationReplacements();
    }
    
    public void deleteVacationReplacement(String replacementName) {
        getReplacementDao().deleteVacationReplacement(replacementName);
    }
    
    public ReplacementDAO getReplacementDao() {
        return replacementDao;
    }

    public void setReplacementDao(ReplacementDAO replacementDao) {
        this.replacementDao = replacementDao;
    }

    public SpringJDBCDAOImpl getSpringJDBCDAO() {
        return springJDBCDAO;
    }

    public void setSpringJDBCDAO(SpringJDBCDAOImpl springJDBCDAO) {
        this.springJDBCDAO = springJDBCDAO;
    }
    
    // Returns a unique name for a vacation replacement, keeping the length 
    // of the name at most MAX_VACATION_RPL_NAME
    public String getNextVacationReplacementName(String fromResource, String fromDetail, String fromRange) {
        return getUniqueVacationReplacementName(fromResource, fromDetail, fromRange);
    }

    /**
     * Builds "resource:detail range", leaving out a detail or range that StringUtility reports as
     * empty. fromResource must not be null, since the StringBuffer constructor throws
     * NullPointerException on null.
     */
    private String getUniqueVacationReplacementName(String fromResource, String fromDetail, String fromRange) {

        StringBuffer strBuf = new StringBuffer(fromResource);
        if (!StringUtility.isEmptyString(fromDetail)) {
            strBuf.append(":").append(fromDetail);
        }
        if (!StringUtility.isEmptyString(fromRange)) {
            strBuf.append(" ").append(fromRange);
        }

        String uniqueId = getUniqueId();
        int expectedLen = strBuf.length() + uniqueId.length();
        // Truncation keeps room for the whole suffix. With a 95-character base and suffix
        // "_12345", expectedLen is 101, so characters from index 94 on are deleted, with delete
        // clamping its end to the buffer length. That leaves 94 + 6 = 100 characters. Only the
        // base text is cut.
        if (expectedLen > MAX_VACATION_RPL_NAME) {
            strBuf.delete((MAX_VACATION_RPL_NAME - uniqueId.length()), expectedLen);
        }
        strBuf.append(uniqueId);
        return strBuf.toString();
    }

    public String getUniqueId() {
        // Prefixes the key with an underscore so the suffix stands apart from the base text.
        return "_" + Long.toString(getSpringJDBCDAO().newPrimaryKey());
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.ReplacementService#getVacationReplacmentsById(long)
	 */
	public VacationReplacement getVacationReplacmentsById(long replacementId)
	{
		return getReplacementDao().getVacationReplacmentsById(replacementId);
	}

	public boolean checkIfReplacementExists(VacationReplacement vacationReplacement, Long id) {
		return getReplacementDao().checkIfReplacementExists(vacationReplacement, id);
	}}
