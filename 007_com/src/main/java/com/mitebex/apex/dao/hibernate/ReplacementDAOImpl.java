/*
 * Persists, deletes and looks up vacation replacements through Spring's Hibernate template, with
 * every query string taken from the STRINGS table that a static block fills by passing each entry
 * through decode when the class loads. The name lookup tries one query and falls back to a second,
 * the two list methods wrap their results in sorted sets, and the long-id delete loads the entity
 * with a parameterized query before deleting it. The String-id delete parses its argument and
 * delegates to the long version, and checkIfReplacementExists runs a general query and, for
 * coverage replacements only, a second one.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ReplacementDAO;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * ReplacementDAOImpl
 * This DAO provides the data access component of the replacement Objects
 * to the database 
 */
public class ReplacementDAOImpl extends HibernateDaoSupport implements  ReplacementDAO {



	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ReplacementDAO#saveOrUpdateVacationReplacement(com.mitebex.apex.model.vacationReplacements.VacationReplacement)
	 */
	@Override
	public void saveOrUpdateVacationReplacement(VacationReplacement vacationReplacement) {
		// saveOrUpdate inserts a transient object or updates a persistent one, so callers use this
		// one method for both new and edited replacements.
		this.getHibernateTemplate().saveOrUpdate(vacationReplacement);
	}

	@Override
	public void deleteVacationReplacement(VacationReplacement vacationReplacement) {
		
		this.getHibernateTemplate().delete(vacationReplacement);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ReplacementDAO#getAllGlobalVacationReplacements()
	 */
	@Override
	public Collection<GlobalVacationReplacement> getAllGlobalVacationReplacements() {
		StringBuffer qry = new StringBuffer();
		qry.append(STRINGS[6]);
		// TreeSet orders the results by the elements' natural ordering and keeps only one of any
		// elements that compare equal, so the result elements must be Comparable.
		return new TreeSet<GlobalVacationReplacement>(getHibernateTemplate().find(qry.toString()));
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ReplacementDAO#getAllCoverageVacationReplacements()
	 */
	@Override
	public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacements() {
		StringBuffer qry = new StringBuffer();
		qry.append(STRINGS[3]);
		return new TreeSet<CoverageVacationReplacement>(getHibernateTemplate().find(qry.toString()));
	}
	
	public void deleteVacationReplacement(long vacationReplacementId)
	{
		StringBuffer qry = new StringBuffer();
		qry.append(STRINGS[2]);
		// The id is boxed to Long as the single positional parameter; only the first row found is
		// deleted, and nothing happens when no row matches.
		List results = getHibernateTemplate().find(qry.toString(), Long.valueOf(vacationReplacementId));
		if(results != null && !results.isEmpty() && results.get(0) != null) 
		{
			Object delVR = results.get(0);
			this.getHibernateTemplate().delete(delVR);
		}		
	}

	@Override
	public void deleteVacationReplacement(String vacationReplacementId) {
		// Long.parseLong throws NumberFormatException for a null or non-numeric id before any
		// query runs.
		long vrId = Long.parseLong(vacationReplacementId);
		deleteVacationReplacement(vrId);
		
	}

	@Override
	public VacationReplacement getVacationReplacementByName(String name) {
		StringBuffer qry = new StringBuffer();
		qry.append(STRINGS[5]);		
		List replacements = getHibernateTemplate().find(qry.toString(), name);		
		
		// Falls back to the second query when the first finds nothing or its first row is null;
		// the fallback result replaces the first list entirely.
		if(replacements == null || replacements.size() < 1 || replacements.get(0) == null)
		{
			qry = new StringBuffer();
			qry.append(STRINGS[4]);
			List globRepl = getHibernateTemplate().find(qry.toString(), name);
			replacements = globRepl;
		}
		if(replacements != null && replacements.size() >= 1)
		{
			return (VacationReplacement) replacements.get(0);			
		}
		else
		{
			return null;
		}		
		
	}

	@Override
	public VacationReplacement getVacationReplacmentsById(long id) {
		// HibernateTemplate.get returns null rather than throwing when no row has this id.
		return (VacationReplacement)this.getHibernateTemplate().get(VacationReplacementImpl.class, Long.valueOf(id));
	}

	@Override
	public boolean checkIfReplacementExists(VacationReplacement vacationReplacement, Long id) {
		List replacementByVacationer = null;
		StringBuffer qry = new StringBuffer();

		qry.append(STRINGS[1]);

		// The array order must match the positional placeholders in the query: vacationer,
		// replacement, period start, period end, then the id.
		Object[] paramValues = new Object[] {
				vacationReplacement.getVacationer(),
				vacationReplacement.getReplacement(),
				vacationReplacement.getReplacementPeriod().getStartDate(),
				vacationReplacement.getReplacementPeriod().getEndDate(), id};

		replacementByVacationer = getHibernateTemplate().find(qry.toString(), paramValues);
		
		if (replacementByVacationer != null
				&& replacementByVacationer.size() >= 1) {
			return true;
		} else {
			qry = new StringBuffer();
			// Only coverage replacements get the second check; for other types the first result,
			// already known to be empty or null, is tested again below and the method returns
			// false.
			if(vacationReplacement.getType().equals(VacationReplacementCategory.COVERAGE))
			{
				qry.append(STRINGS[0]);

				// The cast holds only because the type was checked as COVERAGE just above; the
				// coverage value sits between the period end and the id.
				paramValues = new Object[] {
						vacationReplacement.getVacationer(),
						vacationReplacement.getReplacement(),
						vacationReplacement.getReplacementPeriod().getStartDate(),
						vacationReplacement.getReplacementPeriod().getEndDate(),
						((CoverageVacationReplacement)vacationReplacement).getCoverage(),id};
				replacementByVacationer = getHibernateTemplate().find(qry.toString(), paramValues);
				
			}
			if (replacementByVacationer != null
					&& replacementByVacationer.size() >= 1) {
				return true;
			} else {
				return false;
			}

		}

	}
	
	private static final String[] STRINGS = new String[7];

	static {
		// encoded query strings, decoded once at class load
		String[] encoded = { "", "", "", "", "", "", "", };
		// Each slot is decoded once here, so all methods reuse the same interned strings.
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with a rotating five-value key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position modulo 5; for example, index 7 gives 7 % 5 = 2 and so key
			// 35. XORing twice with the same key restores the original character.
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 4;
				break;
			default:
				key = 80;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
