/*
 * Declares listing an organization's applications, optionally for one Person, and checking name
 * uniqueness. It also declares reordering, lookup by name, and reading the deployed engine URL and
 * hostname prefix of an application.
 */
package com.quabelor.reb.services.application;

import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.application.Application;
import java.util.List;
import org.apache.commons.httpclient.URIException;

/**
 * The applications (engines) of an organization and the message panels (forms) they hold.
 */
public interface ApplicationService
{
    List<Application> retrieveApplications(Long orgId);

    List<Application> retrieveApplications(Long orgId, Person person);

    List<Application> retrieveForMessagePanelList(long companyId);

    boolean isApplicationNameUnique(Application app);

    /**
     * Takes the application ids in their new order, together with the company they belong to.
     */
    void updateApplicationOrder(List<Long> applicationIds, long companyId);

    /**
     * Builds on the request URL passed in, and can throw the Commons HttpClient URIException,
     * which callers must handle.
     */
    String getDeployedEngineUrl(String requestUrl, long applicationId) throws URIException;

    Application retrieveApplicationByName(String name, Long orgId);

    String getHostnamePrefix(long applicationId);

    boolean checkDeployedFormsWithEmptyHostnamePrefix(long applicationId);
}
