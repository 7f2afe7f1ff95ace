/*
 * Stores, deletes and looks up vacation replacements through Spring's HibernateTemplate and named
 * queries. Replacements are either global or coverage. Lookup by name tries the global entity
 * first and falls back to coverage, and the overlap check works the same way for coverage types.
 * checkIfReplacementExists takes the id of a replacement to leave out, so an edited replacement is
 * not reported as overlapping itself. Several methods read through getSession, so they need a
 * Hibernate session from the Spring support class.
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

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Replacement Data Access Object methods
 * 
 */
public class ReplacementDAOImpl
    extends HibernateDaoSupport
    implements ReplacementDAO
{

    @Override
    @SuppressWarnings("unchecked")
    public void saveOrUpdateVacationReplacement(VacationReplacement vacationRepl)
    {
        // saveOrUpdate inserts when the object has no identifier yet, and updates it otherwise.
        getHibernateTemplate().saveOrUpdate(vacationRepl);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deleteVacationReplacement(VacationReplacement vacationRepl)
    {
        getHibernateTemplate().delete(vacationRepl);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements()
    {
        StringBuffer hsql = new StringBuffer();
        hsql
            .append("from com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl");

        List<GlobalVacationReplacement> resultList = getHibernateTemplate().find(hsql.toString());
        // The TreeSet sorts by the elements' natural order, so the entity must be Comparable, and
        // entries that compare as equal are kept only once.
        return new TreeSet<GlobalVacationReplacement>(resultList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements()
    {
        StringBuffer hsql = new StringBuffer();
        hsql
            .append("from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement");

        // The query names the interface, which HQL resolves polymorphically to every mapped class
        // that implements it.
        List<CoverageVacationReplacement> resultList = getHibernateTemplate().find(hsql.toString());
        return new TreeSet<CoverageVacationReplacement>(resultList);
    }

    @Override
    public Collection<Long> getAllReplacementIDsInOrg(long orgId)
    {
        // QUERY_ALL_REPLACEMENTS is defined in the Hibernate mapping; its orgId parameter is bound
        // as a Long object.
        Query q = getSession().getNamedQuery("QUERY_ALL_REPLACEMENTS");
        q.setParameter("orgId", Long.valueOf(orgId));
        return q.list();
    }

    @SuppressWarnings("unchecked")
    public void deleteVacationReplacement(long id)
    {
        StringBuffer hsql = new StringBuffer();
        hsql
            .append("from com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl"
                + " WHERE id = ?");

        // Loading first makes an unknown id a no-op instead of an error; only the first row
        // returned is deleted.
        List<VacationReplacement> result = getHibernateTemplate().find(hsql.toString(),
            Long.valueOf(id));

        if (result != null && !result.isEmpty() && result.get(0) != null)
        {
            getHibernateTemplate().delete(result.get(0));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deleteVacationReplacement(String input_id)
    {
        // A non-numeric id throws NumberFormatException before the database is touched.
        long id = Long.parseLong(input_id);
        deleteVacationReplacement(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public VacationReplacement getVacationReplacementByName(String name)
    {
        StringBuffer hsql = new StringBuffer();
        hsql
            .append("from com.mitebex.apex.model.vacationReplacements."
                + "GlobalVacationReplacementImpl WHERE name = ?");

        // Global replacements win: if both kinds have the name X, the global one is returned and
        // the coverage table is never queried.
        List<VacationReplacement> result = getHibernateTemplate().find(hsql.toString(), name);
        if (result == null || result.size() < 1 || result.get(0) == null)
        {
            hsql = new StringBuffer();
            hsql
                .append("from com.mitebex.apex.model.vacationReplacements."
                    + "CoverageVacationReplacementImpl WHERE name = ?");

            result = getHibernateTemplate().find(hsql.toString(), name);
        }

        // Null when neither kind has the name.
        if (result == null || result.size() < 1)
        {
            return null;
        }
        else
        {
            return result.get(0);
        }
    }

    @Override
    public VacationReplacement getVacationReplacementByExternalKey(long orgId, String externalKey)
    {
        // uniqueResult returns null when no row matches and throws Hibernate's
        // NonUniqueResultException when more than one does.
        Query q = getSession().getNamedQuery("QUERY_VACATION_BY_EXTERNAL_KEY");
        q.setParameter("orgId", orgId);
        q.setParameter("externalKey", externalKey);
        // NB: this should never return anything other than 0 or 1 logically
        return (VacationReplacement) q.uniqueResult();
    }

    @Override
    public VacationReplacement getVacationReplacmentsById(long replacmentId)
    {
        // get returns null rather than throwing when no row has this id.
        return (VacationReplacement) getHibernateTemplate().get(VacationReplacementImpl.class, Long.valueOf(replacmentId));
    }

    @Override
    public boolean isVacationerInGroup(long vacationerId, long groupId)
    {
        Query q = getSession().getNamedQuery("QUERY_IS_USER_IN_GROUP");
        q.setParameter("memberId", Long.valueOf(vacationerId));
        q.setParameter("groupId", Long.valueOf(groupId));
        // Expects the named query to return a single Long count; any count above zero means the
        // person is a member.
        return ((Long) q.uniqueResult()).longValue() > 0;
    }

    /**
     * Get all of the VacationReplacements in the system by the vacationer, and by the replacement
     * user. If an overlapping replacement is found which was not explicitly excluded by ID, then
     * return true, else return false
     * 
     * @param vacationReplacement
     * @param id replacement id
     * @return boolean
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean checkIfReplacementExists(VacationReplacement vacationReplacement, Long id)
    {
        List<VacationReplacement> result = null;
        StringBuffer hsql = new StringBuffer();

        // Each existing period s..e is compared with the new period S..E by three tests joined
        // with or: s..e contains S..E, s falls in [S, E), or e falls in (S, E]. For example, with
        // the new period on days 10 to 20, an existing 5 to 12 matches the third test. An existing
        // 20 to 25 matches none, so periods that only touch at an end do not count.
        hsql
            .append("from com.mitebex.apex.model.vacationReplacements."
                + "GlobalVacationReplacementImpl "
                + "WHERE vacationer = ? AND replacement = ? AND "
                + "((replacementPeriod.startDate <= ? AND replacementPeriod.endDate >= ? ) OR "
                + "( replacementPeriod.startDate >= ? AND replacementPeriod.startDate < ? ) OR "
                + "( replacementPeriod.endDate > ? AND replacementPeriod.endDate <= ? )) "
                + "AND id != ?");

        Date startDate = vacationReplacement.getReplacementPeriod().getStartDate();
        Date endDate = vacationReplacement.getReplacementPeriod().getEndDate();

        // The order must follow the question marks: vacationer, replacement, start and end three
        // times, then the id to leave out.
        Object[] parameters = new Object[]{vacationReplacement.getVacationer(), vacationReplacement
            .getReplacement(), startDate, endDate, startDate, endDate, startDate, endDate, id};

        // Any matching global replacement counts, whatever the type of the one being checked.
        result = getHibernateTemplate().find(hsql.toString(), parameters);

        if (result != null && result.size() >= 1)
        {
            return true;
        }
        else
        {

            hsql = new StringBuffer();

            // Only coverage types get this second check, which also requires the same coverage.
            // The cast relies on COVERAGE replacements being CoverageVacationReplacement
            // instances.
            if (vacationReplacement.getType().equals(VacationReplacementCategory.COVERAGE))
            {
                hsql
                    .append("from com.mitebex.apex.model.vacationReplacements."
                        + "CoverageVacationReplacementImpl  "
                        + "WHERE vacationer = ? AND replacement = ? AND "
                        + "((replacementPeriod.startDate <= ? AND replacementPeriod.endDate >= ? ) OR "
                        + "( replacementPeriod.startDate >= ? AND replacementPeriod.startDate < ? ) OR "
                        + "( replacementPeriod.endDate > ? AND replacementPeriod.endDate <= ? )) "
                        + "AND coverage = ? AND id != ?");

                startDate = vacationReplacement.getReplacementPeriod().getStartDate();
                endDate = vacationReplacement.getReplacementPeriod().getEndDate();

                Object[] cov_parameters = new Object[]{vacationReplacement.getVacationer(),
                    vacationReplacement.getReplacement(), startDate, endDate, startDate, endDate,
                    startDate, endDate,
                    ((CoverageVacationReplacement) vacationReplacement).getCoverage(), id};

                result = getHibernateTemplate().find(hsql.toString(), cov_parameters);
            }

            // For non-coverage types result is still the empty global result here, so the method
            // returns false.
            if (result != null && result.size() >= 1)
            {
                return true;
            }
        }
        return false;
    }
}
