/*
 * Data access for vacation replacements on Hibernate through the template from
 * HibernateDaoSupport, covering saving, deleting, listing, lookup by id or name, and overlap
 * checks. Replacements are of two kinds, global and coverage, held in separate mapped classes, so
 * name lookups and overlap checks query the global class first and move on to the coverage class
 * only when needed. Each method is one self-contained template call or a short sequence of them,
 * with no state kept in the object.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ReplacementDAO;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ReplacementDAOImpl extends HibernateDaoSupport implements
    ReplacementDAO
{
  @Override
  public void saveOrUpdateVacationReplacement(
      VacationReplacement vacationRepl)
  {
    getHibernateTemplate()
        .saveOrUpdate(vacationRepl);
  }

  @Override
  public void deleteVacationReplacement(VacationReplacement vacationRepl)
  {
    getHibernateTemplate()
        .delete(vacationRepl);
  }

  @Override
  public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements()
  {
    StringBuffer hsql = new StringBuffer();
    hsql
        .append("from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl");

    List<GlobalVacationReplacement> resultList = (List) getHibernateTemplate().find(
        hsql.toString());

    // The TreeSet sorts results by the elements' natural ordering and keeps only one of any
    // entries that compare as equal.
    return new TreeSet<GlobalVacationReplacement>(resultList);
  }

  @Override
  public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements()
  {
    StringBuffer hsql = new StringBuffer();
    hsql
        .append("from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement");

    List<CoverageVacationReplacement> resultList = (List) getHibernateTemplate()
        .find(
            hsql.toString());

    // Sorted the same way as the global list, with entries that compare as equal kept once.
    return new TreeSet<CoverageVacationReplacement>(resultList);
  }

  /**
   * Looks the entity up by id first, so that delete gets a loaded instance; when no row matches,
   * nothing is deleted and no error is raised.
   */
  public void deleteVacationReplacement(long id)
  {
    StringBuffer hsql = new StringBuffer();

    hsql.append("from com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl WHERE id = ?");

    List<VacationReplacement> result = (List) getHibernateTemplate().find(
      hsql.toString(), Long.valueOf(id));

    if (result != null && !result.isEmpty() && result.get(0) != null)
    {
      getHibernateTemplate()
          .delete(result.get(0));
    }
  }

  @Override
  public void deleteVacationReplacement(String input_id)
  {
    // Long.parseLong throws NumberFormatException on null or non-numeric text, before any query
    // runs.
    long id = Long.parseLong(input_id);

    deleteVacationReplacement(id);
  }

  @Override
  @SuppressWarnings("unchecked")
  public VacationReplacement getVacationReplacementByName(String name)
  {
    StringBuffer hsql = new StringBuffer();

    hsql
        .append("from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl WHERE name = ?");

    List<VacationReplacement> result = (List) getHibernateTemplate().find(
        hsql.toString(), name);

    // Coverage replacements are searched only when no global one has the name, so a global match
    // wins when both share it.
    if (result == null || result.size() < 1 || result.get(0) == null)
    {
      hsql = new StringBuffer();

      hsql
          .append("from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl WHERE name = ?");

      result = (List) getHibernateTemplate()
          .find(
              hsql.toString(), name);
    }// end if block

    // Returns the first match or null when neither query found any.
    if (result != null && result.size() >= 1)
    {
      return result.get(0);
    }

    return null;

  }

  @Override
  @SuppressWarnings("unchecked")
  public VacationReplacement getVacationReplacmentsById(long replacmentId)
  {
    // HibernateTemplate.get returns null when no row has this id, and queries through the base
    // implementation class so both kinds can be found.
    return (VacationReplacement) getHibernateTemplate().get(
        VacationReplacementImpl.class, Long.valueOf(replacmentId));
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean checkIfReplacementExists(
      VacationReplacement vacationReplacement, Long id)
  {
    List<VacationReplacement> result = null;

    // looks for another replacement of the same pair whose period overlaps
    StringBuffer hsql = new StringBuffer();
    hsql
        .append("from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl WHERE vacationer = ? AND replacement = ?"
            + " AND ((replacementPeriod.startDate <= ? AND replacementPeriod.endDate >= ? ) OR ( replacementPeriod.startDate >= ? AND replacementPeriod.startDate < ? ) OR ( replacementPeriod.endDate > ? AND replacementPeriod.endDate <= ? )) AND id != ?");

    // Each date is bound several times because the query's three overlap tests each use both
    // bounds; for a new period of days 10 to 20, an existing one of days 15 to 25 matches the
    // second test, as 15 >= 10 and 15 < 20.
    Date startDate = vacationReplacement.getReplacementPeriod()
        .getStartDate();

    Date endDate = vacationReplacement.getReplacementPeriod()
        .getEndDate();

    // The final id parameter excludes the record being checked, so updating a replacement does not
    // count it as overlapping itself.
    Object[] parameters = new Object[] {
        vacationReplacement.getVacationer(),
        vacationReplacement.getReplacement(), startDate, endDate, startDate,
        endDate, startDate, endDate, id};

    result = (List) getHibernateTemplate().find(
        hsql.toString(), parameters);

    // A global overlap is enough to report a conflict, so the coverage query is skipped.
    if (result != null && result.size() >= 1)
    {
      return true;
    }// end if block

    hsql = new StringBuffer();
    // For non-coverage types, result still holds the empty global result here, so the method falls
    // through to false.
    if (vacationReplacement.getType()
        .equals(VacationReplacementCategory.COVERAGE))
    {
      hsql
          .append("from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl "
              + " WHERE vacationer = ? AND replacement = ?"
              + " AND ((replacementPeriod.startDate <= ? AND replacementPeriod.endDate >= ? ) OR ( replacementPeriod.startDate >= ? AND replacementPeriod.startDate < ? ) OR ( replacementPeriod.endDate > ? AND replacementPeriod.endDate <= ? ))"
              + " AND coverage = ? AND id != ?");

      startDate = vacationReplacement.getReplacementPeriod()
          .getStartDate();
      endDate = vacationReplacement.getReplacementPeriod()
          .getEndDate();

      // The cast assumes that any object typed COVERAGE implements CoverageVacationReplacement,
      // and the extra coverage parameter limits conflicts to the same coverage.
      Object[] cov_parameters = new Object[] {
          vacationReplacement.getVacationer(),
          vacationReplacement.getReplacement(), startDate, endDate,
          startDate, endDate, startDate, endDate,
          ((CoverageVacationReplacement) vacationReplacement).getCoverage(), id};

      result = (List) getHibernateTemplate()
          .find(
              hsql.toString(), cov_parameters);
    }

    if (result != null && result.size() >= 1)
    {
      return true;
    }// end if block

    return false;
  }
}
