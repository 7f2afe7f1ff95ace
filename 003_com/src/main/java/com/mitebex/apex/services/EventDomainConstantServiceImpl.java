/*
 * Creates, loads, saves and deletes constants attached to an event domain through the event-domain
 * constant DAO. It also resolves a constant's value by falling back from the event domain to
 * company constants of the domain's organization and then to global constants. The three DAOs are
 * injected through setters and reached through private getters.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.CompanyConstantDAO;
import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.services.view.EventDomainConstantService;

import java.util.List;

public class EventDomainConstantServiceImpl extends TelviRoObject implements EventDomainConstantService
{
    private EventDomainConstantDAO eventDomainConstantDAO;
    private CompanyConstantDAO companyConstantDAO;
    private GlobalConstantsDAO globalConstantDAO;


    @Override
    public EventDomainConstant createEventDomainConstant()
    {
        // Returns an unsaved constant, which is stored only when passed to
        // saveOrUpdateEventDomainConstant.
        return new EventDomainConstantImpl();
    }


    @Override
    public EventDomainConstant getEventDomainConstantById( long id )
    {
        return getEventDomainConstantDAO().getEventDomainConstantById( id );
    }


    @Override
    public EventDomainConstant getEventDomainConstant( String constantName, long eventDomainId )
    {
        // Looks up the name within the event domain with the given id only.
        return getEventDomainConstantDAO().getEventDomainConstantByName( constantName, eventDomainId );
    }


    @Override
    public String getConstantValue( EventDomain eventDomain, String constantName )
    {
        // Lookup goes from the event domain, to the domain's organization, to global, and the
        // first record found wins. So a name defined at both company and global level returns the
        // company value.
        EventDomainConstant eventDomainConstant = getEventDomainConstantDAO().getEventDomainConstantByName( constantName, eventDomain.getId() );
        if( eventDomainConstant != null ) return eventDomainConstant.getValue();

        // Reached only when the domain has no constant of this name, and it needs
        // eventDomain.getOrganization() to be non-null.
        CompanyConstant companyConstant = getCompanyConstantDAO().getCompanyConstantByName( constantName, eventDomain.getOrganization().getId() );
        if( companyConstant != null ) return companyConstant.getValue();

        GlobalConstants globalConstant = getGlobalConstantDAO().getGlobalConstantByName( constantName );
        // Returns null when no level defines the name.
        return globalConstant == null ? null : globalConstant.getValue();
    }


    @Override
    public List<EventDomainConstant> getEventDomainConstantsByEventDomain( EventDomain eventDomain )
    {
        return getEventDomainConstantDAO().getEventDomainConstantsByEventDomain( eventDomain );
    }


    @Override
    public void saveOrUpdateEventDomainConstant( EventDomainConstant constant )
    {
        getEventDomainConstantDAO().saveOrUpdate( constant );
    }


    @Override
    public void removeEventDomainConstant( EventDomainConstant constant )
    {
        getEventDomainConstantDAO().delete( constant );
    }


    private EventDomainConstantDAO getEventDomainConstantDAO()
    {
        return eventDomainConstantDAO;
    }


    public void setEventDomainConstantDAO( EventDomainConstantDAO eventDomainConstantDAO )
    {
        this.eventDomainConstantDAO = eventDomainConstantDAO;
    }


    private CompanyConstantDAO getCompanyConstantDAO()
    {
        return companyConstantDAO;
    }


    public void setCompanyConstantDAO( CompanyConstantDAO companyConstantDAO )
    {
        this.companyConstantDAO = companyConstantDAO;
    }


    private GlobalConstantsDAO getGlobalConstantDAO()
    {
        return globalConstantDAO;
    }


    public void setGlobalConstantDAO( GlobalConstantsDAO globalConstantDAO )
    {
        this.globalConstantDAO = globalConstantDAO;
    }

}
