/*
 * Declares storage access for messaging scenarios and the objects hung on them: observers,
 * recipients, responses, predicates, fast-access entries and scheduled runs. Lookups are by id, by
 * organization and name, by message domain, by recipient, or by a person whose role selects
 * supervised, launchable, testable or fast-access scenarios. Each of the seven entity types
 * written here has an attach method, which returns an object of the same type, paired with a void
 * persist method. Deletion covers scenarios and scheduled scenarios, and a recipient can be taken
 * out of scenarios.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioObserver;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.ScheduledScenario;
import com.mitebex.apex.model.search.SearchCriteria;

import java.util.List;

public interface ScenarioDAO {

	/**
	 * Takes a Scenario and returns a Scenario; callers that go on to persistScenario have this
	 * returned object to hand to it.
	 */
	public Scenario attachScenario(Scenario scenario);

	public void persistScenario(Scenario scenario);


	/**
	 * The id is a primitive long, so a null id can't be passed; the same holds for the other id
	 * lookups here.
	 */
	public Scenario getScenarioById(long id);

    public Scenario getScenarioByName(Organization org, String name);

	public List<Scenario> getAllScenarios();

    public List<Scenario> getScenariosByOrganization(Organization org);

    /**
     * Takes the same argument as getScenariosByOrganization but is a separate method, so callers
     * pick which of the two lists they get.
     */
    public List<Scenario> getIgnoreVisibilityScenariosByOrganization(Organization org);


	public List<Scenario> getScenariosByMessageDomain(MessageDomain domain);


    /**
     * Each person-based list below takes only the Person, so the person alone picks which
     * scenarios come back.
     */
    public List<Scenario> getSupervisedScenarios(Person person);

    public List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person person);

    public List<Scenario> getLaunchableSupervisedScenarios(Person person);

	public List<Scenario> getLaunchableScenarios(Person person);

	public List<Scenario> getTestableScenarios(Person person);

	public ScenarioPredicate getScenarioPredicateById(long id);	
	
	public List<FastAccessScenario> getFastAccessScenarios(Person person);


	/**
	 * Takes the organization, the search criteria and the requesting person together, so one
	 * result can depend on all three.
	 */
	public List<Scenario> findScenarios(Organization org, SearchCriteria criteria, Person person);


	public void deleteScenario(Scenario scenario);

	public void deleteScheduledScenario(ScheduledScenario scheduledScenario);
	
	

	public ScenarioObserver attachScenarioObserver(ScenarioObserver observer);

	public void persistScenarioObserver(ScenarioObserver observer);
	
	

	public ScenarioRecipient attachScenarioRecipient(ScenarioRecipient recipient);

	public void persistScenarioRecipient(ScenarioRecipient recipient);

	
	
	public ScenarioResponse attachScenarioResponse(ScenarioResponse response);

	public void persistScenarioResponse(ScenarioResponse response);
	
	

	public ScenarioPredicate attachScenarioPredicate(ScenarioPredicate predicate);

	public void persistScenarioPredicate(ScenarioPredicate predicate);	
	
	

	public FastAccessScenario attachFastAccessScenario(FastAccessScenario fastAccessScenario);

	public void persistFastAccessScenario(FastAccessScenario fastAccessScenario);
	



	/**
	 * Same attach-then-persist pairing as for Scenario, here for ScheduledScenario, which is later
	 * found by id, by organization or by managing user.
	 */
	public ScheduledScenario attachScheduledScenario(ScheduledScenario scheduledScenario);

	public void persistScheduledScenario(ScheduledScenario scheduledScenario);

	public ScheduledScenario getScheduledScenarioById(long scheduledScenarioId);
	
	public List<ScheduledScenario> getScheduledScenariosByOrganization(Organization org);

	public List<ScheduledScenario> getScheduledScenariosManagedByUser(Person user);
	
	public List<Scenario> getScenariosByRecipient(GroupableRecipient recipient);
	
	/**
	 * Takes only the recipient and no scenario, so its signature puts no limit on how many
	 * scenarios it can touch; getScenariosByRecipient lists those that hold the recipient.
	 */
	public void removeRecipientFromScenario(GroupableRecipient recipient);
}
