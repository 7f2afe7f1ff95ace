/*
 * Links one recipient to a scenario together with how many responses (the fill count) are wanted,
 * and validates both values when they are set. The constructors go through the setters, so a null
 * recipient or a negative fill count fails at construction. getRecipientCount turns the recipient
 * into a head count by category. sync copies the fill count from a matching instance, and the
 * nested comparator orders entries by recipient display name.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.Group;

import java.util.Comparator;
import java.util.List;
import com.mitebex.foundation.log.LogProxy;

/**
 * Implementation of ScenarioRecipient class with all validation requirements.
 */
public class ScenarioRecipientImpl extends TelviRoModelObject
    implements
    ScenarioRecipient {

  public ScenarioRecipientImpl() {
    super();
  }

  /**
   * The scenario is set first and is not validated; the recipient setter then rejects null, so
   * this constructor fails instead of returning an object without a recipient.
   */
  public ScenarioRecipientImpl(Scenario scenario, Recipient recipient) {
    super();
    setScenario(scenario);
    setRecipient(recipient);
  }

  /**
   * The other constructors leave the fill count at 0; here a negative value throws after the
   * scenario and recipient have already been assigned.
   */
  public ScenarioRecipientImpl(Scenario scenario, Recipient recipient, int fillCount) {
    super();
    setScenario(scenario);
    setRecipient(recipient);
    setFillCount(fillCount);
  }

  /**
   * The specific recipient selected for this interaction.
   */
  private Recipient recipient;

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#getRecipient()
   */
  public Recipient getRecipient() {
    return recipient;
  }

  /**
   * @throws TelviRoInvalidPropertyException shouldn't be null
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#setRecipient(com.mitebex.apex.model.Recipient)
   */
  public void setRecipient(Recipient recipient) {
    if (recipient == null) {
      throw new TelviRoInvalidPropertyException(
          logString(LogMessages.INVALID_SCER_R));
    }
    this.recipient = recipient;
  }

  /**
   * Number of responses desired from the recipient. Recipient counts as 1 ACK.
   * For non-persons/devices, an individual user has to respond to satisfy the
   * fill.
   */
  private int fillCount = 0;

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#getFillCount()
   */
  public int getFillCount() {
    return fillCount;
  }

  /**
   * @throws TelviRoInvalidPropertyException shouldn't be less than 0
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#setFillCount(int)
   */
  public void setFillCount(int fillCount) {
    if (fillCount < 0) {
      throw new TelviRoInvalidPropertyException(
          logString(LogMessages.INVALID_SCER_N));
    }
    this.fillCount = fillCount;
  }

  /**
   * Counts the individuals behind the recipient: a person or device counts as 1, a group counts
   * its workers (a group of 5 workers gives 5), a dynamic team reports its member count, and any
   * other category falls back to 1. The casts rely on the category matching the concrete type.
   */
  public int getRecipientCount() {
    Recipient r = getRecipient();

    if (r.getCategory() == RecipientCategory.PERSON
        || r.getCategory() == RecipientCategory.DEVICE) {
      return 1;
    } else if (r.getCategory() == RecipientCategory.GROUP) {
      return ((Group) r).getWorkers().size();
    } else if (r.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
      return ((DynamicTeam) r).getNumberOfMembers();
    }
    return 1;
  }

  /**
   * @see com.mitebex.apex.model.TelviRoModelObject#registerMyEquates()
   */
  public List<Object> registerMyEquates() {
    // Only the recipient is listed as an equates value; the scenario and fill count are left out.
    return createEquatesList(new Object[] {
      getRecipient(),
    });
  }

  /**
   * @see com.mitebex.apex.model.ModelObject#registerRequired()
   */
  protected List<Object> registerRequired() {
    // The recipient and fill count are both required; the scenario is not on this list.
    return createRequiredList(new Object[] {
        getRecipient(),
        fillCount,
      });
  }

  /**
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#sync(com.mitebex.apex.model.messaging.ScenarioRecipient)
   */
  public void sync(ScenarioRecipient objectWithValues) {
    // Only the fill count is copied, and it goes through setFillCount, so a negative source value
    // still throws; a non-matching argument throws with a message naming this scenario and
    // recipient.
    if (this.equals(objectWithValues)) {
      setFillCount(objectWithValues.getFillCount());
    } else {
      throw new TelviRoInvalidArgumentException(
          logString(LogMessages.INVALID_SYN_SCEP, new Object[] {
              getScenario().getName(), getRecipient().getDisplayName()}));
    }
  }

  private Scenario scenario;

  /*
   * (non-Javadoc)
   * 
   * @see com.mitebex.apex.model.messaging.ScenarioRecipient#getScenario()
   */
  public Scenario getScenario() {
    return this.scenario;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.mitebex.apex.model.messaging.ScenarioRecipient#setScenario(com
   * .mitebex.apex.model.messaging.Scenario)
   */
  public void setScenario(Scenario scenario) {
    this.scenario = scenario;
  }

  /**
   * Each call returns a new comparator instance.
   */
  public static Comparator<ScenarioRecipient> getDefaultScenarioRecipientComparator() {
    return new DefaultScenarioRecipientComparator();
  }


public static class DefaultScenarioRecipientComparator
    implements
    Comparator<ScenarioRecipient> {
    /**
   * Orders scenario recipients by recipient display name, ignoring case.
   * 
   * @throws ClassCastException if either argument is null
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(ScenarioRecipient o1, ScenarioRecipient o2) {
    // Case-insensitive, so "alice" against "Bob" gives a negative result; both recipients and
    // their display names must be non-null.
    if (o1 != null && o2 != null) {
      return o1
          .getRecipient()
          .getDisplayName()
          .compareToIgnoreCase(o2.getRecipient().getDisplayName());
    } else {
      throw new ClassCastException(new LogProxy(
          DefaultScenarioRecipientComparator.class).logString(
          LogMessages.INVALID_PER_NULL_COMPARE));
    }
  }

}
}
