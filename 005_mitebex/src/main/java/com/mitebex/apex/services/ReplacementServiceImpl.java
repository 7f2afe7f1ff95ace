/*
 * Service for vacation replacements. It delegates storage to a replacement DAO and builds unique
 * replacement names from dates, a coverage name and a fresh primary key. A second, JDBC-based DAO
 * is used only to draw those keys. Both DAOs come in through setters and must be set before use.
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

public class ReplacementServiceImpl implements ReplacementService {
   /**
    * Upper bound on the full generated name, counting the appended id.
    */
   private final static int MAX_VACATION_RPL_NAME = 100;

   // injected dependencies
   private ReplacementDAO replacementDao;
   /**
    * Used here only by getUniqueId to draw new primary keys.
    */
   private SpringJDBCDAOImpl springJDBCDAO;


   public void saveOrUpdateVacationReplacement (VacationReplacement vacationRepl) {
      getReplacementDao().saveOrUpdateVacationReplacement(vacationRepl);
   }

   public void deleteVacationReplacement (VacationReplacement vacationRepl) {
      getReplacementDao().deleteVacationReplacement(vacationRepl);
   }

   public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements () {
      return getReplacementDao().getAllGlobalVacationReplacements();
   }

   public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements () {
      return getReplacementDao().getAllCoverageVacationReplacements();
   }

   public void deleteVacationReplacement (String vacationName) {
      getReplacementDao().deleteVacationReplacement(vacationName);
   }

   public ReplacementDAO getReplacementDao () {
      return replacementDao;
   }

   public void setReplacementDao (ReplacementDAO replacementDao) {
      this.replacementDao = replacementDao;
   }

   public SpringJDBCDAOImpl getSpringJDBCDAO () {
      return springJDBCDAO;
   }

   public void setSpringJDBCDAO (SpringJDBCDAOImpl springJDBCDAO) {
      this.springJDBCDAO = springJDBCDAO;
   }

   /**
    * The public entry point for name generation. Each call draws a new key, so repeated calls with
    * equal arguments give different names.
    */
   public String getNextVacationReplacementName (String startDate, String endDate, String vacationReplacementCoverageName) {
      return getUniqueVacationReplacementName(startDate, endDate, vacationReplacementCoverageName);
   }


   /**
    * Builds a name of the form "startDate:endDate coverageName_id", leaving out the end date
    * and coverage name when empty and truncating so the result fits MAX_VACATION_RPL_NAME.
    *
    * @param startDate                      start date text
    * @param endDate                        optional end date text
    * @param vacationReplacementCoverageName optional coverage name
    *
    * @return the unique vacation replacement name
    */
   private String getUniqueVacationReplacementName (String startDate, String endDate, String vacationReplacementCoverageName) {
      // A null startDate makes this constructor throw NullPointerException.
      StringBuffer stringBuffer = new StringBuffer(startDate);
      if (!StringUtility.isEmptyString(endDate)) {
         stringBuffer.append(":");
         stringBuffer.append(endDate);
      }
      if (!StringUtility.isEmptyString(vacationReplacementCoverageName)) {
         stringBuffer.append(" ");
         stringBuffer.append(vacationReplacementCoverageName);
      }

      final String id = getUniqueId();
      // The combined length of the text and the id decides whether trimming is needed.
      int extraspace = stringBuffer.length() + id.length();
      if (extraspace > MAX_VACATION_RPL_NAME) {
         int diff = MAX_VACATION_RPL_NAME - id.length();
         // Trims the text so that the text plus the id ends at exactly the cap. For example, 98
         // characters of text and the id "_12345" give 104, so the text is cut to 94 and the
         // result is 100. StringBuffer.delete clamps the end index to the buffer length.
         stringBuffer.delete(diff, extraspace);
      }

      // The id is appended after trimming so it is never cut and the name stays unique.
      stringBuffer.append(id);
      return stringBuffer.toString();
   }

   /**
    * @return an underscore followed by a newly generated primary key
    */
   public String getUniqueId () {
      // Every call consumes a new key from the DAO.
      return "_".concat(Long.toString(getSpringJDBCDAO().newPrimaryKey()));
   }

   public VacationReplacement getVacationReplacmentsById(long vacationReplacementId) {
         return getReplacementDao().getVacationReplacmentsById(vacationReplacementId);
   }

   public boolean checkIfReplacementExists(VacationReplacement vacationReplacement,Long vacationReplacementId) {
         return getReplacementDao().checkIfReplacementExists(vacationReplacement, vacationReplacementId);
   }

}
