package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

/**
 * Links a Recipient to a Scenario along with a non-negative fill count. The recipient is mandatory
 * once set through the setter.
 */
public class ScenarioRecipientImpl extends TelviRoModelObject implements ScenarioRecipient {

	
	private Scenario scenario;
	private Recipient recipient;

	/**
	 * Compares {@link ScenarioRecipient}s by their {@link Recipient}'s displayNames alphabetically (case
	 * insensitive).
	 */
	public static class DefaultScenarioRecipientComparator implements Comparator<ScenarioRecipient> {
		public int compare(ScenarioRecipient recipient1, ScenarioRecipient recipient2) {
			// A null on either side throws a ClassCastException instead of sorting nulls first or
			// last. Names are compared ignoring case.
			if (recipient1 != null && recipient2 != null) {
				return recipient1.getRecipient().getDisplayName().compareToIgnoreCase(
						recipient2.getRecipient().getDisplayName());
			} else {
				throw new ClassCastException(new LogProxy(DefaultScenarioRecipientComparator.class).logString(
						LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
			}
		} // compare
	} // DefaultScenarioRecipientComparator

	/**
	 * Defaults to 0 when the constructor does not set it.
	 */
	private int fillCount = 0;

	public ScenarioRecipientImpl() {
	}

	public ScenarioRecipientImpl(Scenario ascenario, Recipient recipient) {
		this.setScenario(ascenario);
		this.setRecipient(recipient);
	}

	public ScenarioRecipientImpl(Scenario ascenario, Recipient recipient, int fillCount) {
		this.setScenario(ascenario);
		this.setRecipient(recipient);
		this.setFillCount(fillCount);
	}

	public Recipient getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipient recipient) {
		// Rejected here so that getRecipientCount, sync and the comparator can rely on a
		// recipient.
		if (recipient == null)
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_SCER_R, new Object[0]));
		this.recipient = recipient;
	}

	public int getFillCount() {
		return fillCount;
	}

	public void setFillCount(int fillCount) {
		// Zero is allowed; only negative counts are rejected.
		if (fillCount < 0) {
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_SCER_N, new Object[0]));
		}
		this.fillCount = fillCount;
	}

	/**
	 * Returns the number of members in this recipient. If this recipient is a group, the number of its workers is
	 * returned; if it is a dynamic team, its number of members is returned; otherwise 1 is returned.
	 * 
	 * @return the number of members dependent on the {@link RecipientCategory} of the {@link Recipient}
	 *         associated with this ScenarioRecipient.
	 */
	public int getRecipientCount() {
		Recipient recipient = this.getRecipient();

		// Persons, devices and any other category count as 1. A group with 4 workers counts 4, and
		// a dynamic team counts its reported number of members.
		if (recipient.getCategory() == RecipientCategory.PERSON || recipient.getCategory() == RecipientCategory.DEVICE) {
			return 1;
		} else if (recipient.getCategory() == RecipientCategory.GROUP) {
			// These casts assume the category matches the implementing type; a mismatch throws a
			// ClassCastException.
			Group group = (Group) recipient;
			return group.getWorkers().size();
		} else if (recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
			DynamicTeam team = (DynamicTeam) recipient;
			return team.getNumberOfMembers();
		} else {
			return 1;
		}
	} // getRecipientCount

	@Override
	public List<Object> registerMyEquates() {
		// Only the recipient is registered here; the scenario and fill count are left out.
		return this.createEquatesList(new Object[] { this.getRecipient() });
	}

	protected List<Object> registerRequired() {
		return this.createRequiredList(new Object[] { this.getRecipient(), this.fillCount });
	}

	public void sync(ScenarioRecipient anotherSR) {
		if (!this.equals(anotherSR)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_SCEP, new Object[] {
					this.getScenario().getName(), this.getRecipient().getDisplayName() }));
		}
		// Only the fill count is copied. It goes through the setter, so a negative count on the
		// source is rejected.
		setFillCount(anotherSR.getFillCount());
	}

	public Scenario getScenario() {
		return this.scenario;
	}

	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Returns a comparator that compares {@link ScenarioRecipient}s by their {@link Recipient}'s displayNames
	 * alphabetically (case insensitive).
	 * 
	 * @return the default comparator
	 */
	public static Comparator<ScenarioRecipient> getDefaultScenarioRecipientComparator() {
		return new DefaultScenarioRecipientComparator();
	}
	
} // ScenarioRecipientImpl
