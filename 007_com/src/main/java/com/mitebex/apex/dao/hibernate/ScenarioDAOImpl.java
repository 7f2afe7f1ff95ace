/*
 * Stores, loads and deletes messaging scenarios and their related entities (fast-access and
 * scheduled scenarios, observers, recipients, responses, predicates) through Spring's
 * HibernateTemplate and the current Hibernate session. Attach methods save or reattach one object
 * and return the instance the caller should keep using. Persist methods then flush every pending
 * change in the session and clear it, so the usual order is attach first, persist second. Read
 * methods run HQL held in class-level constants, choosing an organization-wide query for
 * privileged users and a group- or supervisor-restricted one otherwise. findScenarios assembles
 * its HQL at run time from string pieces and binds a parallel list of positional parameters.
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

/**
 * Hibernate implementation of {@link ScenarioDAO}.
 */
public class ScenarioDAOImpl extends HibernateDaoSupport implements ScenarioDAO {

	/**
	 * One logger per instance, keyed by the runtime class; every validation failure below builds
	 * its exception message through it.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/**
	 * The constants below are computed by decode once, when the class is initialized, in
	 * declaration order, so decode and keyAt must not depend on any of them.
	 */
	private static final String QUERY_VISIBLE = decode("");
	
	private static final String QUERY_FROM = decode("");
	
	private static final String QUERY_FROM_FAST_ACCESS = decode("");
	
	private static final String QUERY_FROM_SCHEDULED_SCENARIO = decode("");
	
	private static final String QUERY_WHERE_ORG = decode("");

	private static final String QUERY_ORDER = decode("");

	private static final String QUERY_SCHED_ORDER = decode("");

	/**
	 * Takes two positional parameters, the organization entity at index 0 and the scenario name at
	 * index 1, as bound in getScenarioByName.
	 */
	private static final String QUERY_SCENS_BY_SCEN_ORG = decode("");

	private static final String QUERY_ALL_SCEN = decode("");
	
	/**
	 * Bound with the organization as its only positional parameter; the supervised, launchable and
	 * testable lookups also reach it for privileged users.
	 */
	private static final String QUERY_ORG_SCEN = decode("");

	/**
	 * Takes the same single organization parameter as QUERY_ORG_SCEN; used where the caller asks
	 * to disregard visibility.
	 */
	private static final String QUERY_ORG_SCEN_IGNORE_VISIBLILITY = decode("");
								
	private static final String QUERY_MSG_DMN_SCEN = decode("");

	/**
	 * Takes the supervisor Person as its only positional parameter and is shared by both
	 * supervised lookups.
	 */
	private static final String QUERY_BY_SUPERVISOR = decode("");

	/**
	 * Bound by name, with the caller's administrative groups as a list under STRINGS[5]; the
	 * testable query below is bound the same way.
	 */
	private static final String QUERY_LAUNCHABLE_SCENARIOS = decode("");

	private static final String QUERY_TESTABLE_SCENARIOS = decode("");
									
	/**
	 * Bound by name, with the supervisor under STRINGS[6] and the administrative groups list under
	 * STRINGS[5].
	 */
	private static final String QUERY_LAUNCHABLE_SUPERVISED_SCENARIOS = decode("");
	
	/**
	 * Takes the user as its single positional parameter.
	 */
	private static final String QUERY_FOR_FAST_ACCESS = decode("");
	
	private static final String QUERY_ORG_SCHED_SCEN = decode("");
	
	/**
	 * Bound by name, with the administrative groups list under STRINGS[5].
	 */
	private static final String QUERY_FOR_SCHEDULED_SCENARIOS = decode("");

	/**
	 * Bound by name, with the recipient under STRINGS[7].
	 */
	private static final String QUERY_SCENARIOS_BY_RECIPIENT = decode("");

	// obfuscated string literals, decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	// constants helpful for the dynamic search criteria of scenarios
	final String QUERY_SCENARIOS_SEARCH_SELECT = STRINGS[3];
	/**
	 * These pieces, plus the select at STRINGS[3], are what findScenarios joins together. They are
	 * instance fields but read only the static table, which is fully built before any instance
	 * exists.
	 */
	final String QUERY_SCENARIOS_SEARCH_CAN_INITIATE = STRINGS[0];
	/**
	 * Appended once per predicate criterion and followed by two parameters: the predicate name and
	 * the operator-adjusted value.
	 */
	final String QUERY_SCENARIOS_SEARCH_TEXT_PREDICATE = STRINGS[2];
	/**
	 * Appended after the text predicate and followed by the predicate name and the unadjusted
	 * value, so each criterion contributes four parameters in total.
	 */
	final String QUERY_SCENARIOS_SEARCH_LIST_PREDICATE = STRINGS[1];

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScenario(com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public Scenario attachScenario(Scenario scenario) {
        // A null scenario is rejected before Hibernate is touched, so the caller gets the project
        // exception rather than a template error.
        if (scenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_PERSIST));
        }
        try {
            // saveOrUpdate makes the passed object itself persistent. If it fails with a
            // DataAccessException, merge copies the state onto a session-bound instance, and that
            // instance is returned, so callers must use the return value rather than the argument.
            getHibernateTemplate().saveOrUpdate(scenario);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            scenario = getHibernateTemplate().merge(scenario);
        }
        return scenario;		
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#deleteScenario(com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public void deleteScenario(Scenario scenario) {
		// Passes the scenario straight to the template; unlike the attach methods there is no null
		// check here.
		getHibernateTemplate().delete(scenario);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getAllScenarios()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getAllScenarios() {
		// Runs the fixed query with no parameters; the unchecked cast to List<Scenario> relies on
		// the query selecting only scenarios.
		return (List) getHibernateTemplate().find(QUERY_ALL_SCEN);
	}	

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosByOrganization(com.mitebex.apex.model.location.Organization)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getScenariosByOrganization(Organization organization) {
		return (List) getHibernateTemplate().find(QUERY_ORG_SCEN, organization);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getIgnoreVisibilityScenariosByOrganization(com.mitebex.apex.model.location.Organization)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getIgnoreVisibilityScenariosByOrganization(Organization organization) {
		return (List) getHibernateTemplate().find(QUERY_ORG_SCEN_IGNORE_VISIBLILITY, organization);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosByMessageDomain(com.mitebex.apex.model.messaging.MessageDomain)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getScenariosByMessageDomain(MessageDomain messageDomain) {
		return (List) getHibernateTemplate().find(QUERY_MSG_DMN_SCEN, messageDomain);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenarioById(long)
	 */
	@Override
	public Scenario getScenarioById(long id) {
		// Loads by primary key against the ScenarioImpl mapping; get returns null rather than
		// throwing when no row has this id.
		Scenario scenario = (Scenario) getHibernateTemplate().get(ScenarioImpl.class, id);
		if(scenario != null) {
			// Forces the lazy message domain to load now, so callers can read it after the session
			// is cleared or closed.
			Hibernate.initialize(scenario.getMessageDomain());
		}
		return scenario;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenarioByName(com.mitebex.apex.model.location.Organization, java.lang.String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Scenario getScenarioByName(Organization organization, String scenarioName) {
		// Both arguments are required; if either is null, TelviRoInvalidDataException is raised
		// before any query runs.
		if (organization == null || scenarioName == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
            		LogMessages.INVALID_ORG_DMOMAIN));
		}
		// Uses the raw session rather than the template so parameters can be bound by index: the
		// entity first, then the name.
		Query query = this.getSession().createQuery(QUERY_SCENS_BY_SCEN_ORG);
		query.setEntity(0, organization);
		query.setParameter(1, scenarioName);
		
		List scenarios = query.list();
		// Zero matches give null and exactly one gives that scenario. Two or more raise
		// TOO_MANY_DATA, so a name is expected to be unique within an organization.
		if (scenarios.size() == 0) {
			return null;
		} else if (scenarios.size() == 1) {
			return (Scenario) scenarios.get(0);
		} else {
	        throw new TelviRoInvalidDataException(getLogProxy().logString(
    				LogMessages.TOO_MANY_DATA));			
		}
    }    
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getSupervisedScenarios(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getSupervisedScenarios(Person supervisor) {
		// Holders of the role named by STRINGS[4] get the organization-wide list, and everyone
		// else only what QUERY_BY_SUPERVISOR matches. A null supervisor fails here with
		// NullPointerException.
		if (supervisor.hasRole(STRINGS[4])) {
			return getScenariosByOrganization(supervisor.getOrganization());
		} else {
			return (List) getHibernateTemplate().find(QUERY_BY_SUPERVISOR, supervisor);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getSupervisedIgnoreVisibilityScenarios(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person supervisor) {
		// Mirrors getSupervisedScenarios, except the role holder gets the ignore-visibility
		// organization list; the other branch runs the same supervisor query as there.
		if (supervisor.hasRole(STRINGS[4])) {
			return getIgnoreVisibilityScenariosByOrganization(supervisor.getOrganization());
		} else {
			return (List) getHibernateTemplate().find(QUERY_BY_SUPERVISOR, supervisor);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getLaunchableSupervisedScenarios(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getLaunchableSupervisedScenarios(Person supervisor) {
		// Company admins are passed to getSupervisedScenarios, which then applies its own
		// STRINGS[4] role check. Other users get scenarios filtered by both their own identity and
		// their administrative groups.
		if (supervisor.isCompanyAdmin()) {
			return getSupervisedScenarios(supervisor);
		} else {
			Query query = this.getSession().createQuery(QUERY_LAUNCHABLE_SUPERVISED_SCENARIOS);
			query.setParameter(STRINGS[6], supervisor);
			// The whole collection of administrative groups is bound to one named list parameter.
			query.setParameterList(STRINGS[5], supervisor.getAdministrativeGroups());
			return query.list();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getLaunchableScenarios(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getLaunchableScenarios(Person supervisor) {
		// Company admins get the organization-wide list directly. Others are limited by their
		// administrative groups alone, with no supervisor parameter, unlike
		// getLaunchableSupervisedScenarios.
		if (supervisor.isCompanyAdmin()) {
			return getScenariosByOrganization(supervisor.getOrganization());
		} else {
			Query query = this.getSession().createQuery(QUERY_LAUNCHABLE_SCENARIOS);
			query.setParameterList(STRINGS[5], supervisor.getAdministrativeGroups());
			return query.list();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosByRecipient(com.mitebex.apex.model.GroupableRecipient)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getScenariosByRecipient(GroupableRecipient recipient) {
		// Finds every scenario that references the recipient; removeRecipientFromScenario relies
		// on this to know which scenarios to edit.
		Query query = this.getSession().createQuery(QUERY_SCENARIOS_BY_RECIPIENT);
		query.setParameter(STRINGS[7], recipient);
		return query.list();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getTestableScenarios(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Scenario> getTestableScenarios(Person tester) {
		// Splits the same way as getLaunchableScenarios, but the non-admin branch runs the
		// testable query.
		if (tester.isCompanyAdmin()) {
			return getScenariosByOrganization(tester.getOrganization());
		} else { 
			Query query = this.getSession().createQuery(QUERY_TESTABLE_SCENARIOS);
			query.setParameterList(STRINGS[5], tester.getAdministrativeGroups());
			return query.list();
		}
	}
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ScenarioDAO#findScenarios(com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria, com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Scenario> findScenarios(Organization organization, SearchCriteria searchCriteria, Person canInitiate) {
        // The organization is mandatory and always becomes parameter 0. A null searchCriteria is
        // not checked and fails when its criteria are read.
        if (organization == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_ORG));
        }        
        
        // Parameters are gathered in the same order as their placeholders are appended to the HQL
        // text, because they are later bound by position.
        ArrayList<Object> parameters = new ArrayList<Object>();
        
		String searchForScenarios = QUERY_SCENARIOS_SEARCH_SELECT;
		parameters.add(organization);
		
		// append the canInitiate Users as part of the Query if applicable
		if(canInitiate != null && !canInitiate.isCompanyAdmin())
		{
			// A non-admin initiator narrows the result and takes parameter 1. A company admin or a
			// null canInitiate leaves this clause out, so predicate parameters then start at index
			// 1.
			searchForScenarios += QUERY_SCENARIOS_SEARCH_CAN_INITIATE;
			parameters.add(canInitiate);
		}
		
		// STRINGS[10] is the starting value and also the marker for no clause yet. While
		// appendString still equals it, no joiner is added, and at the end nothing is appended to
		// the query.
		String appendString = STRINGS[10];
						
		// build up one clause for each scenario predicate criterion
		for (SearchCriterion sc : searchCriteria.getSearchCriterion()) {
			
			// Criteria of any other type are skipped entirely and add no parameters.
			if(sc.getSearchCriterionType() == SearchCriterionType.SCENARIO_PREDICATE) {
				// The cast assumes every SCENARIO_PREDICATE criterion is this implementation; any
				// other implementation would raise ClassCastException.
				ScenarioPredicateSearchCriterionImpl formatSearchCriterion = (ScenarioPredicateSearchCriterionImpl)sc;
				
				// join to the previous clause according to the search logic
				if(!appendString.equals(STRINGS[10])) {
					// From the second predicate on, STRINGS[9] joins clauses when the logic is
					// ANY, and STRINGS[8] joins them otherwise.
					if(searchCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ANY) {
						appendString += STRINGS[9];
					} else {
						appendString += STRINGS[8];
					}					
				}
				// STRINGS[12] opens the group for this criterion and STRINGS[11] below closes it;
				// the same closing piece ends the whole block after the loop.
				appendString += STRINGS[12];
				
				// adjust the value for the search operator
				String value = formatSearchCriterion.getPredicateValue();
				// The operator holds one value, so at most one of these three adjustments applies;
				// any other operator leaves the value unchanged.
				if(formatSearchCriterion.getOperator() == SearchType.BEGINS_WITH) {
					value += "";
				} 
				
				if(formatSearchCriterion.getOperator() == SearchType.CONTAINS) {
					value = "" + value + "";
				} 
				
				if(formatSearchCriterion.getOperator() == SearchType.ENDS_WITH) {
					value = "" + value;
				} 
				
				// The text predicate's placeholders take the name and then the adjusted value.
				appendString += QUERY_SCENARIOS_SEARCH_TEXT_PREDICATE;
				
				parameters.add(formatSearchCriterion.getPredicateName());
				parameters.add(value);

				// STRINGS[9] links the text test and the list test within one criterion, whatever
				// the search logic of the criteria is.
				appendString += STRINGS[9];
				appendString += QUERY_SCENARIOS_SEARCH_LIST_PREDICATE;

				parameters.add(formatSearchCriterion.getPredicateName());
				// The list predicate gets the raw value, so an operator adjustment never reaches
				// it.
				parameters.add(formatSearchCriterion.getPredicateValue());
				
				appendString += STRINGS[11];
			}
		}
		// Example: an organization, a non-admin initiator and two predicate criteria give 1 + 1 +
		// 2 × 4 = 10 parameters, bound at indexes 0 to 9. With no predicate criteria only indexes
		// 0 and 1 are used, and this block is not appended.
		if(!appendString.equals(STRINGS[10])) {
			searchForScenarios += appendString + STRINGS[11];
		}
		
		// Create the query 
		Query query = this.getSession().createQuery(searchForScenarios);
		
		// bind the positional parameters in the order they were collected
		int i = 0;
		// i advances with the iterator, so the nth collected value goes to positional placeholder
		// n, matching the append order above.
		for(Iterator it = parameters.iterator(); it.hasNext();) {
			query.setParameter(i, it.next());
			i++;
		}
		// Bind the query results to the returning list
    	return query.list();
    }
    
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScenarioPredicateById(long)
	 */
	@Override
	public ScenarioPredicate getScenarioPredicateById(long id) {
		// get returns null when the id is unknown; unlike getScenarioById, no lazy association is
		// initialized here.
		return (ScenarioPredicate) getHibernateTemplate().get(
				ScenarioPredicateImpl.class, id);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistScenario(com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public void persistScenario(Scenario scenario) {
        // The argument is only null-checked. flush writes every pending change in the session, not
        // just this scenario, so the scenario must already be attached, for example through
        // attachScenario.
        if (scenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_PERSIST));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // scenario is not valid in the database
        getHibernateTemplate().flush();
        // clear detaches every object the session holds, including ones loaded earlier by other
        // calls. Anything used afterwards has to be reattached, and its unloaded lazy associations
        // can no longer be fetched through this session.
        getHibernateTemplate().clear();
	}
	
	/* 
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachFastAccessScenario(com.mitebex.apex.model.messaging.FastAccessScenario)
	 */
	@Override
	public FastAccessScenario attachFastAccessScenario(FastAccessScenario fastAccessScenario) {
        // Uses the same save-or-merge pattern as attachScenario; keep the returned instance.
        if (fastAccessScenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_FAST));
        }
        try {
            getHibernateTemplate().saveOrUpdate(fastAccessScenario);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            fastAccessScenario = getHibernateTemplate().merge(fastAccessScenario);
        }
        return fastAccessScenario;		
	}
	
	/* 
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioObserver(com.mitebex.apex.model.messaging.ScenarioObserver)
	 */
	@Override
	public ScenarioObserver attachScenarioObserver(ScenarioObserver observer) {
        // A null observer is reported with the same log message as a null fast-access scenario.
        if (observer == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_FAST));
        }
        try {
            getHibernateTemplate().saveOrUpdate(observer);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            observer = getHibernateTemplate().merge(observer);
        }
        return observer;
	}
	
	/* 
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioRecipient(com.mitebex.apex.model.messaging.ScenarioRecipient)
	 */
	@Override
	public ScenarioRecipient attachScenarioRecipient(ScenarioRecipient recipient) {
        // Saves or merges like the other attach methods; the returned recipient is the one bound
        // to the session.
        if (recipient == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_REC));
        }
        try {
            getHibernateTemplate().saveOrUpdate(recipient);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            recipient = getHibernateTemplate().merge(recipient);
        }
        return recipient;
	}
	
	/* 
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioResponse(com.mitebex.apex.model.messaging.ScenarioResponse)
	 */
	@Override
	public ScenarioResponse attachScenarioResponse(ScenarioResponse response) {
        // Saves or merges like the other attach methods; the returned response is the one bound to
        // the session.
        if (response == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_RES));
        }
        try {
            getHibernateTemplate().saveOrUpdate(response);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            response = getHibernateTemplate().merge(response);
        }
        return response;
	}

	/* 
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioPredicate(com.mitebex.apex.model.messaging.ScenarioPredicate)
	 */
	@Override
	public ScenarioPredicate attachScenarioPredicate(ScenarioPredicate predicate) {
        // A null predicate reports INVALID_SCE_RES, the same message as a null response.
        if (predicate == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_RES));
        }
        try {
            getHibernateTemplate().saveOrUpdate(predicate);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            predicate = getHibernateTemplate().merge(predicate);
        }
        return predicate;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getFastAccessScenarios(com.mitebex.apex.model.Person)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<FastAccessScenario> getFastAccessScenarios(Person user) {
		// A null user is rejected with TelviRoInvalidArgumentException, not the save exception
		// used by the attach methods.
		if(user == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_SCE_USE));
		}
		return (List) getHibernateTemplate().find(QUERY_FOR_FAST_ACCESS, user);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistFastAccessScenario(com.mitebex.apex.model.messaging.FastAccessScenario)
	 */
	@Override
	public void persistFastAccessScenario(FastAccessScenario fastAccessScenario) {
        // Only null-checked; it flushes and clears the whole session just like persistScenario.
        if (fastAccessScenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_FSCE_PERSIST));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // fast access scenario is not valid in the database
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public ScheduledScenario attachScheduledScenario(ScheduledScenario scheduledScenario) {
    	
        // Saves or merges like attachScenario; callers must keep the returned scheduled scenario.
        if (scheduledScenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_SCH_PERSIST));
        }
        try {
            getHibernateTemplate().saveOrUpdate(scheduledScenario);
        } catch (DataAccessException dae) {
            // The object is not attached to the session, so merge it instead
            scheduledScenario = getHibernateTemplate().merge(scheduledScenario);
        }
        return scheduledScenario;		
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#deleteScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public void deleteScheduledScenario(ScheduledScenario scheduledScenario) {
		// Passes the object straight to the template, with no null check.
		getHibernateTemplate().delete(scheduledScenario);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public void persistScheduledScenario(ScheduledScenario scheduledScenario) {
        // Only null-checked; it flushes and clears the whole session just like persistScenario.
        if (scheduledScenario == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_SCH_PERSIST));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // scheduled scenario is not valid in the database
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScheduledScenarioById(long)
	 */
	@Override
	public ScheduledScenario getScheduledScenarioById(long id) {
		// Looks up by id against the ScheduledScenario type and returns null when no row matches.
		return getHibernateTemplate().get(ScheduledScenario.class, id);
	}
	
	/**
	 * Returns the scheduled scenarios matched by the single positional organization parameter; no
	 * role check is done here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ScheduledScenario> getScheduledScenariosByOrganization(
			Organization organization) {
		return (List) getHibernateTemplate().find(QUERY_ORG_SCHED_SCEN, organization);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#getScheduledScenariosManagedByUser(com.mitebex.apex.model.Person)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ScheduledScenario> getScheduledScenariosManagedByUser(Person supervisor) {
		// A null supervisor throws. Holders of the STRINGS[4] role get their organization's
		// scheduled scenarios, and others are filtered by their administrative groups.
		if(supervisor == null) { 
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_SCE_SCH_USE));
		} else if (supervisor.hasRole(STRINGS[4])){
			return getScheduledScenariosByOrganization(supervisor.getOrganization());
		} else {
			Query query = this.getSession().createQuery(QUERY_FOR_SCHEDULED_SCENARIOS);
			query.setParameterList(STRINGS[5], supervisor.getAdministrativeGroups());
			return query.list();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistScenarioObserver(com.mitebex.apex.model.messaging.ScenarioObserver)
	 */
	@Override
	public void persistScenarioObserver(ScenarioObserver observer) {
		// Only null-checked; the whole session is flushed and then cleared.
		if (observer == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_SCEO_PERSIST));
		}

		// Note that flush() will cause an exception to be thrown if the 
		// observer is not valid in the database
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();

	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistScenarioRecipient(com.mitebex.apex.model.messaging.ScenarioRecipient)
	 */
	@Override
	public void persistScenarioRecipient(ScenarioRecipient recipient) {
        // Only null-checked; the whole session is flushed and then cleared.
        if (recipient == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_REC));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // recipient is not valid in the database
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();		
	}	
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#persistScenarioResponse(com.mitebex.apex.model.messaging.ScenarioResponse)
	 */
	@Override
	public void persistScenarioResponse(ScenarioResponse response) {
        // Only null-checked; the whole session is flushed and then cleared.
        if (response == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_RES));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // response is not valid in the database
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();		
	}

	/**
	 * A null predicate reports INVALID_SCE_RES; otherwise the whole session is flushed and cleared
	 * like the other persist methods.
	 */
	@Override
	public void persistScenarioPredicate(ScenarioPredicate predicate) {
		if (predicate == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
    				LogMessages.INVALID_SCE_RES));
        }
        
        // Note that flush() will cause an exception to be thrown if the 
        // predicate is not valid in the database
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();	
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ScenarioDAO#removeRecipientFromScenario(com.mitebex.apex.model.GroupableRecipient)
	 */
	@Override
	public void removeRecipientFromScenario(GroupableRecipient recipient) {
		// Null is rejected before the lookup query runs.
		if(recipient == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_SCE_REC_REMOVE));
		}
		
		// The scenarios come from a session query and are managed, so removeRecipient changes them
		// only in memory. The change reaches the database when the session is next flushed, for
		// example by a persist method.
		for(Scenario scenario : getScenariosByRecipient(recipient)) {
			scenario.removeRecipient(recipient);
		}
	}

	/*
	 * Accessor for LogProxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

	/*
	 * Decodes an obfuscated string literal: a single character is first
	 * masked with 0x6d, then every character is masked with a rotating key.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with keyAt of its position. Because XOR undoes itself, running
		// these same steps on the result restores the input.
		char[] chars = encoded.toCharArray();
		// A one-character input gets an extra XOR with 0x6d before the keyed pass, so at index 0
		// the two masks combine to 0x6d ^ 94 = 51.
		if (chars.length == 1) {
			chars[0] ^= 0x6d;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		// intern returns the canonical shared instance, so equal results are the same object.
		return new String(chars).intern();
	}

	/**
	 * The key repeats every five positions. Index 7 gives 7 % 5 = 2 and so key 28, while indexes
	 * 4, 9 and 14 reach the default 109. Callers pass only non-negative indexes, so the remainder
	 * is always 0 to 4.
	 */
	private static int keyAt(int index) {
		switch (index % 5) {
			case 0:
				return 94;
			case 1:
				return 3;
			case 2:
				return 28;
			case 3:
				return 34;
			default:
				return 109;
		}
	}
}
