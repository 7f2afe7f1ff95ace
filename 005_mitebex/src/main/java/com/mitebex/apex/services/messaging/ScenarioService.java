/*
 * Declares the scenario service: creating, copying, looking up and deleting scenarios, attach and
 * persist pairs for scenarios and their observers, recipients, responses, predicates, fast access
 * entries and schedules, and launching a scenario from one of a person's fast access slots.
 * ScenarioServiceImpl implements it by forwarding most calls to a ScenarioDAO and by using
 * EnhancedMessageService for deletion and launch. That implementation only constructs the objects
 * returned by createScenario, copyScenario and the two schedule builders, and makes no DAO call
 * for them.
 */
package com.mitebex.apex.services.messaging;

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
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.Collection;
import java.util.List;

public interface ScenarioService {

	/**
	 * Persist a Hibernate proxy as a detached entity.
	 * 
	 * @param scenario
	 *            the scenario to be persisted
	 * @return the persisted scenario
	 */
	public abstract Scenario attachScenario(Scenario scenario);

	/**
	 * Method to persist a Scenario, for when it is not important to get a
	 * persisted instance.
	 * 
	 * @param scenario
	 *            the scenario to persist
	 */
	public abstract void persistScenario(Scenario scenario);

	/**
	 * Use this method to create a scenario
	 * 
	 * @param creator
	 * @return scenario
	 */
	public abstract Scenario createScenario(Person creator);

	/**
	 * In the implementation this is a direct DAO lookup by numeric id, and getScenariosByIds
	 * repeats it once per id.
	 */
	public abstract Scenario getScenario(long scenarioId);

	/**
	 * The implementation parses each string with Long.parseLong, so a non-numeric id throws
	 * NumberFormatException, and results keep the order of the ids.
	 */
	public abstract List<Scenario> getScenariosByIds(Collection<String> ids);

	public abstract List<Scenario> getScenariosByOrganization(Organization org);

	public abstract Scenario getScenarioByName(Organization org,
			String scenarioName);

	public abstract void deleteScenario(Scenario scenario);

	public abstract void deleteScheduledScenario(ScheduledScenario scheduledScenario);
	
	/**
	 * The implementation returns a new ScenarioImpl built from the original and makes no DAO call.
	 */
	public abstract Scenario copyScenario(Scenario origScenario);

	public abstract List<Scenario> getSupervisedScenarios(Person supervisor);
	
	public abstract List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person supervisor);

	public abstract List<Scenario> getScenariosLaunchableBySupervisor(Person supervisor);

	public abstract List<Scenario> getScenariosLaunchableByPerson(Person user);

	public abstract List<Scenario> getScenariosTestableByPerson(Person user);

	public abstract List<FastAccessScenario> getFastAccessScenarios(Person currentUser);

	public abstract ScriptVariable getFastAccessScenarioScriptVariable(Person currentUser);

	public abstract List<Scenario> findScenarios(Organization org,
			SearchCriteria criteria, Person user);

	public abstract ScenarioPredicate getScenarioPredicateById(long id);
	
	/**
	 * Each attach and persist pair from here on follows the attachScenario and persistScenario
	 * pattern for one entity type: attach returns an entity and persist returns nothing.
	 */
	public abstract ScenarioObserver attachScenarioObserver(ScenarioObserver scenarioObserver);
	public abstract void persistScenarioObserver(ScenarioObserver scenarioObserver);
	
	public abstract ScenarioRecipient attachScenarioRecipient(ScenarioRecipient scenarioRecipient);
	public abstract void persistScenarioRecipient(ScenarioRecipient scenarioRecipient);
	
	public abstract ScenarioResponse attachScenarioResponse(ScenarioResponse scenarioResponse);
	public abstract void persistScenarioResponse(ScenarioResponse scenarioResponse);
	
	public abstract ScenarioPredicate attachScenarioPredicate(ScenarioPredicate scenarioPredicate);
	public abstract void persistScenarioPredicate(ScenarioPredicate scenarioPredicate);
	
	public abstract FastAccessScenario attachFastAccessScenario(FastAccessScenario fastAccessScenario);	
	public abstract void persistFastAccessScenario(FastAccessScenario fastAccessScenario);
    
    /**
     * True exactly when getScenarioByName finds a scenario with that name in the organization; the
     * argument order is the reverse of getScenarioByName.
     */
    public abstract boolean checkIfScenarioNameExists(String name, Organization org);
    
    public abstract ScheduledScenario attachScheduledScenario(ScheduledScenario schedule);
    public abstract void persistScheduledScenario(ScheduledScenario schedule);
    public abstract ScheduledScenario getScheduledScenarioById(long scheduleId);
    
    public abstract List<Scenario> getScenariosByMessageDomain(MessageDomain messageDomain);
    
    public abstract List<ScheduledScenario> getScheduledScenariosManagedByUser(Person user);
    
    public abstract DateRuleContainer createSingleSchedule();
    public abstract RepeatingPattern createRecurringSchedule();
    
    /**
     * The two-argument form passes a null VoiceMessage to the three-argument form. Both return
     * false when the slot is absent, or when the entry or its scenario is not complete.
     */
    public abstract boolean launchFastAccessScenario(Person person, int fastAccessIndex);
    public abstract boolean launchFastAccessScenario(Person person, int fastAccessIndex, VoiceMessage voiceMessage);

    /**
     * Unlike getFastAccessScenarios, this pads the stored entries with unsaved placeholders so
     * every slot from 0 to 9 appears.
     */
    public abstract List<FastAccessScenario> getFilledFastAccessScenarios(Person currentUser);
    
    /**
     * Slot numbers from 0 to 9 that the person does not yet use, listed as 1 to 9 and then 0.
     */
    public abstract Collection<Integer> getAvailableFastAccessNumbers(Person currentUser);
    
}
