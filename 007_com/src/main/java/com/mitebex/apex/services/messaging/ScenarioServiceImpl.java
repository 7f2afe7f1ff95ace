/*
 * Provides scenario operations for the messaging layer. Most persistence and query calls are
 * forwarded to ScenarioDAO, and EnhancedMessageService and PersonService are brought in where a
 * task spans several objects. Deleting a scenario first clears it from every enhanced message that
 * refers to it, then removes it through the DAO. Each person has fast-access numbers 0 to 9,
 * handled here in four ways: gaps are filled with unsaved placeholders, free numbers are listed,
 * complete entries are exported as a script variable, and the scenario bound to a number is
 * launched as a new enhanced message. All three collaborators are injected by setters and must be
 * set first.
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
	 * Backs every persistence and lookup call in this class; it is set through setScenarioDAO.
	 */
	private ScenarioDAO scenarioDAO;
	/**
	 * Used by deleteScenario to find and detach messages, and by launchFastAccessScenario to
	 * create and launch a message.
	 */
	private EnhancedMessageService enhancedMessageService;
	/**
	 * Used only by launchFastAccessScenario, to attach the caller before the fast-access lookup.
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

	@Override
	public Scenario attachScenario(Scenario scenario) {
		return getScenarioDAO().attachScenario(scenario);
	}

	@Override
	public void persistScenario(Scenario scenario) {
		getScenarioDAO().persistScenario(scenario);
	}

	@Override
	public Scenario createScenario(Person owner) {
		// Returns a new ScenarioImpl owned by owner; no DAO call is made, so it is stored only
		// through persistScenario.
		return new ScenarioImpl(owner);
	}

	@Override
	public Scenario getScenario(long id) {
		return getScenarioDAO().getScenarioById(id);
	}

	@Override
	public void deleteScenario(Scenario scenario) {
		// detach the scenario from every message that still refers to it
		Collection<EnhancedMessage> messages = getEnhancedMessageService()
				.getEnhancedMessagesByScenario(scenario);
		// Each message is attached through the message service before its scenario reference is
		// cleared. The clearing is done on m itself, not on whatever the attach returns. Every
		// message is cleared before the DAO delete runs.
		for (EnhancedMessage m : messages) {
			getEnhancedMessageService().attachEnhancedMessage(m);
			m.setScenario(null);
		}

		// now delete scenario itself
		getScenarioDAO().deleteScenario(scenario);

	}

	@Override
	public void deleteScheduledScenario(ScheduledScenario schedScenario) {
		getScenarioDAO().deleteScheduledScenario(schedScenario);
	}

	@Override
	public Scenario copyScenario(Scenario scenario) {
		// The copy comes from the ScenarioImpl copy constructor; no DAO call is made here.
		return new ScenarioImpl(scenario);
	}

	@Override
	public ScenarioPredicate getScenarioPredicateById(long id) {
		return getScenarioDAO().getScenarioPredicateById(id);
	}

	@Override
	public List<Scenario> getSupervisedScenarios(Person p) {
		return getScenarioDAO().getSupervisedScenarios(p);
	}

	@Override
	public List<Scenario> getSupervisedIgnoreVisibilityScenarios(Person p) {
		return getScenarioDAO().getSupervisedIgnoreVisibilityScenarios(p);
	}

	@Override
	public List<Scenario> getScenariosLaunchableBySupervisor(Person p) {
		return getScenarioDAO().getLaunchableSupervisedScenarios(p);
	}

	@Override
	public List<Scenario> getScenariosLaunchableByPerson(Person p) {
		return getScenarioDAO().getLaunchableScenarios(p);
	}

	@Override
	public List<Scenario> getScenariosTestableByPerson(Person p) {
		return getScenarioDAO().getTestableScenarios(p);
	}

	@Override
	public List<FastAccessScenario> getFastAccessScenarios(Person p) {
		return getScenarioDAO().getFastAccessScenarios(p);
	}

	@Override
	public List<FastAccessScenario> getFilledFastAccessScenarios(Person p) {
		// Works on the list the DAO returns and appends to it. The result therefore holds the
		// stored entries first, followed by placeholders in ascending number order.
		List<FastAccessScenario> faScenarios = getFastAccessScenarios(p);
		// Checks numbers 0 through 9 and adds a placeholder for each one that has no stored entry.
		// Example: stored numbers 2 and 5 give those two entries, then new ones for 0, 1, 3, 4, 6,
		// 7, 8 and 9, ten in all.
		for (int i = 0; i < 10; i++) {
			boolean found = false;
			for (FastAccessScenario scenario : faScenarios) {
				if (i == scenario.getFastAccessNumber()) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Placeholders carry only the number and the owner; no scenario is set on them
				// here and they are not persisted.
				FastAccessScenario scen = new FastAccessScenarioImpl();
				scen.setFastAccessNumber(i);
				scen.setOwner(p);
				faScenarios.add(scen);
			}
		}
		return faScenarios;
	}

	@Override
	public Collection<Integer> getAvailableFastAccessNumbers(Person p) {
		// Builds the candidates in the order 1 to 9 then 0, then strips every number already in
		// use.
		Collection<Integer> nums = new ArrayList<Integer>(10);

		for (int i = 1; i <= 10; i++) {
			// Example: if numbers 1 and 0 are in use, the result is 2 through 9 in that order.
			nums.add(i % 10); // put 0 at end
		}

		Collection<FastAccessScenario> fasList = getFastAccessScenarios(p);
		for (FastAccessScenario fas : fasList) {
			// Wrapping the number in an Integer selects Collection.remove(Object), which removes a
			// matching value rather than an element at an index. Numbers outside 0 to 9 match
			// nothing and change nothing.
			nums.remove(new Integer(fas.getFastAccessNumber()));
		}

		return nums;
	}

	@Override
	public ScenarioObserver attachScenarioObserver(ScenarioObserver obs) {
		return getScenarioDAO().attachScenarioObserver(obs);
	}

	@Override
	public void persistScenarioObserver(ScenarioObserver obs) {
		getScenarioDAO().persistScenarioObserver(obs);
	}

	@Override
	public ScenarioRecipient attachScenarioRecipient(ScenarioRecipient rcpt) {
		return getScenarioDAO().attachScenarioRecipient(rcpt);
	}

	@Override
	public void persistScenarioRecipient(ScenarioRecipient rcpt) {
		getScenarioDAO().persistScenarioRecipient(rcpt);
	}

	@Override
	public ScenarioResponse attachScenarioResponse(ScenarioResponse response) {
		return getScenarioDAO().attachScenarioResponse(response);
	}

	@Override
	public void persistScenarioResponse(ScenarioResponse response) {
		getScenarioDAO().persistScenarioResponse(response);
	}

	@Override
	public ScenarioPredicate attachScenarioPredicate(
			ScenarioPredicate scenarioPredicate) {
		return getScenarioDAO().attachScenarioPredicate(scenarioPredicate);
	}

	@Override
	public void persistScenarioPredicate(ScenarioPredicate scenarioPredicate) {
		getScenarioDAO().persistScenarioPredicate(scenarioPredicate);
	}

	@Override
	public FastAccessScenario attachFastAccessScenario(
			FastAccessScenario FastAccessScenario) {
		return getScenarioDAO().attachFastAccessScenario(FastAccessScenario);
	}

	@Override
	public List<Scenario> findScenarios(Organization org,
			SearchCriteria criteria, Person person) {
		return getScenarioDAO().findScenarios(org, criteria, person);
	}

	public List<Scenario> getAllScenarios() {
		return getScenarioDAO().getAllScenarios();
	}

	public Scenario getScenarioById(long scenarioId) {
		return getScenarioDAO().getScenarioById(scenarioId);
	}

	@Override
	public List<Scenario> getScenariosByIds(Collection<String> idList) {
		List<Scenario> scenList = new ArrayList<Scenario>();
		for (String id : idList) {
			// Each id must parse as a decimal long; otherwise Long.parseLong throws
			// NumberFormatException and the whole call ends. Results keep the input order, and a
			// repeated id yields its scenario twice.
			long idVal = Long.parseLong(id);
			scenList.add(getScenario(idVal));
		}
		return scenList;
	}

	@Override
	public Scenario getScenarioByName(Organization org, String name) {
		return getScenarioDAO().getScenarioByName(org, name);
	}

	@Override
	public List<Scenario> getScenariosByMessageDomain(MessageDomain md) {
		return getScenarioDAO().getScenariosByMessageDomain(md);
	}

	@Override
	public List<Scenario> getScenariosByOrganization(Organization org) {
		return getScenarioDAO().getScenariosByOrganization(org);
	}

	@Override
	public void persistFastAccessScenario(FastAccessScenario fas) {
		getScenarioDAO().persistFastAccessScenario(fas);

	}

	@Override
	public boolean checkIfScenarioNameExists(String scenarioName,
			Organization loggedOrg) {
		// Look up the scenario by its name
		Scenario existingScenario = getScenarioByName(loggedOrg, scenarioName);
		// True exactly when the DAO lookup for this organization and name returns a non-null
		// scenario.
		if (null != existingScenario) {
			return true;
		}
		return false;
	}

	@Override
	public ScheduledScenario attachScheduledScenario(
			ScheduledScenario scheduledScenario) {
		return getScenarioDAO().attachScheduledScenario(scheduledScenario);
	}

	@Override
	public void persistScheduledScenario(ScheduledScenario scheduledScenario) {
		getScenarioDAO().persistScheduledScenario(scheduledScenario);

	}

	@Override
	public ScheduledScenario getScheduledScenarioById(long scheduledScenarioId) {
		return getScenarioDAO()
				.getScheduledScenarioById(scheduledScenarioId);
	}

	@Override
	public List<ScheduledScenario> getScheduledScenariosManagedByUser(
			Person currentUser) {
		return getScenarioDAO().getScheduledScenariosManagedByUser(currentUser);
	}

	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}

	@Override
	public DateRuleContainer createSingleSchedule() {
		// A single schedule is one default DateRangeImpl inside a DateRangeCollection, registered
		// as the container's only inclusive rule.
		DateRangeCollection drc = new DateRangeCollection();
		drc.addDateRange(new DateRangeImpl());
		DateRuleContainer drcon = new DateRuleContainer();
		drcon.addInclusiveRule(drc);
		return drcon;
	}

	@Override
	public RepeatingPattern createRecurringSchedule() {
		return new RepeatingPattern();
	}

	/**
	 * Placed between the fast-access number and the scenario name in each script-variable entry.
	 */
	private static final String separator = "";

	@Override
	public ScriptVariable getFastAccessScenarioScriptVariable(Person p) {
		List<FastAccessScenario> faScenarios = getFastAccessScenarios(p);

		ScriptVariable sv = new ScriptVariable();

		// An entry is added only when both the fast-access entry and its scenario report complete;
		// all others are skipped without notice. Entries follow the order of the DAO's list.
		for (FastAccessScenario scenario : faScenarios) {
			int faNum = scenario.getFastAccessNumber();
			Scenario s = scenario.getScenario();
			if (scenario.isComplete()) {
				if (s.isComplete()) {
					String scenName = s.getName();
					sv.add(faNum + separator + scenName);
				}
			}

		}

		return sv;
	}

	@Override
	public boolean launchFastAccessScenario(Person p, int faNum) {
		// Same as the three-argument form, with a null voice message passed on to launch.
		return launchFastAccessScenario(p, faNum, null);
	}

	@Override
	public boolean launchFastAccessScenario(Person p, int faNum,
			VoiceMessage vm) {
		// The person is attached through PersonService before the lookup, and the attach result is
		// not used.
		getPersonService().attachPerson(p);
		List<FastAccessScenario> faScenarios = getFastAccessScenarios(p);
		for (FastAccessScenario scenario : faScenarios) {
			int thisFaNum = scenario.getFastAccessNumber();
			// The first entry whose number equals faNum decides the outcome. The method returns
			// false if that entry or its scenario is incomplete. Otherwise it launches a message
			// built from that scenario and person, with vm, and returns true. If no entry matches,
			// the loop ends and the method returns false.
			if (thisFaNum == faNum) {
				// check to see that everything is complete

				if (scenario.isComplete()) {

					Scenario s = scenario.getScenario();
					if (s.isComplete()) {
						EnhancedMessage em = getEnhancedMessageService()
								.createEnhancedMessage(s, p);
						getEnhancedMessageService().launch(em, vm);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		return false;
	}

}
