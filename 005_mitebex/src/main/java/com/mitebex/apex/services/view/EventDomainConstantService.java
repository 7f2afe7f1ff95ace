/*
 * Declares creation, lookup, storage, removal and name-existence checks for constants that can be
 * tied to an event domain. Creation returns the concrete EventDomainConstantImpl type, and every
 * other method works with the EventDomainConstant interface. The save method returns a constant
 * rather than void.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;

import java.util.List;

public interface EventDomainConstantService {

    public EventDomainConstantImpl createEventDomainConstant();

    public List<EventDomainConstant> getEventDomainConstants();

    public EventDomainConstant getEventDomainConstantById(long id);

    public EventDomainConstant getEventDomainConstantByName(String name);

    public List<EventDomainConstant> getEventDomainConstantsByEventDomain(EventDomain eventDomain);

    public EventDomainConstant getEventDomainConstant(String name, EventDomain eventDomain);

    public EventDomainConstant saveOrUpdateEventDomainConstant(EventDomainConstant eventDomainConstant);

    public void removeEventDomainConstant(EventDomainConstant eventDomainConstant);

    public void removeEventDomainConstants(List<EventDomainConstant> eventDomainConstants);

    /**
     * The four checkIfConstantExist overloads differ only in their parameters. They take a name
     * together with an event domain, a long id, an id and a domain object, or an id and a long
     * domain id.
     */
    public boolean checkIfConstantExist(String name, EventDomain eventDomain);

    public boolean checkIfConstantExist(String name, long id);

    public EventDomainConstant getEventDomainConstant(String name, long eventDomainId, EventDomain eventDomain);

    public boolean checkIfConstantExist(String name, long id, EventDomain eventDomain);

    public boolean checkIfConstantExist(String name, long id, long eventDomainId);

}
