/*
 * Holds one response option of a scenario: its name, its description, whether it affects fill, and
 * a single-digit phone menu choice. The setters for name and phone menu choice check their input.
 * compareTo orders responses by phone menu choice, and sync copies the editable fields from an
 * equal response.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

public class ScenarioResponseImpl extends TelviRoModelObject implements ScenarioResponse {

	private Scenario scenario;
	private String name;
	private String description;
	private boolean affectsFill;
	/**
	 * Defaults to 0, which already lies inside the 0 to 9 range that setPhoneMenuChoice enforces.
	 */
	private int phoneMenuChoice;

	// constructors

	public ScenarioResponseImpl() {
	}

	// property accessors

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#getName()
	 */
	public String getName() {
		return this.name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#setName(java.lang.String)
	 */
	public void setName(String aName) {
		// Rejects null and empty names. A blank name such as " " has length 1 and is accepted.
		if (aName == null || aName.length() == 0) {
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_SCE_RES, new Object[0]));
		}
		this.name = aName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#setDescription(java.lang.String)
	 */
	public void setDescription(String aDescription) {
		this.description = aDescription;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#isAffectsFill()
	 */
	public boolean isAffectsFill() {
		return this.affectsFill;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#setAffectsFill(boolean)
	 */
	public void setAffectsFill(boolean aBoolean) {
		this.affectsFill = aBoolean;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#getPhoneMenuChoice()
	 */
	public int getPhoneMenuChoice() {
		return this.phoneMenuChoice;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.messaging.ScenarioResponse#setPhoneMenuChoice(int)
	 */
	public void setPhoneMenuChoice(int aPhoneMenuChoice) {
		// Accepts 0 through 9 inclusive, so a value of 10 or -1 raises
		// TelviRoInvalidPropertyException.
		if (aPhoneMenuChoice < 0 || aPhoneMenuChoice > 9) {
			throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_SCEP_NUM, new Object[0]));
		}
		this.phoneMenuChoice = aPhoneMenuChoice;
	}

	public int compareTo(ScenarioResponse sr) {
		// Compares by phone menu choice only, so comparing 2 with 7 gives a negative result. Name,
		// description and scenario play no part.
		return (new Integer(this.getPhoneMenuChoice())).compareTo(new Integer(sr.getPhoneMenuChoice()));
	}

	@Override
	public List<Object> registerMyEquates() {
		// The scenario and the phone menu choice are the values handed to the inherited equates
		// list.
		return this.createEquatesList(new Object[] { this.scenario, this.phoneMenuChoice });
	}

	protected List<Object> registerRequired() {
		// Name, affectsFill and phone menu choice are handed to createRequiredList, while
		// description and scenario are not.
		return this.createRequiredList(new Object[] { this.affectsFill, this.name, this.phoneMenuChoice });
	}

	public Scenario getScenario() {
		return this.scenario;
	}

	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	public void sync(ScenarioResponse anotherSR) {
		if (!this.equals(anotherSR)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_SCEPES, new Object[0]));
		}
		// Fields are copied in this order. If the other response's name fails setName's check,
		// affectsFill and description have already been overwritten. The scenario and the phone
		// menu choice are never copied.
		setAffectsFill(anotherSR.isAffectsFill());
		setDescription(anotherSR.getDescription());
		setName(anotherSR.getName());
	}

}
