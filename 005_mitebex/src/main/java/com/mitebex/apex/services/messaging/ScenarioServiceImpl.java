/*
 * Implements ScenarioService with three collaborators set through setters: a ScenarioDAO for
 * storage, an EnhancedMessageService for the messages tied to scenarios, and a PersonService used
 * when launching. Most methods pass their argument straight to the DAO and return its result. The
 * methods with their own logic clear message links before a scenario is deleted, fill or list the
 * ten fast access slots numbered 0 to 9, turn fast access entries into spoken prompts, launch a
 * slot's scenario and build empty schedules. Each setter must run before any method that uses its
 * collaborator, or the call throws a NullPointerException.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.FastAccessScenarioImpl;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioImpl;
import com.mitebex.apex.model.messaging.ScenarioObserver;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.ScheduledScenario;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScenarioServiceImpl implements ScenarioService {

	/**
	 * Interface to the Scenario Hibernate DAO
	 */
	private ScenarioDAO scenarioDAO;
	/**
	 * Interface to the EnhancedMessage services
	 */
	private EnhancedMessageService enhancedMessageService;
	/**
	 * Interface for Person services
	 */
	private PersonService personService;

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(
			EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.messaging.ScenarioService#
	 * attachScenario
	 * (com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public Scenario attachScenario(Scenario scenario) {
		return getScenarioDAO().attachScenario(scenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.messaging.ScenarioService#
	 * persistScenario
	 * (com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public void persistScenario(Scenario scenario) {
		getScenarioDAO().persistScenario(scenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#createScenario
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public Scenario createScenario(Person creator) {
		// Only constructs a ScenarioImpl for the creator and makes no DAO call; the caller decides
		// when to persist or attach it.
		return new ScenarioImpl(creator);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenario(long
	 * )
	 */
	@Override
	public Scenario getScenario(long scenarioId) {
		return getScenarioDAO().getScenarioById(scenarioId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#deleteScenario
	 * (com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public void deleteScenario(Scenario scenario) {
		// The messages that still point at the scenario are found first so their links can be
		// cleared before the scenario is deleted. With an empty list the loop does nothing and the
		// delete runs at once.
		List<EnhancedMessage> messages = getEnhancedMessageService().getEnhancedMessagesByScenario(
				scenario);

		for (EnhancedMessage message : messages) {
			// attachEnhancedMessage is called before the scenario reference is cleared, and the
			// null is set on the same message object the lookup returned.
			getEnhancedMessageService().attachEnhancedMessage(message);
			message.setScenario(null);
		}
		
		// This runs only after the loop, so none of the messages found above still refers to the
		// scenario when it is deleted.
		getScenarioDAO().deleteScenario(scenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#deleteScheduledScenario
	 * (com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public void deleteScheduledScenario(ScheduledScenario scheduledScenario) {
		getScenarioDAO().deleteScheduledScenario(scheduledScenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#copyScenario
	 * (com.mitebex.apex.model.messaging.Scenario)
	 */
	@Override
	public Scenario copyScenario(Scenario origScenario) {
		// Builds a new ScenarioImpl through its constructor that takes a Scenario, and makes no
		// DAO call.
		return new ScenarioImpl(origScenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenarioPredicateById
	 * (long)
	 */
	@Override
	public ScenarioPredicate getScenarioPredicateById(long id) {
		return getScenarioDAO().getScenarioPredicateById(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getSupervisedScenarios
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<Scenario> getSupervisedScenarios(Person supervisor) {
		return getScenarioDAO().getSupervisedScenarios(supervisor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getSupervisedIgnoreVisibilityScenarios
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person supervisor) {
		return getScenarioDAO().getSupervisedIgnoreVisibilityScenarios(supervisor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenariosLaunchableBySupervisor
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<Scenario> getScenariosLaunchableBySupervisor(Person supervisor) {
		// The service name and the DAO name differ here: getScenariosLaunchableBySupervisor maps
		// to getLaunchableSupervisedScenarios.
		return getScenarioDAO().getLaunchableSupervisedScenarios(supervisor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenariosLaunchableByPerson
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<Scenario> getScenariosLaunchableByPerson(Person user) {
		return getScenarioDAO().getLaunchableScenarios(user);
	}

	@Override
	public List<Scenario> getScenariosTestableByPerson(Person user) {
		return getScenarioDAO().getTestableScenarios(user);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getFastAccessScenarios
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<FastAccessScenario> getFastAccessScenarios(Person currentUser) {
		// Returns the DAO's list directly. getFilledFastAccessScenarios,
		// getAvailableFastAccessNumbers, the prompt builder and both launch methods all start from
		// this list.
		return getScenarioDAO().getFastAccessScenarios(currentUser);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getFilledFastAccessScenarios
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<FastAccessScenario> getFilledFastAccessScenarios(Person currentUser) {
		// The list from getFastAccessScenarios is extended in place and returned. Stored entries
		// come first, in DAO order, and placeholders follow in ascending slot order.
		List<FastAccessScenario> fastAccessScenarios = getFastAccessScenarios(currentUser);
		
    	// Slots run from 0 to 9. For each slot a linear scan checks whether a stored entry already
    	// has that number, which costs about ten comparisons per stored entry.
    	for (int i=0; i<10; i++ ) {
   			boolean found=false;
   			for (FastAccessScenario item : fastAccessScenarios) {
   	   			if (i==item.getFastAccessNumber()) {
   	   				found = true;
   	   				break;
   	   			}
    		}
   			// A placeholder is a new FastAccessScenarioImpl owned by the user, with only its slot
   			// number set, and it is not persisted here. Example: stored slots 1 and 3 give those
   			// two entries followed by placeholders 0, 2, 4, 5, 6, 7, 8 and 9, ten entries in all.
   			if (!found) {
   				FastAccessScenario newFastAccess = new FastAccessScenarioImpl();
				newFastAccess.setFastAccessNumber(i);
				newFastAccess.setOwner(currentUser);
				fastAccessScenarios.add(newFastAccess);
   			}
    	}
    	return fastAccessScenarios;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getAvailableFastAccessNumbers
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public Collection<Integer> getAvailableFastAccessNumbers(Person currentUser) {
		// The candidate list is 1, 2, ..., 9, 0, because i%10 turns 10 into 0, so slot 0 comes
		// last.
		ArrayList<Integer> numbers = new ArrayList<Integer>(10);
    	// Add all numbers
    	for (int i=1; i<=10; i++)
    		numbers.add(i%10);
    	// Remove any numbers already used
    	for (FastAccessScenario item : getFastAccessScenarios(currentUser)) {
    		// Boxing the number selects List.remove(Object), which drops the first equal element,
    		// rather than remove(int), which removes by position. Example: used slots 0 and 5
    		// leave 1, 2, 3, 4, 6, 7, 8, 9. A number outside 0 to 9 removes nothing.
    		numbers.remove(new Integer(item.getFastAccessNumber()));
    	}
    	return numbers;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachScenarioObserver
	 * (com.mitebex.apex.model.messaging.ScenarioObserver)
	 */
	@Override
	public ScenarioObserver attachScenarioObserver(
			ScenarioObserver scenarioObserver) {
		return getScenarioDAO().attachScenarioObserver(scenarioObserver);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistScenarioObserver
	 * (com.mitebex.apex.model.messaging.ScenarioObserver)
	 */
	@Override
	public void persistScenarioObserver(ScenarioObserver scenarioObserver) {
		getScenarioDAO().persistScenarioObserver(scenarioObserver);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachScenarioRecipient
	 * (com.mitebex.apex.model.messaging.ScenarioRecipient)
	 */
	@Override
	public ScenarioRecipient attachScenarioRecipient(
			ScenarioRecipient scenarioRecipient) {
		return getScenarioDAO().attachScenarioRecipient(scenarioRecipient);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistScenarioRecipient
	 * (com.mitebex.apex.model.messaging.ScenarioRecipient)
	 */
	@Override
	public void persistScenarioRecipient(ScenarioRecipient scenarioRecipient) {
		getScenarioDAO().persistScenarioRecipient(scenarioRecipient);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachScenarioResponse
	 * (com.mitebex.apex.model.messaging.ScenarioResponse)
	 */
	@Override
	public ScenarioResponse attachScenarioResponse(
			ScenarioResponse scenarioResponse) {
		return getScenarioDAO().attachScenarioResponse(scenarioResponse);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistScenarioResponse
	 * (com.mitebex.apex.model.messaging.ScenarioResponse)
	 */
	@Override
	public void persistScenarioResponse(ScenarioResponse response) {
		getScenarioDAO().persistScenarioResponse(response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachScenarioPredicate
	 * (com.mitebex.apex.model.messaging.ScenarioPredicate)
	 */
	@Override
	public ScenarioPredicate attachScenarioPredicate(
			ScenarioPredicate scenarioPredicate) {
		return getScenarioDAO().attachScenarioPredicate(scenarioPredicate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistScenarioPredicate
	 * (com.mitebex.apex.model.messaging.ScenarioPredicate)
	 */
	@Override
	public void persistScenarioPredicate(ScenarioPredicate scenarioPredicate) {
		getScenarioDAO().persistScenarioPredicate(scenarioPredicate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachFastAccessScenario
	 * (com.mitebex.apex.model.messaging.FastAccessScenario)
	 */
	@Override
	public FastAccessScenario attachFastAccessScenario(
			FastAccessScenario fastAccessScenario) {
		return  getScenarioDAO().attachFastAccessScenario(fastAccessScenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#findScenarios
	 * (com.mitebex.apex.model.location.Organization,
	 * com.mitebex.apex.model.search.SearchCriteria,
	 * com.mitebex.apex.model.Person)
	 */
	@Override
	public List<Scenario> findScenarios(Organization org,
			SearchCriteria criteria, Person user) {
		return getScenarioDAO().findScenarios(org, criteria, user);
	}

	/**
	 * Retrieves all scenarios from the database.
	 * 
	 * @return a list of all Scenarios
	 */
	public List<Scenario> getAllScenarios() {
		// Not declared in ScenarioService, so it can only be called through this class type.
		return getScenarioDAO().getAllScenarios();
	}

	/**
	 * Retrieves a scenario from the database using its id. 
	 * 
	 * @param scenarioId
	 *            internal id of the Scenario to be retrieved
	 * @return a Scenario
	 */
	public Scenario getScenarioById(long scenarioId) {
		// Performs the same DAO lookup as getScenario and is also not part of the interface.
		return getScenarioDAO().getScenarioById(scenarioId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenariosByIds
	 * (java.util.Collection)
	 */
	@Override
	public List<Scenario> getScenariosByIds(Collection<String> ids) {
		// Empty ids give an empty list, and a duplicate id adds that scenario once for each
		// occurrence.
		List<Scenario> scenarios = new ArrayList<Scenario>();
		for (String id : ids) {
			// Long.parseLong throws NumberFormatException for a blank or non-numeric id, which
			// ends the whole call with no partial list returned.
			long realId = Long.parseLong(id);
			// Whatever getScenario returns is added unchanged, so each result sits at the position
			// of its id.
			scenarios.add(getScenario(realId));
		}
		return scenarios;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenarioByName
	 * (com.mitebex.apex.model.location.Organization, java.lang.String)
	 */
	@Override
	public Scenario getScenarioByName(Organization org, String scenarioName) {
		return getScenarioDAO().getScenarioByName(org, scenarioName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenariosByMessageDomain
	 * (com.mitebex.apex.model.messaging.MessageDomain)
	 */
	@Override
	public List<Scenario> getScenariosByMessageDomain(
			MessageDomain messageDomain) {
		return getScenarioDAO().getScenariosByMessageDomain(messageDomain);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScenariosByOrganization
	 * (com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public List<Scenario> getScenariosByOrganization(Organization org) {
		return getScenarioDAO().getScenariosByOrganization(org);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistFastAccessScenario
	 * (com.mitebex.apex.model.messaging.FastAccessScenario)
	 */
	@Override
	public void persistFastAccessScenario(FastAccessScenario fastAccessScenario) {
		getScenarioDAO().persistFastAccessScenario(fastAccessScenario);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#checkIfScenarioNameExists
	 * (java.lang.String, com.mitebex.apex.model.location.Organization)
	 */
	@Override
	public boolean checkIfScenarioNameExists(String name, Organization org) {
		// A name counts as taken when the lookup returns a non-null scenario for that
		// organization.
		if (getScenarioByName(org, name) != null) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#attachScheduledScenario
	 * (com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public ScheduledScenario attachScheduledScenario(
			ScheduledScenario schedule) {
		return getScenarioDAO().attachScheduledScenario(schedule);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#persistScheduledScenario
	 * (com.mitebex.apex.model.messaging.ScheduledScenario)
	 */
	@Override
	public void persistScheduledScenario(ScheduledScenario schedule) {
		getScenarioDAO().persistScheduledScenario(schedule);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScheduledScenarioById
	 * (long)
	 */
	@Override
	public ScheduledScenario getScheduledScenarioById(long scheduleId) {
		return getScenarioDAO().getScheduledScenarioById(scheduleId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.messaging.ScenarioService#getScheduledScenariosManagedByUser
	 * (com.mitebex.apex.model.Person)
	 */
	@Override
	public List<ScheduledScenario> getScheduledScenariosManagedByUser(
			Person user) {
		return getScenarioDAO().getScheduledScenariosManagedByUser(user);
	}

	/**
	 * Every DAO-backed method reads the DAO through this getter, so setScenarioDAO must be called
	 * before any of them.
	 */
	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.ScenarioService#createSingleSchedule()
	 */
	@Override
	public DateRuleContainer createSingleSchedule() {
		// A single schedule is one inclusive rule holding one collection with a single default
		// DateRangeImpl, which the caller fills in.
		DateRangeCollection rangeCollection = new DateRangeCollection();
		DateRange range = new DateRangeImpl();
		rangeCollection.addDateRange(range);
		DateRuleContainer ruleContainer = new DateRuleContainer();
		
		ruleContainer.addInclusiveRule(rangeCollection);
		return ruleContainer;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.ScenarioService#createRecurringSchedule()
	 */
	@Override
	public RepeatingPattern createRecurringSchedule() {
		// Returns a new RepeatingPattern with its default settings and stores nothing.
		RepeatingPattern dateRule = new RepeatingPattern();
		return dateRule;
	}

	@Override
	public ScriptVariable getFastAccessScenarioScriptVariable(Person currentUser) {
		// Builds one prompt string for each usable entry, in the DAO's order.
		List<FastAccessScenario> faScenarios = getFastAccessScenarios(currentUser);
		ScriptVariable faScenariosVar = new ScriptVariable();
		for (FastAccessScenario faScenario : faScenarios) {
			int accessNumber = faScenario.getFastAccessNumber();
			Scenario scenario = faScenario.getScenario();
			// faScenario.isComplete() is checked first, and && skips the second check when it is
			// false, so the scenario is only read for complete entries. An entry is offered only
			// when both checks pass.
			if ((faScenario.isComplete()) && (scenario.isComplete())) {
				String scenarioName = scenario.getName();
				// Example: slot 3 holding a scenario named Evacuation gives the prompt 3 to launch
				// Evacuation.
				String prompt = accessNumber + " to launch " + scenarioName;
				faScenariosVar.add(prompt);
			}
		}
		return faScenariosVar;
	}

	@Override
	public boolean launchFastAccessScenario(Person person, int fastAccessIndex) {
		// Launches without a recorded voice message, and the null is passed on to
		// EnhancedMessageService.launch.
		return launchFastAccessScenario(person, fastAccessIndex, null);
	}

	@Override
	public boolean launchFastAccessScenario(Person person, int fastAccessIndex,
			VoiceMessage voiceMessage) {
		// The person is attached before their fast access entries are read, and the return value
		// is not used.
		getPersonService().attachPerson(person);
		List<FastAccessScenario> faScenarios = getFastAccessScenarios(person);
		for (FastAccessScenario faScenario : faScenarios) {
			// Only the first entry with the requested slot number is considered, because every
			// branch inside returns.
			if (faScenario.getFastAccessNumber() == fastAccessIndex) {
				// An incomplete entry, or an entry whose scenario is incomplete, returns false
				// before any message is created.
				if (faScenario.isComplete() == false) return false;
				Scenario scenario = faScenario.getScenario();
				if (scenario.isComplete() == false) return false;

				// A new enhanced message is created from the scenario and the person and then
				// launched with the optional voice message. True is returned once launch returns
				// normally.
				EnhancedMessage enhancedMessage = getEnhancedMessageService()
						.createEnhancedMessage(scenario, person);
				getEnhancedMessageService().launch(enhancedMessage, voiceMessage);
				return true;
			}
		}
		// Reached when no entry has the requested slot number, including when the person has no
		// entries at all.
		return false;
	}

}
