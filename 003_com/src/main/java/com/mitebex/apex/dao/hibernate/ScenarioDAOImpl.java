/*
 * Reads and writes scenarios and the records that hang off them (fast-access entries, schedules,
 * responses, predicates, file attachments and recipients) through Spring's Hibernate support.
 * Simple lookups use HQL with positional or named parameters. The three list screens use native
 * SQL that returns per-scenario counts, and toSupervisorItems turns those counts into permission
 * flags for one person. Each attach method tries saveOrUpdate and falls back to merge. Each
 * persist method only flushes and clears the session, so it is meant to run after the matching
 * attach. Scenarios and attachments are soft-deleted by setting their deleted id, while scheduled
 * scenarios are removed outright.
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
import com.mitebex.apex.model.messaging.FileAttachment;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioImpl;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.ScheduledScenario;
import com.mitebex.apex.model.search.ScenarioPredicateSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.view.ScenarioListItem;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * <p>
 * Hibernate-backed implementation of <code>ScenarioDAO</code>.
 * </p>
 * 
 */
public class ScenarioDAOImpl extends HibernateDaoSupport implements
        ScenarioDAO {

    /**
     * One shared logger for the class; every validation failure routes its message through it via
     * getLogProxy before throwing.
     */
    private static final LogProxy logProxy = new LogProxy(
            ScenarioDAOImpl.class);

    /**
     * Defines the alias scen, which the where and order fragments below depend on when they are
     * joined onto this prefix.
     */
    private static final String QUERY_FROM = "from com.mitebex.apex.model.messaging.ScenarioImpl scen";

    private static final String QUERY_FROM_FAST_ACCESS = "from com.mitebex.apex.model.messaging.FastAccessScenarioImpl fast";

    private static final String QUERY_WHERE_ORG = " where scen.organization = ?";

    private static final String QUERY_ORDER = " order by scen.name";

    /**
     * Positional HQL: parameter 0 is the organization entity and parameter 1 is the exact scenario
     * name, as bound in getScenarioByName.
     */
    private static final String QUERY_SCENS_BY_SCEN_ORG = QUERY_FROM + " where scen.organization = ? and scen.name = ?";

    /**
     * Has no visible or deleted filter, so it returns hidden and soft-deleted scenarios of the
     * organization as well, sorted by name.
     */
    private static final String QUERY_ORG_SCEN_IGNORE_VISIBLILITY = QUERY_FROM + " where scen.organization = ?" + QUERY_ORDER;

    private static final String QUERY_MSG_DMN_SCEN = QUERY_FROM + " where scen.messageDomain = ?" + QUERY_ORDER;

    /**
     * Native SQL for a person's favourites. The inner join on scen_favs keeps only scenarios that
     * person marked, so favCount is at least 1 on every row. The scen_sups join can use
     * f.person_id because the where clause pins it to :p. The left joins multiply rows, so the
     * counts are row counts rather than distinct counts, but toSupervisorItems only compares them
     * with zero. Column order 0..8 must match the indexes read in toSupervisorItems.
     */
    private static final String QUERY_FAVOURITE_SCENARIOS =
    	"select s.scen_id, s.name, s.descrion, s.msg, \n" +
    	"        count(r.recipient_id) as recipientCount, count(sup.person_id) as supCount, \n" +
    	"        count(i_pers.scen_init_id) as initiatorCount, count(i_role.scen_init_id) as roleCount, \n" +
    	"        count(f.scen_id) as favCount \n" +
        "from scens s \n" +
        "  inner join scen_favs f on s.scen_id = f.scen_id \n" +
        "  left join scen_recipients r on r.scen_id = s.scen_id \n" +
        "  left join scen_sups sup on sup.scen_id = s.scen_id and sup.person_id = f.person_id \n" +
        "  left join scen_initiators i_pers     on s.scen_id = i_pers.scen_id and i_pers.person_id = :p and (i_pers.launch = 'Y' or i_pers.test = 'Y')\n" +
        "  left join persons_func p_role on p_role.person_id = :p \n" +
        "  left join scen_initiators i_role     on s.scen_id = i_role.scen_id and i_role.role_id = p_role.func_id and (i_role.launch = 'Y' or i_role.test = 'Y') \n" +
        "where s.org_id = :orgId and f.person_id = :p and s.visible = 'Y' and s.deleted_id = -1 \n" +
        "group by s.scen_id, s.name, s.descrion, s.msg \n" +
        "order by upper(s.name)";

    /**
     * Same columns and grouping as the favourites query, but scen_favs is a left join restricted
     * to :p. Every visible, undeleted scenario of the organization is therefore returned, and
     * favCount is 0 for scenarios the person has not marked.
     */
    private static final String QUERY_VIEWABLE_SCENARIOS =
    	"select s.scen_id, s.name, s.descrion, s.msg, \n" +
    	"        count(r.recipient_id) as recipientCount, count(sup.person_id) as supCount, \n" +
    	"        count(i_pers.scen_init_id) as initiatorCount, count(i_role.scen_init_id) as roleCount, \n" +
    	"        count(f.scen_id) as favCount \n" +
    	"from scens s \n" +
        "  left join scen_recipients r on r.scen_id = s.scen_id \n" +
        "  left join scen_favs f on s.scen_id = f.scen_id and f.person_id = :p \n" +
        "  left join scen_sups sup on sup.scen_id = s.scen_id and sup.person_id = :p \n" +
        "  left join scen_initiators i_pers     on s.scen_id = i_pers.scen_id and i_pers.person_id = :p and (i_pers.launch = 'Y' or i_pers.test = 'Y')\n" +
        "  left join persons_func p_role on p_role.person_id = :p \n" +
        "  left join scen_initiators i_role     on s.scen_id = i_role.scen_id and i_role.role_id = p_role.func_id and (i_role.launch = 'Y' or i_role.test = 'Y') \n" +
        "where s.org_id = :orgId and s.visible = 'Y' and s.deleted_id = -1 \n" +
        "group by s.scen_id, s.name, s.descrion, s.msg \n" +
        "order by upper(s.name)";
        
    /**
     * Positional parameter 0 is the owning person; entries come back in fastAccessNumber order.
     */
    private static final String QUERY_FOR_FAST_ACCESS = QUERY_FROM_FAST_ACCESS + " where owner = ?  order by fast.fastAccessNumber ";
    
    /**
     * The distinct keyword collapses a scenario that lists the same recipient more than once into
     * a single result.
     */
    private static final String QUERY_SCENARIOS_BY_RECIPIENT = " select distinct sr.scenario " + " from com.mitebex.apex.model.messaging.ScenarioRecipientImpl as sr " + " where sr.recipient = :recipient ";
    
    /**
     * Compares the scenario id with the long passed to getAttachments, so no Scenario entity has
     * to be loaded first.
     */
    private static final String QUERY_ALL_ATTACHMENTS = "select attachment from com.mitebex.apex.model.messaging.FileAttachment attachment where attachment.scenario.id = :scenario order by attachment.fileName";
    
    /**
     * Used by attachFile to find an attachment with the same file name on the same scenario.
     */
    private static final String QUERY_UNIQUE_ATTACHMENT = "from com.mitebex.apex.model.messaging.FileAttachment attachment where attachment.scenario= :scenario and attachment.fileName = :filename";
    
    private static final String QUERY_SCENARIO_RECIPIENTS = "from ScenarioRecipientImpl as sr where sr.scenario.id = :scenarioId ";
    
    /**
     * Selects a single column, so uniqueResult yields that value, or null when no scenario has the
     * id.
     */
    private static final String QUERY_ADDITIONAL_FILL_COUNT = "select scen.additionalFillCount from ScenarioImpl scen where scen.id = :scenarioId";

    /**
     * Default constructor.
     */
    public ScenarioDAOImpl() {

        super();

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#attachScenario(com.mitebex.apex.model.messaging.Scenario)
     */
    public Scenario attachScenario(final Scenario scenario) {

        // A null scenario is rejected before Hibernate is touched, with a logged message.
        if (scenario == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_PERSIST));

        }

        // saveOrUpdate makes the given instance itself persistent. If it fails with a
        // DataAccessException, for example because another instance with the same id is already in
        // the session, merge copies its state onto the managed instance and returns that instance
        // instead. Callers must use the returned object.
        try {

            getHibernateTemplate().saveOrUpdate(scenario);
            return scenario;

        } catch (DataAccessException dae) {

            return (Scenario) getHibernateTemplate().merge(scenario);

        }

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#deleteScenario(com.mitebex.apex.model.messaging.Scenario)
     */
    public void deleteScenario(final Scenario scenario) {
         
        // Soft delete: setting deletedId to the scenario's own id (for example 42) makes the
        // native queries' "s.deleted_id = -1" filter exclude it, while the row stays in place.
        scenario.setDeletedId(scenario.getId());
        getHibernateTemplate().saveOrUpdate(scenario);

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#deleteScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
     */
    public void deleteScheduledScenario(final ScheduledScenario scheduledScenario) {

        // Unlike scenarios, a scheduled scenario is deleted from the database rather than flagged.
        getHibernateTemplate().delete(scheduledScenario);

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getIgnoreVisibilityScenariosByOrganization(com.mitebex.apex.model.location.Organization)
     */
    public List<Scenario> getIgnoreVisibilityScenariosByOrganization(Organization org) {

        return getHibernateTemplate().find(QUERY_ORG_SCEN_IGNORE_VISIBLILITY, org);

    }

    
    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosByMessageDomain(com.mitebex.apex.model.messaging.MessageDomain)
     */
    public List<Scenario> getScenariosByMessageDomain(MessageDomain messageDomain) {

    	return getHibernateTemplate().find(QUERY_MSG_DMN_SCEN, messageDomain);
    	
    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getScenarioById(long)
     */
    public Scenario getScenarioById(long scenarioId) {

    	// get returns null when no row has the id. In that case the message domain is not touched
    	// and null is returned.
    	Scenario scenarioResult = (Scenario) getHibernateTemplate().get(ScenarioImpl.class,
    			new Long(scenarioId));
    	// Forces the lazily loaded message domain to load now, so callers can read it after the
    	// session has closed.
    	if (scenarioResult != null)
    		Hibernate.initialize(scenarioResult.getMessageDomain());
        return scenarioResult;

    }  

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getScenarioByName(Organization organization, String name)
     */
    public Scenario getScenarioByName(Organization organization, String name) {

		// Both arguments are required; either one being null raises the invalid-data exception
		// instead of running the query.
		if ((organization == null) || (name == null)) {

        		throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG_DMOMAIN));

		} else {

        		Query query = getSession().createQuery(QUERY_SCENS_BY_SCEN_ORG);

                query.setEntity(0, organization);
    			query.setParameter(1, name);

            final List<Scenario> results = (List<Scenario>) query.list();

			// Zero matches yields null, one match yields that scenario, and two or more are
			// treated as bad data and throw, because a name should be unique within an
			// organization.
			if (results.size() == 0) {
				return null;
			} else if (results.size() == 1) {
				return (Scenario) results.get(0);
			} else {

        		throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));

			}
        }

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getFavouriteScenarios(com.mitebex.apex.model.Person)
     */
    public List<ScenarioListItem> getFavouriteScenarios(final Person person) {
        // Binds :orgId from the person's organization and :p from the person, so the person must
        // have an organization. Each row is an Object[] in the column order of the SQL.
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        List<Object[]> results = session.createSQLQuery(QUERY_FAVOURITE_SCENARIOS)
            .setParameter("orgId", person.getOrganization().getId())
            .setParameter("p", person.getId())
            .list();
        return toSupervisorItems(person, results);
    }
    
    /**
     * Converts raw count rows into list items. Each of the three abilities is true either because
     * of an organization-wide permission or because of a count for the specific scenario. Rows
     * that grant none of the three are dropped.
     */
    private List<ScenarioListItem> toSupervisorItems(Person person, List<Object[]> results) {
       	// The permission checks are done once per call rather than once per row, since they depend
       	// only on the person.
       	boolean canInitiateAll = person.hasPermission("ability.initiate.scenario.all");
    	boolean canEditAll = person.hasPermission("ability.edit.scenario.all");
    	boolean canDeleteAll = person.hasPermission("ability.delete.scenario.all");

    	List<ScenarioListItem> items = new ArrayList<ScenarioListItem>(results.size());
   		for (Object[] result : results) {
   			// Indexes 4 to 8 are the count columns recipientCount, supCount, initiatorCount,
   			// roleCount and favCount. They are read through Number because the JDBC driver picks
   			// the concrete numeric type.
   			Long recipientCount = ((Number)result[4]).longValue();
   			Long selfSupervisorCount = ((Number)result[5]).longValue();
   			// Being a supervisor of the scenario grants both edit and remove. A supCount of 2 from
   			// joined duplicates means the same as 1.
   			boolean isSupervisor = selfSupervisorCount > 0;
   			Long initByPersonCount = ((Number)result[6]).longValue();
   			Long initByRoleCount = ((Number)result[7]).longValue();
   			Long favCount = ((Number)result[8]).longValue();
   			// Example: a row with initiatorCount 0 and roleCount 3 gives canInitiate true through
   			// one of the person's roles, even without the ".all" permission.
   			boolean canInitiate = canInitiateAll || initByPersonCount > 0 || initByRoleCount > 0;
   			boolean canEdit = canEditAll || isSupervisor;
   			boolean canRemove = canDeleteAll || isSupervisor;
   			boolean isFavourite = favCount > 0;
   			// Example: a row with supCount 0, initiatorCount 0 and roleCount 0, for a person
   			// without any ".all" permission, is skipped entirely, so the scenario does not appear
   			// in the list.
   			if (!canInitiate && !canEdit && !canRemove)
   				continue;
            // Columns 0 to 3 are id, name, description and message. hasRecipients is true when at
            // least one recipient row was joined.
            items.add(
            	new ScenarioListItem(
        	        new Long(((Number)result[0]).longValue()),
    	            (String)result[1],
    	            (String)result[2],
    	            (String)result[3],
    	            recipientCount > 0,
		            canInitiate,
		            canEdit,
		            canRemove,
		            isFavourite
            	)
            );
   		}
    	return items;
    }
    

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosViewableBy(com.mitebex.apex.model.Person)
     */
    public List<ScenarioListItem> getScenariosViewableBy(final Person person) {
        // Binds the same two parameters as getFavouriteScenarios, but runs the query that lists
        // all visible scenarios of the organization.
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        List<Object[]> results = session.createSQLQuery(QUERY_VIEWABLE_SCENARIOS)
            .setParameter("p", person.getId())
            .setParameter("orgId", person.getOrganization().getId())
            .list();
        return toSupervisorItems(person, results);
    }
    
    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getScenariosByRecipient(com.mitebex.apex.model.GroupableRecipient)
     */
    public List<Scenario> getScenariosByRecipient(final GroupableRecipient recipient) {

		// Each matched scenario comes back as a persistent object in the current session, so
		// changes to it can be flushed later.
		final Query query = getSession().createQuery(QUERY_SCENARIOS_BY_RECIPIENT);
        query.setParameter("recipient", recipient);
        
        return (List<Scenario>) query.list();

    }
    
    
    
    
    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#findScenarios(com.mitebex.apex.model.Person, com.mitebex.apex.model.search.SearchCriteria)
     */
    public List<ScenarioListItem> findScenarios(final Person person, SearchCriteria criteria) {
    	
    	// Positional values for the native query. Their order must exactly match the order of the
    	// ? markers as the SQL text is assembled below.
    	List<Object> parameters = new ArrayList<Object>();
    	// Base SELECT, joins and where clause for the search, using the same columns as
    	// QUERY_VIEWABLE_SCENARIOS. The group by is appended only after any predicate clauses have
    	// been added.
    	String queryString =  	"select s.scen_id, s.name, s.descrion, s.msg, \n" +
    							"        count(r.recipient_id) as recipientCount, count(sup.person_id) as supCount, \n" +
    							"        count(i_pers.scen_init_id) as initiatorCount, count(i_role.scen_init_id) as roleCount, \n" +
    							"        count(f.scen_id) as favCount\n" + 
    							"from scens s\n" + 
    							"  left join scen_recipients r on r.scen_id = s.scen_id\n" + 
    							"  left join scen_favs f on s.scen_id = f.scen_id and f.person_id = ? \n" +   
    							"  left join scen_sups sup on sup.scen_id = s.scen_id and sup.person_id = ? \n" +
    							"  left join scen_initiators i_pers     on s.scen_id = i_pers.scen_id and i_pers.person_id = ? and (i_pers.launch = 'Y' or i_pers.test = 'Y')\n" +
    							"  left join persons_func p_role on p_role.person_id = ? \n" +
    							"  left join scen_initiators i_role     on s.scen_id = i_role.scen_id and i_role.role_id = p_role.func_id and (i_role.launch = 'Y' or i_role.test = 'Y') \n" +
    							"where s.org_id = ? and s.visible = 'Y' and s.deleted_id = -1 \n";
    	
    	// Four person ids, for the favourites, supervisor, personal initiator and role joins in
    	// that order, followed by the organization id for the where clause.
    	parameters.add(person.getId());
    	parameters.add(person.getId());
    	parameters.add(person.getId());
		parameters.add(person.getId());
		parameters.add(person.getOrganization().getId());
		// The initial "and ( " doubles as a sentinel. While the string is unchanged, no predicate
		// has been added yet, which decides both whether a joining operator is needed and whether
		// the clause is appended at all.
		String predicatesString = "and ( ";
		
		// Only scenario-predicate criteria are turned into SQL; criteria of any other type are
		// ignored.
		for (SearchCriterion criterion : criteria.getSearchCriterion()) {
			if (criterion.getSearchCriterionType() == SearchCriterionType.SCENARIO_PREDICATE ) {
				ScenarioPredicateSearchCriterionImpl predCriterion = (ScenarioPredicateSearchCriterionImpl) criterion;
			
				// Joins each predicate after the first with OR when the criteria logic is ANY and
				// with AND otherwise. Example: two criteria under ANY give "and ( (…) or (…) )".
				if (!predicatesString.equals("and ( ")) {
			       if (criteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ANY) {
			    	   predicatesString += " or ";
			       } else {
			    	   predicatesString += " and ";
			       }
				}
				
				predicatesString += " ( ";
		        String textValue = predCriterion.getPredicateValue().replaceAll("'", "\\'");
		         
		        // Adds like wildcards according to the operator. For the value fire, BEGINS_WITH
		        // gives fire%, CONTAINS gives %fire% and ENDS_WITH gives %fire; any other operator
		        // leaves the value unchanged, so it matches exactly.
		        if (predCriterion.getOperator() == SearchType.BEGINS_WITH) {
		          textValue = textValue + "%";
		        }
		        else if (predCriterion.getOperator() == SearchType.CONTAINS) {
		          textValue = "%" + textValue + "%";
		        }
		        else if (predCriterion.getOperator() == SearchType.ENDS_WITH) {
		          textValue = "%" + textValue;
		        }
		        // A scenario matches a predicate if it has a free-text value for a predicate of
		        // that name that matches the pattern, or, in the second subquery, a list value
		        // whose text matches.
		        predicatesString += "exists (" +
		          "  select 1" +
		          " from scen_pred_text_values v " +
		          "    inner join scen_preds p on p.scen_pred_id = v.scen_pred_id " +
		          "    inner join msg_dmn_preds mdp on mdp.msg_dmn_pred_id = p.msg_dmn_pred_id " +
		          "    inner join ev_dmn_pred edp on mdp.pred_id = edp.pred_id " +
		          "  where p.scen_id = s.scen_id " +
		          "    and edp.name = ? " + 
		          "    and v.value like ? ) ";
		        // Binds the name and the wildcard-adjusted text for the free-text subquery's two
		        // markers.
		        parameters.add(predCriterion.getPredicateName());
		        parameters.add(textValue);
		        predicatesString += " or ";
		        predicatesString += "exists (" +
		          "  select 1" +
		          " from scen_pred_list_values v " +
		          "    inner join scen_preds p on p.scen_pred_id = v.scen_pred_id " +
		          "    inner join msg_dmn_preds mdp on mdp.msg_dmn_pred_id = p.msg_dmn_pred_id " +
		          "    inner join ev_dmn_pred edp on mdp.pred_id = edp.pred_id " +
		          "    inner join ev_dmn_pred_values edpv on v.pred_value_id = edpv.pred_value_id " +
		          "  where p.scen_id = s.scen_id " +
		          "    and edp.name = ? " + 
		          "    and edpv.pred_value like ? ) ";
		        // The list-value subquery receives the predicate value as entered, so the
		        // wildcards added above apply only to the free-text branch.
		        parameters.add(predCriterion.getPredicateName());
		        parameters.add(predCriterion.getPredicateValue());
		        predicatesString += " ) ";
		        
			}
		}
		// The outer parenthesis is closed and the clause added only when at least one predicate
		// was written; otherwise the base query runs unfiltered.
		if (!predicatesString.equals("and ( ")) {
			predicatesString += " ) ";
			queryString += predicatesString;
		}
		// Grouping and ordering must follow the predicate clauses, since the predicates belong to
		// the where clause.
		queryString += "group by s.scen_id, s.name, s.descrion, s.msg \n" +
		"order by upper(s.name)";
		
	   	// Parameters are bound by zero-based position in insertion order. Five base values plus
	   	// four per predicate criterion, so two criteria give 13 values.
	   	final org.hibernate.Query query = this.getSession().createSQLQuery(queryString);
	   	int queryParameterIndex = 0;
    	for (Object queryParameter : parameters) {
    		query.setParameter(queryParameterIndex, queryParameter);
    		queryParameterIndex++;
    	}
	    List<Object[]> results = (List<Object[]>) query.list();
	    return toSupervisorItems(person, results);

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#persistScenario(com.mitebex.apex.model.messaging.Scenario)
     */
    public void persistScenario(final Scenario scenario) {

        // Only checks the argument for null. The work is done on the session as a whole, so
        // whatever was attached before is what gets written.
        if (scenario == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_PERSIST));

        }

        // Flush writes all pending changes in the session to the database. Clear then detaches
        // every loaded object, so objects held by callers become detached afterwards.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#attachFastAccessScenario(com.mitebex.apex.model.messaging.FastAccessScenario)
     */
    public FastAccessScenario attachFastAccessScenario(final FastAccessScenario fastAccessScenario) {

        if (fastAccessScenario == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_FAST));

        }

        // Same fallback as attachScenario: on a DataAccessException the merged, managed copy is
        // returned instead of the argument.
        try {

            getHibernateTemplate().saveOrUpdate(fastAccessScenario);
            return fastAccessScenario;

        } catch (DataAccessException dae) {

            return (FastAccessScenario) getHibernateTemplate().merge(fastAccessScenario);

        }

    }
    
    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioResponse(com.mitebex.apex.model.messaging.ScenarioResponse)
     */
    public ScenarioResponse attachScenarioResponse(final ScenarioResponse scenarioResponse) {
    	
        if (scenarioResponse == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_RES));

        }
        
        try {
            getHibernateTemplate().saveOrUpdate(scenarioResponse);
            return scenarioResponse;
        } catch (DataAccessException dae) {

            return (ScenarioResponse) getHibernateTemplate().merge(scenarioResponse);

        }
    }
    
    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#attachScenarioPredicate(com.mitebex.apex.model.messaging.ScenarioPredicate)
     */
    public ScenarioPredicate attachScenarioPredicate(final ScenarioPredicate scenarioPredicate) {
    	
        // Reuses the scenario-response message for a null predicate; the rest follows the same
        // saveOrUpdate-then-merge pattern.
        if (scenarioPredicate == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_RES));

        }
        
        try {
            getHibernateTemplate().saveOrUpdate(scenarioPredicate);
            return scenarioPredicate;
        } catch (DataAccessException dae) {

            return (ScenarioPredicate) getHibernateTemplate().merge(scenarioPredicate);

        }
    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getFastAccessScenarios(com.mitebex.apex.model.Person)
     */
    public List<FastAccessScenario> getFastAccessScenarios(Person owner) {

        // An owner is required; a null owner throws an invalid-argument exception.
        if (owner == null) {

            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_USE));

        }

        return getHibernateTemplate().find(QUERY_FOR_FAST_ACCESS, owner);

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#persistFastAccessScenario(com.mitebex.apex.model.messaging.FastAccessScenario)
     */
    public void persistFastAccessScenario(
            final FastAccessScenario fastAccessScenario) {

        if (fastAccessScenario == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_FSCE_PERSIST));

        }

        // Flushes and detaches everything in the session, not only fast-access entries.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#attachScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
     */
    public ScheduledScenario attachScheduledScenario(
            final ScheduledScenario schedule) {

        if (schedule == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_SCH_PERSIST));

        }

        // On a DataAccessException, the merge result is the managed schedule and is what callers
        // should keep.
        try {

            getHibernateTemplate().saveOrUpdate(schedule);
            return schedule;

        } catch (DataAccessException dae) {

            return (ScheduledScenario) getHibernateTemplate().merge(schedule);

        }

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#persistScheduledScenario(com.mitebex.apex.model.messaging.ScheduledScenario)
     */
    public void persistScheduledScenario(final ScheduledScenario schedule) {

        if (schedule == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_SCH_PERSIST));

        }

        getHibernateTemplate().flush();
        getHibernateTemplate().clear();

    }

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#removeRecipientFromScenario(com.mitebex.apex.model.GroupableRecipient)
     */
    public void removeRecipientFromScenario(final GroupableRecipient recipient) {

        if (recipient == null) {

            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_SCE_REC_REMOVE));

        }

        // The scenarios come back attached to the session, and removeRecipient only changes them
        // in memory. Nothing is saved here, so the change reaches the database when the session is
        // next flushed.
        List<Scenario> scenarios = this.getScenariosByRecipient(recipient);
        for (Scenario scenario : scenarios) {
        	scenario.removeRecipient(recipient);
        }        

    }

    /**
     * Method to get the logging proxy associated with this class.
     * 
     * @return the logging proxy associated with this class.
     */
    private LogProxy getLogProxy() {

        return logProxy;

    }

    
	/**
	 * @see com.mitebex.apex.dao.ScenarioDAO#attachFile(com.mitebex.apex.model.messaging.FileAttachment)
	 */
	public FileAttachment attachFile(final FileAttachment attachment) {
		
		if (attachment == null) {
			
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_FILE_ATTACHMENT));
			
		} else {
			
            try {
            	
            	// Looks for an existing attachment on the same scenario with the same file name.
            	// uniqueResult expects at most one such row.
            	Query query = getSession().createQuery(QUERY_UNIQUE_ATTACHMENT);
            	query.setParameter("scenario", attachment.getScenario());
            	query.setParameter("filename", attachment.getFileName());
            	
            	FileAttachment existingAttachment = (FileAttachment)query.uniqueResult();
            	// Copying the existing id makes the following saveOrUpdate update that row instead
            	// of inserting a new one. Uploading the same file name again therefore replaces
            	// the earlier attachment.
            	if (existingAttachment != null) {
                    attachment.setId(existingAttachment.getId());
            	}
           	
                getHibernateTemplate().saveOrUpdate(attachment);
                return attachment;


            } 
            catch (DataAccessException dae) {

                // On a DataAccessException, falls back to merge and returns the managed copy, like
                // the other attach methods.
                return (FileAttachment) getHibernateTemplate().merge(attachment);

            }
		}		
	}
	
	/**
	 * @see com.mitebex.apex.dao.ScenarioDAO#getAttachments(long)
	 */
	public List<FileAttachment> getAttachments(long scenarioId) {
		
		Query query = getSession().createQuery(QUERY_ALL_ATTACHMENTS);
		query.setParameter("scenario",scenarioId);
		
		return query.list();
	}

	/**
	 * @see com.mitebex.apex.dao.ScenarioDAO#removeAttachment(long)
	 */
	public void removeAttachment(long attachmentId) {		
		
		// Returns without doing anything when no attachment has the id.
		FileAttachment attachment = (FileAttachment)getHibernateTemplate().get(FileAttachment.class, new Long(attachmentId));
		if (attachment != null) {
			
			// soft delete: set the deleted flag instead of deleting the row
			
			attachment.setDeletedId(attachmentId);
			getHibernateTemplate().saveOrUpdate(attachment);
			
			// need to remove this attachment from the scenario list as well
			Scenario scenario = getScenarioById(attachment.getScenario().getId());
			scenario.getAttachments().remove(attachment);
			getHibernateTemplate().saveOrUpdate(scenario);
		}
	}

	/**
	 * @see com.mitebex.apex.dao.ScenarioDAO#getAttachment(long)
	 */
	public FileAttachment getAttachment(long attachmentId) {
		
		// Returns null when no attachment has the id.
		return (FileAttachment)getHibernateTemplate().get(FileAttachment.class, new Long(attachmentId));						
	}

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getRecipients(long)
     */
	public List<ScenarioRecipient> getRecipients(long scenarioId) {

		// Named parameter scenarioId is compared with the scenario's id, so only the long is
		// needed.
		Query query = getSession().createQuery(QUERY_SCENARIO_RECIPIENTS);

		query.setParameter("scenarioId", scenarioId);

		return (List<ScenarioRecipient>) query.list();
		
	}

    /**
     * @see com.mitebex.apex.dao.ScenarioDAO#getAdditionalFillCount(long)
     */
	public Integer getAdditionalFillCount(long scenarioId) {

        Query query = getSession().createQuery(QUERY_ADDITIONAL_FILL_COUNT);
        
        query.setParameter("scenarioId", scenarioId);

        // The cast assumes additionalFillCount is mapped as an Integer. The result is null when
        // the id matches no scenario.
        return (Integer)query.uniqueResult();

	}

}
