package com.mitebex.apex.dao.hibernate.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioInitiator;
import com.mitebex.apex.model.view.RecipientDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Looks up initiator information for a scenario.
 *
 */
public class ScenarioInitiatorDAO extends HibernateDaoSupport {

	/**
	 * @param term
	 *            The SQL LIKE query arguments.
	 * @return Persons in the Organization that match the search term who have
	 *         permission to supervise or initiate scenarios.
	 */
	public List<RecipientDescription> findPersons(Organization organization, String term, int limit) {
		// Splitting on whitespace can yield empty parts. For example, " ann lee" gives "", "ann"
		// and "lee", and an empty or blank term adds no filter at all.
		String[] termParts = term.split("\\s+");

		// use the targetName as the user name for recipients
		// and perform an aggregation on all of the properties used in the query
		// just in case the User has more than one role
		String hql = "select distinct p.id,"
				+ "   concat(concat(p.firstName, ' '), p.lastName) as fullName, " + "  p.targetName as userId, "
				+ " p.firstName, p.lastName " + createPersonQuery(termParts) + " order by p.firstName, p.lastName";

		// Joining through groups, roles and permissions gives one row per matching permission. The
		// distinct collapses those rows to one per person, and firstName and lastName are selected
		// so the ORDER BY columns appear in the distinct select list.
		Query q = getSession().createQuery(hql);
		// The limit applies to the distinct, ordered rows.
		q.setMaxResults(limit);
		q.setParameter("org", organization);
		// Parameters are named "term" plus the index in the split array. This loop must skip
		// exactly the same empty parts as createPersonQuery, or a parameter would be bound that
		// the query does not declare.
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				q.setParameter("term" + i, part);
			}
		}

		List<RecipientDescription> persons = new ArrayList<RecipientDescription>();
		List<Object[]> results = q.list();
		for (Object[] result : results) {
			// The array positions follow the select list: id, full name, then targetName.
			Long id = (Long) result[0];
			String fullName = (String) result[1];
			String userId = (String) result[2];

			// The label has the form "first last (targetName)". Only the full name is kept as the
			// searchable name.
			RecipientDescription rc = new RecipientDescription(id, fullName + " (" + userId + ")");
			rc.setSearchableName(fullName);
			persons.add(rc);
		}

		return persons;
	}

	/**
	 * @param query
	 *            The SQL LIKE query arguments.
	 * @return The count of Persons in the Organization that match the search
	 *         term who have permission to supervise or initiate scenarios.
	 */
	public int countMatchingPersons(Organization organization, String query) {
		String[] termParts = query.split("\\s+");

		String hql = "select count(distinct p.id) " + createPersonQuery(termParts);
		Query q = getSession().createQuery(hql);
		q.setParameter("org", organization);
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				q.setParameter("term" + i, part);
			}
		}

		int count = 0;
		// The count query yields a single row, and the loop returns 0 if no row comes back.
		Iterator it = q.iterate();
		while (it.hasNext()) {
			count += ((Number) it.next()).intValue();
		}

		return count;
	}

	/**
	 * Returns a HQL query segment that matches persons who can initiate
	 * scenarios in the system.
	 *
	 * @param termParts
	 *            Query arguments used to filter results.
	 * @return A query segment that filters out unsuitable persons who cannot
	 *         initiate a scenario.
	 */
	private String createPersonQuery(String[] termParts) {
		// A person qualifies if any of their groups has a role holding either scenario permission,
		// and only persons whose deletedId is -1 are included.
		String hql = "from PersonImpl p "
				+ "  join p.administrativeGroups g " + "  join g.roles r " + "  join r.permissions perm "
				+ "where p.organization = :org and p.deletedId = -1 "
				+ "  and perm.name in ('ability.act.SuperviseScenario', 'ability.act.InitiateScenarios') ";
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				// Every term must match as a case-insensitive substring of the target name, first
				// name or last name. The terms are ANDed, so "ann lee" needs both "ann" and "lee"
				// to match somewhere.
				hql = hql + "  and (p.lowerTargetName like lower(concat(concat('%', :term" + i + "), '%')) "
						+ "  or lower(p.firstName) like lower(concat(concat('%', :term" + i + "), '%')) "
						+ "  or lower(p.lastName) like lower(concat(concat('%', :term" + i + "), '%'))) ";
			}
		}
		return hql;
	}

	/**
	 * @param query
	 *            The SQL LIKE query arguments.
	 * @return The count of Roles in the Organization that match the search term
	 *         and have permission to initiate scenarios.
	 */
	public int countMatchingRoles(Organization organization, String query) {
		String[] termParts = query.split("\\s+");

		// Joining through roles and permissions repeats groups, so groups are counted by distinct
		// id.
		String hql = "select count(distinct g.id) " + createRoleQuery(termParts);
		Query q = getSession().createQuery(hql);
		q.setParameter("org", organization);
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				q.setParameter("term" + i, part);
			}
		}

		int count = 0;
		Iterator it = q.iterate();
		while (it.hasNext()) {
			count += ((Number) it.next()).intValue();
		}

		return count;
	}

	/**
	 * @param query
	 *            The SQL LIKE query arguments.
	 * @return Roles in the Organization that match the search term and have
	 *         permission to initiate scenarios.
	 */
	public List<RecipientDescription> findRoles(Organization organization, String query, int limit) {
		String[] termParts = query.split("\\s+");

		String hql = "select distinct g.id, "
				+ "  g.name " + createRoleQuery(termParts) + " order by g.name ";
		Query q = getSession().createQuery(hql);
		q.setMaxResults(limit);
		q.setParameter("org", organization);
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				q.setParameter("term" + i, part);
			}
		}

		List<RecipientDescription> persons = new ArrayList<RecipientDescription>();
		List<Object[]> results = q.list();
		for (Object[] result : results) {
			Long id = (Long) result[0];
			String name = (String) result[1];

			RecipientDescription rc = new RecipientDescription(id, name);
			rc.setSearchableName(name);
			persons.add(rc);
		}

		return persons;
	}

	/**
	 * Returns a HQL query segment that matches roles that can initiate
	 * scenarios in the system.
	 *
	 * @param termParts
	 *            Query arguments used to filter results.
	 * @return A query segment that filters out roles that cannot initiate a
	 *         scenario.
	 */
	private String createRoleQuery(String[] termParts) {
		// Groups are matched through their roles' permissions, and unlike persons they have no
		// deletedId filter.
		String hql = "from DefaultAdministrativeGroupImpl g "
				+ "  join g.roles r " + "  join r.permissions p "
				+ "where g.organization = :org "
				+ "  and p.name in ('ability.act.SuperviseScenario', 'ability.act.InitiateScenarios') ";
		for (int i = 0; i < termParts.length; ++i) {
			String part = termParts[i];
			if (!part.isEmpty()) {
				// Each non-empty term must be a substring of the group name, and all terms must
				// match.
				hql += "and lower(g.name) like lower(concat(concat('%', :term" + i + "), '%')) ";
			}
		}
		return hql;
	}

	/**
	 * @return The initiator information for the scenario.
	 */
	public List<ScenarioInitiator> findInitiatorsByScenario(Scenario scenario) {
		// Left joins keep initiators that have only a role or only a person. The "p is null"
		// clause lets role entries through while still dropping persons whose deletedId is not -1.
		String queryString = "from ScenarioInitiator i "
				+ " left join fetch i.role r " + "  left join fetch i.person p "
				+ "where i.scenario = :s and (p is null or p.deletedId = -1) "
				+ "order by upper(r.name), upper(p.firstName), upper(p.lastName), upper(p.targetName) ";
		return getSession().createQuery(queryString).setEntity("s", scenario).list();
	}

	/**
	 * Creates and saves one initiator entry for the scenario with the given flags, and returns the
	 * saved instance.
	 */
	public ScenarioInitiator add(Scenario scenario, AdministrativeGroup role, Person person, boolean testAllowed,
			boolean launchAllowed, boolean editConferenceBridgeAllowed, boolean editMessageAllowed,
			boolean editAttachmentsAllowed, boolean editPredicatesAllowed, boolean editRecipientsAllowed,
			boolean editResponsesAllowed, boolean editHandlingAllowed, boolean editDevicesAllowed,
			boolean editStatusMessagesAllowed) {
		ScenarioInitiator i = new ScenarioInitiator();
		i.setScenario(scenario);
		i.setRole(role);
		i.setPerson(person);
		i.setTestAllowed(testAllowed);
		i.setLaunchAllowed(launchAllowed);
		i.setEditConferenceBridgeAllowed(editConferenceBridgeAllowed);
		i.setEditMessageAllowed(editMessageAllowed);
		i.setEditAttachmentsAllowed(editAttachmentsAllowed);
		i.setEditPredicatesAllowed(editPredicatesAllowed);
		i.setEditRecipientsAllowed(editRecipientsAllowed);
		i.setEditResponsesAllowed(editResponsesAllowed);
		i.setEditHandlingAllowed(editHandlingAllowed);
		i.setEditDevicesAllowed(editDevicesAllowed);
		i.setEditStatusMessagesAllowed(editStatusMessagesAllowed);
		getSession().save(i);
		return i;
	}

	public void remove(Organization organization, List<Long> scenarioInitiatorIds) {
		// This is native SQL on table names. Ids whose scenario belongs to another organization
		// are not deleted.
		String query = "delete from scen_initiators where scen_id in (select scens.scen_id from scens where scens.org_id = :orgId) and scen_init_id in (:ids)";
		getSession().createSQLQuery(query).
				setLong("orgId", organization.getId()).
				setParameterList("ids", scenarioInitiatorIds).
				executeUpdate();
	}

	public void update(Organization organization, Long scenarioInitiatorId, boolean testAllowed, boolean launchAllowed,
			boolean editConferenceBridgeAllowed, boolean editMessageAllowed, boolean editAttachmentsAllowed,
			boolean editPredicatesAllowed, boolean editRecipientsAllowed, boolean editResponsesAllowed,
			boolean editHandlingAllowed, boolean editDevicesAllowed, boolean editStatusMessagesAllowed) {
		// The lookup is scoped to the organization, so an id from another organization does not
		// match.
		ScenarioInitiator initiator = (ScenarioInitiator) getSession().createQuery(
				"from ScenarioInitiator where scenario.organization = :org and id = :id")
				.setParameter("org", organization)
				.setParameter("id", scenarioInitiatorId).uniqueResult();
		initiator.setTestAllowed(testAllowed);
		initiator.setLaunchAllowed(launchAllowed);
		initiator.setEditConferenceBridgeAllowed(editConferenceBridgeAllowed);
		initiator.setEditMessageAllowed(editMessageAllowed);
		initiator.setEditAttachmentsAllowed(editAttachmentsAllowed);
		initiator.setEditPredicatesAllowed(editPredicatesAllowed);
		initiator.setEditRecipientsAllowed(editRecipientsAllowed);
		initiator.setEditResponsesAllowed(editResponsesAllowed);
		initiator.setEditHandlingAllowed(editHandlingAllowed);
		initiator.setEditDevicesAllowed(editDevicesAllowed);
		initiator.setEditStatusMessagesAllowed(editStatusMessagesAllowed);
		getSession().update(initiator);
	}

	/**
	 * @param scenario
	 *            A scenario
	 * @param person
	 *            A person
	 * @return A transient ScenarioInitiator instance assigned to the person
	 *         and scenario, whose permissions combine those granted to the
	 *         Person itself and to the Person's roles.
	 */
	public ScenarioInitiator findByScenarioAndPerson(Scenario scenario, Person person) {
		// uniqueResult throws if a scenario has more than one direct entry for the same person.
		ScenarioInitiator matchByPerson = (ScenarioInitiator) getSession().createQuery(
				"from ScenarioInitiator where scenario = :scenario and person = :person").setParameter("scenario",
						scenario).setParameter("person", person).uniqueResult();

		// This finds entries granted to any administrative group the person belongs to.
		List<ScenarioInitiator> matchByRole = getSession()
				.createQuery(
						"select i from ScenarioInitiator i, PersonImpl p "
								+ "where i.scenario = :scenario and p = :person "
								+ "and i.role in elements(p.administrativeGroups)")
				.setParameter("scenario", scenario).setParameter("person", person).list();

		List<ScenarioInitiator> matches = new ArrayList<ScenarioInitiator>(matchByRole);
		if (matchByPerson != null) {
			matches.add(matchByPerson);
		}

		// This instance is never saved. Flags are only ever switched on below, so with no matches
		// none is set.
		ScenarioInitiator initiator = new ScenarioInitiator();
		initiator.setPerson(person);
		initiator.setScenario(scenario);

		// The result is the union of all matches. For example, a role granting test plus a direct
		// entry granting launch gives both.
		for (ScenarioInitiator match : matches) {
			if (match.isTestAllowed()) {
				initiator.setTestAllowed(true);
			}
			if (match.isLaunchAllowed()) {
				initiator.setLaunchAllowed(true);
			}
			if (match.isEditConferenceBridgeAllowed()) {
				initiator.setEditConferenceBridgeAllowed(true);
			}
			if (match.isEditMessageAllowed()) {
				initiator.setEditMessageAllowed(true);
			}
			if (match.isEditAttachmentsAllowed()) {
				initiator.setEditAttachmentsAllowed(true);
			}
			if (match.isEditPredicatesAllowed()) {
				initiator.setEditPredicatesAllowed(true);
			}
			if (match.isEditRecipientsAllowed()) {
				initiator.setEditRecipientsAllowed(true);
			}
			if (match.isEditResponsesAllowed()) {
				initiator.setEditResponsesAllowed(true);
			}
			if (match.isEditHandlingAllowed()) {
				initiator.setEditHandlingAllowed(true);
			}
			if (match.isEditDevicesAllowed()) {
				initiator.setEditDevicesAllowed(true);
			}
			if (match.isEditStatusMessagesAllowed()) {
				initiator.setEditStatusMessagesAllowed(true);
			}
		}
		return initiator;
	}
}
