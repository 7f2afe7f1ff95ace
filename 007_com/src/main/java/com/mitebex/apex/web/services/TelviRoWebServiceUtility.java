/*
 * Holds the services and DAO that web service code uses, plus a Spring ApplicationContext for
 * fetching other beans by name. The no-argument constructor takes the context from Axis2's
 * ApplicationContextHolder and leaves every service field to be filled through setters or Spring
 * configuration. The nine-argument constructor sets the services but never the context or
 * scriptPackageService. So getBean works only on instances built with the no-argument constructor,
 * and scriptPackageService always comes from its setter.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.WebServiceAuditService;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationContext;

@Configurable("TelviRoWebServiceUtility")
public class TelviRoWebServiceUtility {

    // spring bean factory to fetch beans configured in spring configuration file
    private ApplicationContext applicationContext;

    // Spring Services
    private PersonService personService;
    private EventService eventService;
    private NotificationService notificationService;
    private AuthenticationService authenticationService;
    private CustomService customService;
    private GroupService groupService;
    private WebServiceAuditService webServiceAuditService;
    private AuditDAO auditDAO;
    private DynamicTeamService dynamicTeamService;
    /**
     * Has no constructor parameter, so it stays null until setScriptPackageService is called.
     */
    private ScriptPackageService scriptPackageService;

    public TelviRoWebServiceUtility() {
        // The context is read once here; the instance keeps that reference even if the holder's
        // context changes later.
        applicationContext = ApplicationContextHolder.getContext();
    }

    /**
     * This constructor leaves applicationContext null, so a later getBean call throws
     * NullPointerException.
     */
    public TelviRoWebServiceUtility(PersonService personService, EventService eventService, NotificationService notificationService,
            AuthenticationService authenticationService, CustomService customService,
            GroupService groupService, WebServiceAuditService webServiceAuditService, AuditDAO auditDAO,
            DynamicTeamService dynamicTeamService) {
        this.personService = personService;
        this.eventService = eventService;
        this.notificationService = notificationService;
        this.authenticationService = authenticationService;
        this.customService = customService;
        this.groupService = groupService;
        this.webServiceAuditService = webServiceAuditService;
        this.auditDAO = auditDAO;
        // Any service argument passed as null stays null, because no argument is checked.
        this.dynamicTeamService = dynamicTeamService;
    }

    public AuditDAO getAuditDAO() {
        return this.auditDAO;
    }

    public void setAuditDAO(AuditDAO auditDAO) {
        this.auditDAO = auditDAO;
    }

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public CustomService getCustomService() {
        return customService;
    }

    public void setCustomService(CustomService customService) {
        this.customService = customService;
    }

    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(GroupService groupService) {
        this.groupService = groupService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public PersonService getPersonService() {
        return personService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public WebServiceAuditService getWebServiceAuditService() {
        return webServiceAuditService;
    }

    public void setWebServiceAuditService(WebServiceAuditService webServiceAuditService) {
        this.webServiceAuditService = webServiceAuditService;
    }

    /**
     * Return a bean defined in spring configuration file.
     * 
     * @param beanName
     *            - name of the bean
     * @return - Object associated to bean name.
     */
    public Object getBean(String beanName) {
        // Spring's getBean throws NoSuchBeanDefinitionException for an unknown name; the result is
        // an untyped Object, so callers must cast it.
        return applicationContext.getBean(beanName);
    }

    public DynamicTeamService getDynamicTeamService() {
        return dynamicTeamService;
    }

    public void setDynamicTeamService(DynamicTeamService dynamicTeamService) {
        this.dynamicTeamService = dynamicTeamService;
    }

    public ScriptPackageService getScriptPackageService() {
        return scriptPackageService;
    }

    public void setScriptPackageService(ScriptPackageService scriptPackageService) {
        // This is the only place scriptPackageService is set.
        this.scriptPackageService = scriptPackageService;
    }

}
