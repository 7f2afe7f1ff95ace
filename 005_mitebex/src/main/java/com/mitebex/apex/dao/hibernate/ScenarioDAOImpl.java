/*
 * Stores and queries messaging scenarios and their related records (schedules, fast-access
 * entries, observers, recipients, responses, predicates) through Spring's Hibernate support. Read
 * methods either pass one bound value to a fixed HQL string through the template or build a Query
 * on the current session when they need named or several parameters. Lists meant for a user check
 * that person's role first and fall back to an organization-wide list for company-level users.
 * Writes take two calls: an attach method binds an object to the session, merging when the session
 * already holds a copy, and returns the instance to keep using; a later persist method flushes all
 * pending changes and clears the session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioImpl;
import com.mitebex.apex.model.messaging.ScenarioObserver;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioPredicateImpl;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.ScheduledScenario;
import com.mitebex.apex.model.search.ScenarioPredicateSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScenarioDAOImpl 
	extends 
		HibernateDaoSupport 
	implements
		ScenarioDAO 
{
	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Appended after a where clause to keep only rows whose visible flag is 'Y'; the variants
	 * named IGNORE_VISIBILITY leave it out, so they return hidden scenarios as well.
	 */
	private static final String QUERY_VISIBLE = "and scen.visible = 'Y'";
	
	private static final String QUERY_FROM  = "from com.mitebex.apex.model.messaging.ScenarioImpl scen";
	private static final String QUERY_FROM_FAST_ACCESS = "from com.mitebex.apex.model.messaging.FastAccessScenarioImpl fast";
	private static final String QUERY_FROM_SCHEDULED_SCENARIO = "from com.mitebex.apex.model.messaging.ScheduledScenario sched";            
	private static final String QUERY_WHERE_ORG = " where scen.organization = ?";
	private static final String QUERY_ORDER = " order by scen.name";
	private static final String QUERY_SCHED_ORDER = " order by sched.scenario.name";
	
	/**
	 * Positional parameters: the organization is bound at index 0 and the exact name at index 1 in
	 * getScenarioByName.
	 */
	private static final String QUERY_SCENS_BY_SCEN_ORG = QUERY_FROM + QUERY_WHERE_ORG + " and scen.name = ?";
	
	private static final String QUERY_ALL_SCEN = QUERY_FROM + " where scen.visible = 'Y' " + QUERY_ORDER;
	private static final String QUERY_ORG_SCEN = QUERY_FROM + QUERY_WHERE_ORG + QUERY_VISIBLE + QUERY_ORDER;
	private static final String QUERY_ORG_SCEN_IGNORE_VISIBLILITY = QUERY_FROM + QUERY_WHERE_ORG + QUERY_ORDER;
	private static final String QUERY_MSG_DMN_SCEN = QUERY_FROM + " where scen.messageDomain = ?" + QUERY_ORDER;
	private static final String QUERY_BY_SUPERVISOR = QUERY_FROM + " where ? in elements(scen.supervisors) " + QUERY_VISIBLE + QUERY_ORDER;
	private static final String QUERY_BY_SUPERVISOR_IGNORE_VISIBILITY = QUERY_FROM + " where ? in elements(scen.supervisors) " + QUERY_ORDER;
    /**
     * The :roles parameter takes a collection of groups. A scenario qualifies when any of its
     * observers is one of those groups with launch rights. Distinct removes the repeated rows the
     * join yields when several observers match.
     */
    private static final String  QUERY_LAUNCHABLE_SCENARIOS  = "select distinct scen from com.mitebex.apex.model.messaging.ScenarioImpl scen " +
			"inner join scen.observers as observer where observer.observerGroup in (:roles) and observer.canLaunch = 'Y' " +
			"and scen.visible = 'Y' order by scen.name";
	/**
	 * Same shape as the launchable query, but it checks the test flag instead of the launch flag.
	 */
	private static final String QUERY_TESTABLE_SCENARIOS = "select distinct scen from com.mitebex.apex.model.messaging.ScenarioImpl scen " +
			 "inner join scen.observers as observer where observer.observerGroup in (:roles) and observer.canTest = 'Y' " +
			 "and scen.visible = 'Y' order by scen.name"; 
	
	/**
	 * Both conditions must hold: :user is among the scenario's supervisors, and one of the :roles
	 * groups observes it with launch rights.
	 */
	private static final String QUERY_LAUNCHABLE_SUPERVISED_SCENARIOS = "select distinct scen from com.mitebex.apex.model.messaging.ScenarioImpl scen inner join scen.observers as observer " +
			"where :user in elements(scen.supervisors) and observer.observerGroup in (:roles) and observer.canLaunch = 'Y' and scen.visible = 'Y' order by scen.name";
	/**
	 * The owner is bound by position, and entries come back in fast-access number order.
	 */
	private static final String QUERY_FOR_FAST_ACCESS = QUERY_FROM_FAST_ACCESS + " where owner = ? " + " order by fast.fastAccessNumber ";
	private static final String QUERY_ORG_SCHED_SCEN = "select sched from com.mitebex.apex.model.messaging.ScheduledScenario sched inner join sched.scenario as scen " + 
			" where scen.organization = ?" + QUERY_SCHED_ORDER;
	
	/**
	 * Joins each schedule to its scenario's observers and keeps those where a :roles group may
	 * launch; results are ordered by scenario name.
	 */
	private static final String QUERY_FOR_SCHEDULED_SCENARIOS = "select sched from com.mitebex.apex.model.messaging.ScheduledScenario sched inner join sched.scenario as scen " +
	"inner join scen.observers as observer where observer.observerGroup in (:roles) and observer.canLaunch = 'Y' " +  QUERY_SCHED_ORDER;
	
	
	/**
	 * Finds scenarios through the recipient link entity rather than through the scenario;
	 * :recipient is bound in getScenariosByRecipient.
	 */
	private static final String QUERY_SCENARIOS_BY_RECIPIENT  =
            " select distinct sr.scenario " +
            " from com.mitebex.apex.model.messaging.ScenarioRecipientImpl as sr " +
            " where sr.recipient = :recipient ";
	
	/**
	 * Base of the query built in findScenarios. Its single positional parameter is the
	 * organization, which is always the first entry in the parameter list.
	 */
	final String QUERY_SCENARIOS_SEARCH_SELECT = "select distinct scenario " +
			"from com.mitebex.apex.model.messaging.ScenarioImpl scenario  " +
			"  where scenario.visible = 'Y'  " +
			"  and scenario.organization = ? ";
	/**
	 * Added only for a user who is not a company admin; the person parameter follows the
	 * organization. A scenario passes when one of its launch-enabled observers is among that
	 * person's administrative groups.
	 */
	final String QUERY_SCENARIOS_SEARCH_CAN_INITIATE = "and exists " +
			"(select 1 " +
			"from com.mitebex.apex.model.messaging.ScenarioObserverImpl observer, " +
			"com.mitebex.apex.model.PersonImpl person    " +
			"where observer.scenario = scenario    " +
			"and observer.canLaunch = 'Y'    " +
			"and person = ?    " +
			"and observer.observerGroup in elements(person.administrativeGroups) " +
			") ";
	
	/**
	 * Each predicate criterion uses this clause and the list clause together and adds two
	 * parameters for each: the predicate name, then the value (wildcarded here for like).
	 */
	final String QUERY_SCENARIOS_SEARCH_TEXT_PREDICATE = "exists " +
			"(select 1 from com.mitebex.apex.model.messaging.ScenarioPredicateTextValue predValue     " +
			"where predValue.scenarioPredicate.scenario = scenario    " +
			"and predValue.scenarioPredicate.messageDomainPredicate.predicate.name = ?    " +
			"and predValue.textValue like ? )";
	/**
	 * Matches a list-valued predicate by plain equality, so it receives the value without the
	 * wildcards added for the text clause.
	 */
	final String QUERY_SCENARIOS_SEARCH_LIST_PREDICATE = "exists " +
			"(select 1 from com.mitebex.apex.model.messaging.ScenarioPredicateListValue predValue     " +
			"where predValue.scenarioPredicate.scenario = scenario    " +
			"and predValue.scenarioPredicate.messageDomainPredicate.predicate.name = ?    " +
			"and predValue.predicateListValue.value = ? )";	

    /**
     * Throws for null. saveOrUpdate makes the object persistent. If it fails with a Spring
     * data-access exception, for example because the session already holds another instance with
     * the same id, merge copies the state onto the session's instance and returns that instance.
     * Callers must keep using the returned object, which may not be the argument.
     */
    @Override
	public Scenario attachScenario( Scenario scenario )
	{
		if ( scenario == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_PERSIST));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(scenario);
		}
		catch (DataAccessException e)
		{
			scenario = (Scenario) getHibernateTemplate().merge(scenario);
		}
		
		return scenario;
	}
	
    @Override
	public void deleteScenario( Scenario scenario )
	{
		getHibernateTemplate().delete( scenario );
	}
    
    @Override
	public void deleteScheduledScenario( ScheduledScenario scheduledScenario )
	{
		getHibernateTemplate().delete( scheduledScenario );
	}
	
    /**
     * Every visible scenario across all organizations, sorted by name.
     */
    @Override
	public List<Scenario> getAllScenarios()
	{
		return getHibernateTemplate().find(QUERY_ALL_SCEN);
	}
	
    /**
     * Visible scenarios of one organization. The role checks below also use this as their
     * organization-wide fallback.
     */
    @Override
	public List<Scenario> getScenariosByOrganization(Organization organization)
	{
		return getHibernateTemplate().find(QUERY_ORG_SCEN, organization);		
	}

    @Override
	public List<Scenario> getIgnoreVisibilityScenariosByOrganization(Organization organization)
	{
		return getHibernateTemplate().find(QUERY_ORG_SCEN_IGNORE_VISIBLILITY, organization);		
	}
	
    @Override
	public List<Scenario> getScenariosByMessageDomain(MessageDomain messageDomain)
	{
		return getHibernateTemplate().find(QUERY_MSG_DMN_SCEN, messageDomain);
	}
	
    /**
     * get returns null when no row has the id, so the message domain is only initialized for a
     * found scenario. Hibernate.initialize loads it now instead of leaving a lazy proxy that would
     * need an open session when first read.
     */
    @Override
	public Scenario getScenarioById(long scenarioId)
	{
		Scenario scenarioResult = ((Scenario) getHibernateTemplate().get(ScenarioImpl.class, Long.valueOf(scenarioId)));
		
		if (scenarioResult != null)
		{
			Hibernate.initialize(scenarioResult.getMessageDomain());
		}
		
		return scenarioResult;
	}
	
    /**
     * Both arguments are required. No match returns null, one match returns that scenario, and two
     * or more throw, because the name must pick out a single scenario in the organization.
     */
    @Override
	public Scenario getScenarioByName(Organization organization, String name)
	{
		if (organization == null || name == null)
		{
			throw (new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_DMOMAIN)));
		}
			
        // Built on the session directly so the organization can be bound as an entity at position
        // 0 and the name as a plain value at position 1.
        Query query = getSession().createQuery(QUERY_SCENS_BY_SCEN_ORG);
        
        query.setEntity(0, organization);
        query.setParameter(1, name);
        
        List results = query.list();
        if (results.size() == 0)
        {
        	return null;
        }
        
        if (results.size() == 1)
        {
        	return ((Scenario) results.get(0));
		}
        
		throw (new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA)));
	}

    /**
     * A person with the COMPANY role gets every visible scenario of their organization. Anyone
     * else gets only the visible scenarios that list them as a supervisor.
     */
    @Override
	public List<Scenario> getSupervisedScenarios(Person supervisor)
	{
//		If a supervisor has the role COMPANY then they can see all scenarios in their organization
		if (supervisor.hasRole("COMPANY"))
		{
			Organization organization = supervisor.getOrganization();
			return (getScenariosByOrganization(organization));
		}
		
		return (getHibernateTemplate().find(QUERY_BY_SUPERVISOR, supervisor));		
	}
	
    /**
     * Same role split as getSupervisedScenarios, but hidden scenarios are included on both paths.
     */
    @Override
	public List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person supervisor)
    {
//      If a supervisor has the role COMPANY then they can see all scenarios in their organization
        if (supervisor.hasRole("COMPANY"))
        {
            Organization organization = supervisor.getOrganization();
            return (getIgnoreVisibilityScenariosByOrganization(organization));
        }
        
        return (getHibernateTemplate().find(QUERY_BY_SUPERVISOR_IGNORE_VISIBILITY, supervisor));      
    }
	
    /**
     * Company admins are passed to getSupervisedScenarios, so whether they get the
     * organization-wide list still depends on the COMPANY role check there. Anyone else must be a
     * supervisor of the scenario and also have one of their administrative groups observing it
     * with launch rights.
     */
    @Override
	public List<Scenario> getLaunchableSupervisedScenarios(Person supervisor)
	{
//		For company admins just return all the scenarios they supervise.
		if (supervisor.isCompanyAdmin()){
			return getSupervisedScenarios(supervisor);
		}
		//If not a "company admin" see if they are supervisors and have the ability to launch either individually or 
		//through one or more supervised groups
		Query query = getSession().createQuery(QUERY_LAUNCHABLE_SUPERVISED_SCENARIOS);
		query.setParameter("user", supervisor);
        query.setParameterList("roles", supervisor.getAdministrativeGroups());		
        return query.list();
	}
	
    /**
     * Returns each scenario at most once, even when the recipient is linked to it several times.
     */
    @Override
	public List<Scenario> getScenariosByRecipient(GroupableRecipient recipient){
        Query query = getSession().createQuery(QUERY_SCENARIOS_BY_RECIPIENT);
        query.setParameter("recipient", recipient);
        return query.list();
    }
	
	
	 /**
     * @return the visible scenarios the user may launch
     */
    @Override
	public List<Scenario> getLaunchableScenarios(Person user) {
        // Company admins get the whole visible organization list, with no observer check.
        if (user.isCompanyAdmin()) {
            Organization organization = user.getOrganization();
            return getScenariosByOrganization(organization);
        }
        Query query = getSession().createQuery(QUERY_LAUNCHABLE_SCENARIOS);
        query.setParameterList("roles", user.getAdministrativeGroups());
        return query.list();
    }
	
    @Override
	public List<Scenario> getTestableScenarios(Person user) {
        if (user.isCompanyAdmin()) {
            Organization organization = user.getOrganization();
            return getScenariosByOrganization(organization);
        }
        Query query = getSession().createQuery(QUERY_TESTABLE_SCENARIOS);
        query.setParameterList("roles", user.getAdministrativeGroups());
        return query.list();
    }
	
    /**
     * Builds one HQL string and a parallel list of positional parameters, always appending to both
     * in the same order so each ? lines up with its value. Example: a user who is not a company
     * admin, with two predicate criteria under ANY logic, gives [organization, user, name1, wild1,
     * name1, raw1, name2, wild2, name2, raw2] and a predicate block shaped "and ( ( text or list )
     * or ( text or list ) )".
     */
    @Override
	public List<Scenario> findScenarios(Organization organization, SearchCriteria searchCriteria, Person user)
	{
		// The organization is required because it is always the first bound parameter.
		if (organization == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_ORG));
		}
		
		// create our query string and then fill in and parameters
		ArrayList parameters = new ArrayList();
		String queryString = QUERY_SCENARIOS_SEARCH_SELECT;
		parameters.add(organization);
		
		// A null user or a company admin skips the launch-rights clause and gets every matching
		// visible scenario of the organization.
		if (user != null && !user.isCompanyAdmin()) {
		    queryString += QUERY_SCENARIOS_SEARCH_CAN_INITIATE;
	        parameters.add(user);
		}
		
		// The opening text also marks emptiness: while the string still equals it, no criterion
		// has been added. So no joiner is written before the first criterion, and at the end
		// nothing is appended at all.
		String predicatesString = "and ( ";
		// searchCriteria is dereferenced without a check, so it must not be null. Only criteria of
		// the scenario-predicate type add clauses; other types are skipped.
		for (SearchCriterion searchCriterion : searchCriteria.getSearchCriterion())
		{
			if (searchCriterion.getSearchCriterionType() == SearchCriterionType.SCENARIO_PREDICATE)
			{
				ScenarioPredicateSearchCriterionImpl predicateSearchCriterion = (ScenarioPredicateSearchCriterionImpl) searchCriterion;
				
				if (!predicatesString.equals("and ( "))
				{
					// Criteria are joined with or under ANY logic and with and for every other
					// logic value.
					if (searchCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ANY)
					{
						predicatesString += " or ";
					}
					else
					{
						predicatesString += " and ";
					}
				}
				
				predicatesString += " ( ";
				
				String value = predicateSearchCriterion.getPredicateValue();
				
				// Adds wildcards for like. For example, abc becomes abc% for begins-with, %abc%
				// for contains and %abc for ends-with; any other operator leaves abc unchanged,
				// giving an exact like match.
				if (predicateSearchCriterion.getOperator() == SearchType.BEGINS_WITH)
				{
					value = value + "%";
				}
				else if (predicateSearchCriterion.getOperator() == SearchType.CONTAINS)
				{
					value = "%" + value + "%";
				}
				else if (predicateSearchCriterion.getOperator() == SearchType.ENDS_WITH)
				{
					value = "%" + value;
				}
				
				predicatesString += QUERY_SCENARIOS_SEARCH_TEXT_PREDICATE;
				parameters.add(predicateSearchCriterion.getPredicateName());
				parameters.add(value);
				
				
				// Either a text value or a list value of the named predicate satisfies the
				// criterion.
				predicatesString += " or ";
				
				predicatesString += QUERY_SCENARIOS_SEARCH_LIST_PREDICATE;
				parameters.add(predicateSearchCriterion.getPredicateName());
				// The list clause gets the value as entered, without the wildcards.
				parameters.add(predicateSearchCriterion.getPredicateValue());
				
				predicatesString += " ) ";
			}
		}
		// The closing parenthesis and the whole block are added only when at least one criterion
		// contributed.
		if (!predicatesString.equals("and ( "))
		{
			predicatesString += " ) ";
			queryString += predicatesString;
		}
		
		Query query = getSession().createQuery(queryString);
		
		// fill in the paramateres
		int index = 0;
		// Positions are counted from 0, in the same order the parameters were collected.
		for (Object param : parameters)
		{
			query.setParameter(index++, param);
		}
		
		return (query.list());
	}

    /**
     * Returns null when no predicate has the id.
     */
    @Override
	public ScenarioPredicate getScenarioPredicateById(long id) {
		return ((ScenarioPredicate)getHibernateTemplate().get(ScenarioPredicateImpl.class, Long.valueOf(id)));
	}
	
	// DAO loader methods
    @Override
	public void persistScenario( Scenario scenario )
	{
		if ( scenario == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_PERSIST));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
    /**
     * Same save-or-merge pattern as attachScenario; keep the returned instance.
     */
    @Override
	public FastAccessScenario attachFastAccessScenario( FastAccessScenario fastAccessScenario )
	{
		if ( fastAccessScenario == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_FAST));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(fastAccessScenario);
		}
		catch (DataAccessException e)
		{
			fastAccessScenario = (FastAccessScenario) getHibernateTemplate().merge(fastAccessScenario);
		}
		
		return fastAccessScenario;
	}
	
    /**
     * Same save-or-merge pattern; null is rejected with the fast-access message text.
     */
    @Override
	public ScenarioObserver attachScenarioObserver( ScenarioObserver scenarioObserver )
	{
		if ( scenarioObserver == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_FAST));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(scenarioObserver);
		}
		catch (DataAccessException e)
		{
			scenarioObserver = (ScenarioObserver) getHibernateTemplate().merge(scenarioObserver);
		}
		
		return scenarioObserver;
	}
	
    /**
     * Same save-or-merge pattern as attachScenario.
     */
    @Override
	public ScenarioRecipient attachScenarioRecipient( ScenarioRecipient scenarioRecipient )
	{
		if ( scenarioRecipient == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_REC));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(scenarioRecipient);
		}
		catch (DataAccessException e)
		{
			scenarioRecipient = (ScenarioRecipient) getHibernateTemplate().merge(scenarioRecipient);
		}
		
		return scenarioRecipient;
	}
	
    /**
     * Same save-or-merge pattern as attachScenario.
     */
    @Override
	public ScenarioResponse attachScenarioResponse( ScenarioResponse scenarioResponse )
	{
		if ( scenarioResponse == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_RES));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(scenarioResponse);
		}
		catch (DataAccessException e)
		{
			scenarioResponse = (ScenarioResponse) getHibernateTemplate().merge(scenarioResponse);
		}
		
		return scenarioResponse;
	}
	
    /**
     * Same save-or-merge pattern; null is rejected with the response message text.
     */
    @Override
	public ScenarioPredicate attachScenarioPredicate( ScenarioPredicate scenarioPredicate )
	{
		if ( scenarioPredicate == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_RES));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(scenarioPredicate);
		}
		catch (DataAccessException e)
		{
			scenarioPredicate = (ScenarioPredicate) getHibernateTemplate().merge(scenarioPredicate);
		}
		
		return scenarioPredicate;
	}
	
    /**
     * The owner is required; a null owner throws instead of running the query.
     */
    @Override
	public List<FastAccessScenario> getFastAccessScenarios(Person owner)
	{
		if (owner == null)
		{
			throw new TelviRoInvalidArgumentException (getLogProxy ().logString (LogMessages.INVALID_SCE_USE));
		}
		else
		{
			return 
			getHibernateTemplate().find( QUERY_FOR_FAST_ACCESS, owner);
		}
	}
	
    /**
     * Same flush and clear as persistScenario; the argument is only checked for null.
     */
    @Override
	public void persistFastAccessScenario( FastAccessScenario fastAccessScenario )
	{
		if ( fastAccessScenario == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_FSCE_PERSIST));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
    /**
     * Same save-or-merge pattern as attachScenario, for a schedule.
     */
    @Override
	public ScheduledScenario attachScheduledScenario( ScheduledScenario schedule )
	{
		if ( schedule == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_SCH_PERSIST));
		}
		
		try
		{
			getHibernateTemplate().saveOrUpdate(schedule);
		}
		catch (DataAccessException e)
		{
			schedule = (ScheduledScenario) getHibernateTemplate().merge(schedule);
		}
		
		return schedule;
	}
	
    /**
     * Flushes and clears the whole session, like persistScenario.
     */
    @Override
	public void persistScheduledScenario( ScheduledScenario schedule )
	{
		if ( schedule == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_SCH_PERSIST));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
    /**
     * Returns null when no schedule has the id.
     */
    @Override
	public ScheduledScenario getScheduledScenarioById(long scheduleId)
	{
		return ((ScheduledScenario) getHibernateTemplate().get(ScheduledScenario.class, Long.valueOf(scheduleId)));
	}
	
    /**
     * Schedules whose scenario belongs to the organization, ordered by scenario name, with no
     * visibility filter.
     */
    @Override
	public List<ScheduledScenario> getScheduledScenariosByOrganization( Organization organization ) {
		return getHibernateTemplate().find(QUERY_ORG_SCHED_SCEN, organization);
	}
	
    /**
     * The user is required. COMPANY role holders get every schedule of their organization; others
     * get schedules whose scenario has a launch-enabled observer in one of their administrative
     * groups.
     */
    @Override
	public List<ScheduledScenario> getScheduledScenariosManagedByUser( Person user )
	{
		if (user == null)
		{
			throw new TelviRoInvalidArgumentException (getLogProxy ().logString (LogMessages.INVALID_SCE_SCH_USE));
		}
		else 
		{
			if (user.hasRole("COMPANY")){
				Organization organization = user.getOrganization();
				return getScheduledScenariosByOrganization(organization);
			}
			Query query = getSession().createQuery(QUERY_FOR_SCHEDULED_SCENARIOS);
	        query.setParameterList("roles", user.getAdministrativeGroups());		
	        return query.list();
		}
	}
	
	
    /**
     * Flushes and clears the whole session, like persistScenario.
     */
    @Override
	public void persistScenarioObserver( ScenarioObserver scenarioObserver )
	{
		if ( scenarioObserver == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCEO_PERSIST));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
	 /**
     * Persist the change to a ScenarioRecipient.
    **/
    @Override
	public void persistScenarioRecipient( ScenarioRecipient scenarioRecipient )
	{
		if ( scenarioRecipient == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_REC));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

    /**
     * Flushes and clears the whole session, like persistScenario.
     */
    @Override
	public void persistScenarioResponse( ScenarioResponse scenarioResponse )
	{
		if ( scenarioResponse == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_RES));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

    /**
     * Flushes and clears the whole session; null is rejected with the response message text.
     */
    @Override
	public void persistScenarioPredicate( ScenarioPredicate scenarioPredicate )
	{
		if ( scenarioPredicate == null )
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SCE_RES));
		}
		
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

    /**
     * Detaches a recipient from every scenario that links to it. The recipient is required.
     */
    @Override
	public void removeRecipientFromScenario( GroupableRecipient recipient )
	{
	    if ( recipient == null )
	    {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SCE_REC_REMOVE));
	    }
	    
	    // Loads the linked scenarios through the recipient link entity and then changes each one
	    // in memory. The removals reach the database when the session is next flushed, for example
	    // by a persist call.
	    List scenarios = getScenariosByRecipient(recipient);
	    for (Iterator iterator = scenarios.iterator(); iterator.hasNext();)
        {
            Scenario scenario = (Scenario)iterator.next();
            scenario.removeRecipient(recipient);
        }
	}

	
	private LogProxy getLogProxy()
	{
		return logProxy;
	}
}
