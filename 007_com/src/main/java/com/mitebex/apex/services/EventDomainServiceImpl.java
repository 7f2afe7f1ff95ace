/*
 * Exports an organization's event domain to a string, and validates or imports integration files,
 * by handing the work to helper objects built fresh on each call from the injected constant,
 * subscription and business script services. Export looks the domain up in the given organization,
 * passes checked IOException and ParserConfigurationException to
 * ExceptionUtility.rethrowAsRuntimeWithMessage, and returns the helper's text. Validation and
 * import pass the stream straight to an import helper. The helpers receive whatever the service
 * fields hold at call time, null if a setter was never called.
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

public class EventDomainServiceImpl extends TelviRoObject implements EventDomainService
{
    private EventDomainConstantService eventDomainConstantService;
    private SubscriptionService subscriptionService;
    private BusinessScriptService businessScriptService;
    private static final String EXPORT_EVENT_DOMAIN_ERROR_MESSAGE = "";
    private static final String EVENT_DOMAIN_NOT_FOUND_FORMAT = "";

    public String exportIntegrationToString(long id, Organization org) {
        // Stays null unless helper.export() completes; that null is what returns if a catch branch
        // comes back without throwing.
        String exportExcerpt = null;

        try  {
            // The domain is looked up by the decimal string of id, so 42 becomes "42"; an unknown
            // id gives null, and the check below turns it into an IllegalArgumentException that
            // neither catch clause handles.
            EventDomain eventDomain = org.getEventDomain( Long.toString( id ) );
            if( eventDomain == null ) {
                throw new IllegalArgumentException( String.format( EVENT_DOMAIN_NOT_FOUND_FORMAT, id ) );
            }
            // A new helper on each call, so no export state carries over between calls; it needs
            // only the domain and the constant service.
            IntegrationExportHelper helper = new IntegrationExportHelper(eventDomain, eventDomainConstantService);

            exportExcerpt = helper.export();
        } catch(IOException ioe) {
            ExceptionUtility.rethrowAsRuntimeWithMessage(EXPORT_EVENT_DOMAIN_ERROR_MESSAGE, ioe);
        } catch(ParserConfigurationException pce) {
            ExceptionUtility.rethrowAsRuntimeWithMessage(EXPORT_EVENT_DOMAIN_ERROR_MESSAGE, pce);
        }

        return exportExcerpt;
    }


    public void validateIntegrationFile(FileInputStream fileInput, Organization org) {
        // Built with all three services and the organization, unlike the export helper; nothing is
        // kept after the call returns.
        IntegrationImportHelper helper = new IntegrationImportHelper(subscriptionService, businessScriptService, org, eventDomainConstantService);

        // Validation takes a FileInputStream while importIntegration accepts any InputStream;
        // neither method closes the stream itself.
        helper.validateIntegration(fileInput);
    }


    public void importIntegration(InputStream fileInput, Organization org) {
        IntegrationImportHelper helper = new IntegrationImportHelper(subscriptionService, businessScriptService, org, eventDomainConstantService);

        helper.importIntegration(fileInput);
    }


    public EventDomainConstantService getEventDomainConstantService() {
        return eventDomainConstantService;
    }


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
