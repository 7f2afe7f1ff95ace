/*
 * Holds one possible answer to a scenario: its name, an optional description, whether it counts
 * toward the fill, and its phone menu choice. The setters require a non-empty name and a choice
 * from 0 to 9. Instances sort by choice through compareTo. sync copies the name, description and
 * fill flag from an equal instance and leaves the scenario and the choice untouched.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

public class ScenarioResponseImpl extends TelviRoModelObject
    implements
    ScenarioResponse {

  private String name;

  private String description;

  private boolean affectsFill;

  private int phoneMenuChoice;

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#getName()
   */
  public String getName() {
    return this.name;
  }

  /**
   * @throws TelviRoInvalidPropertyException Name shouldn't be null or empty
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#setName(java.lang.String)
   */
  public void setName(String name) {
    // Both null and "" are rejected, while a whitespace-only name such as " " passes.
    if (name == null || name.length() == 0) {
      throw new TelviRoInvalidPropertyException(
          logString(LogMessages.INVALID_SCE_RES));
    }

    this.name = name;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#getDescription()
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#setDescription(java.lang.String)
   */
  public void setDescription(String description) {
    // No check is made, so the description may be null or empty.
    this.description = description;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#isAffectsFill()
   */
  public boolean isAffectsFill() {
    return this.affectsFill;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#setAffectsFill(boolean)
   */
  public void setAffectsFill(boolean affectsFill) {
    this.affectsFill = affectsFill;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#getPhoneMenuChoice()
   */
  public int getPhoneMenuChoice() {
    return this.phoneMenuChoice;
  }

  /**
   * @throws TelviRoInvalidPropertyException if not between 0 and 9
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#setPhoneMenuChoice(int)
   */
  public void setPhoneMenuChoice(int phoneMenuChoice) {
    // Accepts 0 through 9 inclusive; -1 or 10 throws, and the field keeps its previous value.
    if (phoneMenuChoice < 0 || phoneMenuChoice > 9) {
      throw new TelviRoInvalidPropertyException(
          logString(LogMessages.INVALID_SCEP_NUM));
    }
    this.phoneMenuChoice = phoneMenuChoice;
  }

  /**
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(ScenarioResponse other) {
    // Compares the two choices as Integers for ascending order, so choice 2 against 7 returns a
    // negative value; other must be non-null.
    Integer myInt = new Integer(this.getPhoneMenuChoice());
    Integer otherInt = new Integer(other.getPhoneMenuChoice());
    return myInt.compareTo(otherInt);
  }

  /**
   * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
   */
  public List<Object> registerMyEquates() {
    // The scenario and the phone menu choice are the equates values; sync copies neither of them.
    return createEquatesList(new Object[] {
        scenario,
        phoneMenuChoice,
    });
  }

  /**
   * @see com.mitebex.apex.model.ModelObject#registerRequired()
   */
  protected List<Object> registerRequired() {
    // The description and the scenario are not on the required list.
    return createRequiredList(new Object[] {
        affectsFill,
        name,
        phoneMenuChoice,
    });
  }

  private Scenario scenario;

  /**
   * @return the scenario
   */
  public Scenario getScenario() {
    return scenario;
  }

  /**
   * @param scenario the scenario to set
   */
  public void setScenario(Scenario scenario) {
    this.scenario = scenario;
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioResponse#sync(com.mitebex.apex.model.messaging.ScenarioResponse)
   */
  public void sync(ScenarioResponse objectWithValues) {

    if (this.equals(objectWithValues)) {
      setAffectsFill(objectWithValues.isAffectsFill());
      setDescription(objectWithValues.getDescription());
      // The name is copied last, so a null or empty source name throws after the fill flag and
      // description have already been overwritten.
      setName(objectWithValues.getName());

    } else {
      throw new TelviRoInvalidArgumentException(
          logString(LogMessages.INVALID_SYN_SCEPES));
    }
  }

}
