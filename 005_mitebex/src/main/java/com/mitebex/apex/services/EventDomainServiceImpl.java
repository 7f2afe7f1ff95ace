/*
 * Exports one event domain of an organization as a string, and validates or imports integration
 * data read from a stream. Each operation builds a new export or import helper on every call and
 * hands it the collaborator services held in this object's fields. Those services are assigned
 * through the setters, and each helper gets whatever values the fields hold at the moment of the
 * call.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.apex.services.view.EventDomainService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

public class EventDomainServiceImpl extends TelviRoObject implements EventDomainService {

    /**
     * Read at call time by every helper constructed below, so a setter call affects only later
     * operations.
     */
    private EventDomainConstantService eventDomainConstantService;
    private SubscriptionService subscriptionService;
    private BusinessScriptService businessScriptService;
    private static final String EXPORT_EVENT_DOMAIN_ERROR_MESSAGE = "";
    private static final String EVENT_DOMAIN_NOT_FOUND_MESSAGE = "";

    @Override
    public String exportIntegrationToString(long eventDomainId, Organization parentOrganization) {
        String result = null;
        try{
            // The numeric id is looked up by its decimal text form, so 42 is searched as "42".
            EventDomain eventDomain = parentOrganization.getEventDomain(Long.toString(eventDomainId));
            if(eventDomain == null){
                // This unchecked exception is not caught by the handlers below, so a missing
                // domain reaches the caller directly.
                throw new IllegalArgumentException(String.format(EVENT_DOMAIN_NOT_FOUND_MESSAGE, eventDomainId));
            }
            IntegrationExportHelper exportHelper = new IntegrationExportHelper(eventDomain,eventDomainConstantService);
            result = exportHelper.export();            
        } catch (IOException ioe){
            // Checked failures from the export are handed to the utility to be rethrown unchecked;
            // if that call returns instead, the method returns null.
            ExceptionUtility.rethrowAsRuntimeWithMessage(EXPORT_EVENT_DOMAIN_ERROR_MESSAGE, ioe);
        } catch (ParserConfigurationException pce){
            ExceptionUtility.rethrowAsRuntimeWithMessage(EXPORT_EVENT_DOMAIN_ERROR_MESSAGE, pce);
        }
        return result;        
    }

    @Override
    public void validateIntegrationFile(FileInputStream inputStream, Organization parentOrganization) {
        // A new helper per call means no validation state is shared between calls or with imports.
        IntegrationImportHelper importHelper = new IntegrationImportHelper(this.subscriptionService, this.businessScriptService, parentOrganization,eventDomainConstantService);
        importHelper.validateIntegration(inputStream);
    }

    @Override
    public void importIntegration(InputStream inputStream, Organization parentOrganization) {
        // Built with the same four collaborators as the validation helper, so both read the same
        // services and organization.
        IntegrationImportHelper importHelper = new IntegrationImportHelper(this.subscriptionService, this.businessScriptService, parentOrganization,eventDomainConstantService);
        importHelper.importIntegration(inputStream);
    }
    
    //setters and getters
    @Override
    public EventDomainConstantService getEventDomainConstantService() {
        return eventDomainConstantService;
    }

    @Override
    public void setEventDomainConstantService(EventDomainConstantService eventDomainConstantService) {
        this.eventDomainConstantService = eventDomainConstantService;
    }
    
    public SubscriptionService getSubscriptionService() {
        return subscriptionService;
    }

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    public BusinessScriptService getBusinessScriptService() {
        return businessScriptService;
    }

    public void setBusinessScriptService(BusinessScriptService businessScriptService) {
        this.businessScriptService = businessScriptService;
    }

    
}
