/*
 * Hibernate data access for team templates: get, merge, save, hard delete, a total count and a
 * count per owner. It also finds the templates that list a recipient as a member and checks,
 * case-insensitively, whether a name is already in use within an organization. Null arguments to
 * save and delete raise an exception carrying a logged message before Hibernate is called.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.TeamTemplate;
import com.mitebex.apex.model.TeamTemplateImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class TeamTemplateDAOImpl extends HibernateDaoSupport implements TeamTemplateDAO {
	
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	private static final String QUERY_TEAM_TEMPLATE_COUNT = 
        "select count(d) from " + TeamTemplateImpl.class.getName() + " d";

	private static final String QUERY_TEAM_TEMPLATE_COUNT_FOR_PERSON =
		"select count(d) from " + TeamTemplateImpl.class.getName() + " d where d.owner = ?";
	
	/**
	 * elements() tests membership in each template's members collection; the recipient is bound as
	 * the single positional parameter.
	 */
	private static final String QUERY_TEAM_TEMPLATE_BY_RECIPIENT =
        "from " + TeamTemplateImpl.class.getName() + " as template where ? in elements(template.members)";


    /**
     * Names are compared after lower(), so 'Ops' and 'ops' clash. The id test lets a template keep
     * its own name, and the organization is reached through the template's owner.
     */
    private static final String CHECK_TEAM_TEMPLATE_NAME_EXIST =
			" select count(t) "
		+	" from com.mitebex.apex.model.TeamTemplateImpl t"
		+	" where t.id != :id "
		+   " and lower(t.name) = lower(:targetName)"
		+   " and t.owner.organization.id = :orgId";

	@Override
	public TeamTemplate getTeamTemplate(long teamTemplateId) {
		return (TeamTemplate)getHibernateTemplate().get(TeamTemplateImpl.class, teamTemplateId);
	}

	/**
	 * Merges the given team template into the current session and returns the merged instance.
	 */
	@Override
	public TeamTemplate mergeTeamTemplate(TeamTemplate unmergedTeamTemplate)
	{
		return getHibernateTemplate().merge(unmergedTeamTemplate);
		
	}
	
	/**
	 * Saves or updates the TeamTemplate object.
	 */
	@Override
	public void saveOrUpdateTeamTemplate(final TeamTemplate t) {
		if(t == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(
					getLogProxy().logString(LogMessages.INVALID_TEAMT_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(t);
	}
	
	/**
	 * Deletes the TeamTemplate passed in from the DB.
	 */
	@Override
	public void deleteTeamTemplate(TeamTemplate teamTemplate) {
		if(teamTemplate == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(
					getLogProxy().logString(LogMessages.INVALID_TEAMT_REMOVE));
		}
		// This is a real row delete, unlike the soft delete used for teams.
		getHibernateTemplate().delete(teamTemplate);
	}
	
	@Override
	public int getTeamTemplateCount() {
        Query query = this.getSession().createQuery(QUERY_TEAM_TEMPLATE_COUNT);
        
        return ((Long) query.uniqueResult()).intValue();
	}
	

	@Override
	public int getTeamTemplateCount(Person person) {
        Query query = this.getSession().createQuery(QUERY_TEAM_TEMPLATE_COUNT_FOR_PERSON);
		// Positional index 0 binds the owner compared in the where clause.
		query.setParameter(0, person);
        return ((Long) query.uniqueResult()).intValue();
	}

	@Override
	public void removeRecipientFromTeamTemplates(GroupableRecipient recipient)
	{
		// Members are removed in memory only and no save is issued here. The change reaches the
		// database only if the loaded templates are still attached to a session that is later
		// flushed.
		List<TeamTemplate> templates = getTeamTemplates(recipient);
		
		for(TeamTemplate template : templates)
		{
			template.removeMember(recipient);
		}
		
	}
	
	@Override
	public List<TeamTemplate> getTeamTemplates(GroupableRecipient recipient)
	{
		return (List) getHibernateTemplate().find(QUERY_TEAM_TEMPLATE_BY_RECIPIENT, recipient);
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}

	@Override
	public boolean checkIfTeamTemplateNameInUse(long teamTeamplateId, String targetName, long orgId){
		
		Query q = this.getSession().createQuery(CHECK_TEAM_TEMPLATE_NAME_EXIST);
		// createQuery does not execute anything, so an empty name throws before any parameter is
		// bound or the database is queried.
		if ( StringUtility.isEmptyString(targetName) ) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_TARGET_NAME));
		}
		q.setParameter("targetName", targetName);
		q.setParameter("id", teamTeamplateId);
		q.setParameter("orgId", orgId);
		
		Long result = (Long) q.uniqueResult();
		// A null count is treated as not in use. A count of 1 or more means another template in
		// the organization already has this name.
		if((result == null) || (result < 1)){
			return false;
		} else {
			return true;
		}
	}
	
}
