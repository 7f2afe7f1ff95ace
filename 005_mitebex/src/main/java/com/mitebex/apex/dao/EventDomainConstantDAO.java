/*
 * Declares lookups and writes for event domain constants. Constants are found by id, by name, or
 * by name within an EventDomain. Four checkIfConstantExist overloads test a constant name against
 * either a domain or an organization id, two of them with an extra id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;

import java.util.List;

public interface EventDomainConstantDAO {

  public List<EventDomainConstant> getEventDomainConstants();

  public EventDomainConstant getEventDomainConstantById(final long id);

  public EventDomainConstant getEventDomainConstantByName(final String name);

  public List<EventDomainConstant> getEventDomainConstantsByEventDomain(final EventDomain eventDomain);

  public void saveOrUpdateEventDomainConstant(EventDomainConstant eventDomainConstant);

  public EventDomainConstant getEventDomainConstant(String name,
      EventDomain eventDomain);

  /**
   * Same as the two-argument lookup but with an extra long id.
   */
  public EventDomainConstant getEventDomainConstant(String name,long id,
      EventDomain eventDomain);

  public void removeEventDomainConstant(EventDomainConstant eventDomainConstant);

  public boolean checkIfConstantExist(final String constantName,EventDomain eventDomain);

  public boolean checkIfConstantExist(final String constantName, final long organizationId);

  /**
   * Takes both an organization id and a global constant id alongside the name.
   */
  public boolean checkIfConstantExist(final String constantName, final long organizationId, final long globalConstantId);
  
  public boolean checkIfConstantExist(final String constantName, final long globalConstantId,final EventDomain eventDomain);

}
