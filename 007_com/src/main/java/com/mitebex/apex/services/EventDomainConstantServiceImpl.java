/*
 * Gives a service layer over a data-access object for event domain constants: the lookups, save,
 * single removal and existence checks first run the inherited ensureValid check and then forward
 * their arguments to the DAO. The unfiltered list and the bulk removal do not call ensureValid
 * themselves; the bulk removal goes through the single removal for each item. The DAO is held in a
 * field set through setEventDomainConstantDAO, so it must be set before any method other than
 * createEventDomainConstant is used.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.mitebex.apex.services.view.EventDomainConstantService;

import java.util.List;

public class EventDomainConstantServiceImpl extends TelviRoObject implements EventDomainConstantService {
    /**
     * Read only through the getter; it stays null until the setter runs, and every forwarding
     * method then throws NullPointerException when it dereferences it.
     */
    private EventDomainConstantDAO eventDomainConstantDAO;


    /**
     * Builds a new instance without touching the DAO; nothing is written until it is passed to
     * saveOrUpdateEventDomainConstant.
     */
    public EventDomainConstantImpl createEventDomainConstant() {
        return new EventDomainConstantImpl();
    }


    /**
     * Unlike the other reads, this one forwards without calling ensureValid first.
     */
    public List<EventDomainConstant> getEventDomainConstants() {
        return getEventDomainConstantDAO().getEventDomainConstants();
    }


    public EventDomainConstant getEventDomainConstantById(long id) {
        ensureValid();
        return getEventDomainConstantDAO().getEventDomainConstantById(id);
    }


    public EventDomainConstant getEventDomainConstantByName(String constantName) {
        ensureValid();
        return getEventDomainConstantDAO().getEventDomainConstantByName(constantName);
    }


    public List<EventDomainConstant> getEventDomainConstantsByEventDomain(EventDomain eventDomain) {
        ensureValid();
        return getEventDomainConstantDAO().getEventDomainConstantsByEventDomain(eventDomain);
    }


    /**
     * Passes the name, domain id and domain object through unchanged; the overloads differ only in
     * which DAO query they select.
     */
    public EventDomainConstant getEventDomainConstant(String constantName, long eventDomainId, EventDomain eventDomain) {
        ensureValid();
        return getEventDomainConstantDAO().getEventDomainConstant(constantName, eventDomainId, eventDomain);
    }


    public EventDomainConstant getEventDomainConstant(String constantName, EventDomain eventDomain) {
        ensureValid();
        return getEventDomainConstantDAO().getEventDomainConstant(constantName, eventDomain);
    }


    /**
     * Returns the same reference it was given, not a value read back from the DAO.
     */
    public EventDomainConstant saveOrUpdateEventDomainConstant(EventDomainConstant constant) {
        ensureValid();
        // Runs before the DAO call, so an argument rejected here never reaches
        // saveOrUpdateEventDomainConstant.
        ensureValidParameter(constant);

        getEventDomainConstantDAO().saveOrUpdateEventDomainConstant(constant);

        return constant;
    }


    public void removeEventDomainConstant(EventDomainConstant constant) {
        ensureValid();

        // Looks the constant up by id first and removes it only if the DAO still finds it, so
        // removing one that was never saved or is already gone does nothing; a null constant
        // throws NullPointerException here.
        if(getEventDomainConstantDAO().getEventDomainConstantById(constant.getId()) != null) {
            getEventDomainConstantDAO().removeEventDomainConstant(constant);
        }
    }


    /**
     * Removes one item at a time through removeEventDomainConstant, so each item gets its own
     * ensureValid call and existence check; an empty list does nothing and a null list throws
     * NullPointerException.
     */
    public void removeEventDomainConstants(List<EventDomainConstant> constants) {
        for (EventDomainConstant constant : constants) {
            removeEventDomainConstant(constant);
        }
    }


    public boolean checkIfConstantExist(String name, EventDomain eventDomain) {
        ensureValid();
        return getEventDomainConstantDAO().checkIfConstantExist(name, eventDomain);
    }


    public boolean checkIfConstantExist(String objectId, long eventDomainId) {
        ensureValid();
        return getEventDomainConstantDAO().checkIfConstantExist(objectId, eventDomainId);
    }


    public boolean checkIfConstantExist(String objectId, long eventDomainId, EventDomain eventDomain) {
        ensureValid();
        return getEventDomainConstantDAO().checkIfConstantExist(objectId, eventDomainId, eventDomain);
    }


    /**
     * Also forwards currentObjectId alongside the objectId and domain id.
     */
    public boolean checkIfConstantExist(String objectId, long eventDomainId, long currentObjectId) {
        ensureValid();
        return getEventDomainConstantDAO().checkIfConstantExist(objectId, eventDomainId, currentObjectId);
    }


    public EventDomainConstantDAO getEventDomainConstantDAO() {
        return eventDomainConstantDAO;
    }


    /**
     * No null check, so whatever value was set last is used by every later call.
     */
    public void setEventDomainConstantDAO(EventDomainConstantDAO eventDomainConstantDAO) {
        this.eventDomainConstantDAO = eventDomainConstantDAO;
    }
}
