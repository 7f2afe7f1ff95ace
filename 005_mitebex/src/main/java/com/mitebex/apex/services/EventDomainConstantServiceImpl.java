/*
 * Exposes event domain constants to the view layer by handing each request to one injected DAO.
 * Most calls run the inherited ensureValid() check before delegating; createEventDomainConstant
 * and getEventDomainConstants skip it. The save call also checks its argument before the DAO runs,
 * and removal looks the constant up by id first, acting only when it is found. The bulk remove
 * reuses the single remove, so each element goes through the same check and lookup.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.mitebex.apex.services.view.EventDomainConstantService;

import java.util.List;

/**
 * Service layer implementation for handling event domain constants. 
 * Contains domain constants specific business logic and delegates 
 * interaction with the underlying data source to the data access object.
 */
public class EventDomainConstantServiceImpl extends TelviRoObject 
  implements EventDomainConstantService
{
  /**
   * Set through setEventDomainConstantDAO; every method other than createEventDomainConstant and
   * the accessors reads it through the getter, so it must be set before they are called.
   */
  private EventDomainConstantDAO eventDomainConstantDAO;

  @Override
  public EventDomainConstantImpl createEventDomainConstant()
  {
    // Returns a new, unsaved instance; nothing reaches the data source until it is passed to
    // saveOrUpdateEventDomainConstant.
    return new EventDomainConstantImpl();
  }

  @Override
  public List<EventDomainConstant> getEventDomainConstants()
  {
    // Unlike the other lookups, this one delegates without calling ensureValid first.
    return getEventDomainConstantDAO().getEventDomainConstants();
  }

  @Override
  public EventDomainConstant getEventDomainConstantById(final long id)
  {
    ensureValid();
    return getEventDomainConstantDAO().getEventDomainConstantById(id); 
  }

  @Override
  public EventDomainConstant getEventDomainConstantByName(
      final String constantName)
  {
    ensureValid();
    return getEventDomainConstantDAO().getEventDomainConstantByName(constantName); 
  }

  @Override
  public List<EventDomainConstant> getEventDomainConstantsByEventDomain(
      final EventDomain eventDomain)
  {
    ensureValid();
    return getEventDomainConstantDAO().getEventDomainConstantsByEventDomain(
        eventDomain);
  }

  @Override
  public EventDomainConstant getEventDomainConstant(final String constantName,
      final long id, final EventDomain eventDomain)
  {
    ensureValid();
    return getEventDomainConstantDAO().getEventDomainConstant(constantName, id,
        eventDomain);
  }

  @Override
  public EventDomainConstant getEventDomainConstant(final String constantName, 
      final EventDomain eventDomain)
  {
    ensureValid();
    return getEventDomainConstantDAO().getEventDomainConstant(constantName, 
        eventDomain);
  }
  
  @Override
  public EventDomainConstant saveOrUpdateEventDomainConstant(
      final EventDomainConstant companyConstant)
  {
    ensureValid();
    // Runs before the DAO call, so if the argument is rejected by a throw, nothing is saved.
    ensureValidParameter(companyConstant);  
       
    getEventDomainConstantDAO().saveOrUpdateEventDomainConstant(companyConstant);
    // Returns the same instance the caller passed in, not an object returned by the DAO.
    return companyConstant;
  }
  
  @Override
  public void removeEventDomainConstant(
      final EventDomainConstant companyConstant)
  {
    ensureValid();
    // A null argument throws here when getId() is called, before any DAO lookup runs.
    final EventDomainConstant constant = getEventDomainConstantDAO().getEventDomainConstantById(companyConstant.getId());

    if (constant != null)
    {
      // If no constant with that id exists, such as one never saved, the method does nothing; when
      // found, the caller's instance, not the looked-up one, is passed to the DAO.
      getEventDomainConstantDAO().removeEventDomainConstant(companyConstant);
    }
  }
  
  @Override
  public void removeEventDomainConstants(  
      final List<EventDomainConstant> companyConstants)
  {
    // An empty list removes nothing; elements with no stored match are skipped by the single
    // remove.
    for (final EventDomainConstant constant : companyConstants)
    {
      removeEventDomainConstant(constant);
    }
  }

  /**
   * These four overloads differ only in taking the domain as an object or an id, with or without
   * an extra id, and each passes its arguments to the matching DAO overload.
   */
  @Override
  public boolean checkIfConstantExist(final String constantName, 
      final EventDomain eventDomain)
  {
    ensureValid();
    return getEventDomainConstantDAO().checkIfConstantExist(constantName, 
        eventDomain);
  }
  
  @Override
  public boolean checkIfConstantExist(final String constantName, 
      final long eventDomainId)
  {
    ensureValid();
    return getEventDomainConstantDAO().checkIfConstantExist(constantName, 
        eventDomainId);
  }
  
  @Override
  public boolean checkIfConstantExist(final String constantName, final long id, 
      final EventDomain eventDomain)
  {
    ensureValid();
    return getEventDomainConstantDAO().checkIfConstantExist(constantName, id, 
        eventDomain);
  }
  
  @Override
  public boolean checkIfConstantExist(final String constantName, final long id, 
      final long eventDomainId)
  {
    ensureValid();
    return getEventDomainConstantDAO().checkIfConstantExist(constantName, id, 
        eventDomainId);
  }

  public EventDomainConstantDAO getEventDomainConstantDAO()
  {
    return eventDomainConstantDAO;
  }

  public void 
      setEventDomainConstantDAO(
          final EventDomainConstantDAO eventDomainConstantDAO)
  {
    this.eventDomainConstantDAO = eventDomainConstantDAO;
  }
}
