package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.ReportService;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.security.SymmetricCipherException;

/**
 * Represents a user in the system.
 */
public interface PersonScriptObject extends RecipientScriptObject
{

    /**
     * Redeclared from RecipientScriptObject with the same signature.
     */
    @Override
    String getRecipientCategory();

    /**
     * Scenario messages are identified by ScriptVariable ids. getActiveScenarioMsgIds supplies the
     * ids that the details and halt calls take.
     */
    boolean hasFastAccessMenu();
    ScriptVariable getFastAccessMenuItems();
    boolean hasActiveScenarios();
    ScriptVariable getActiveScenarioMsgIds();
    ScriptVariable getActiveScenarioMsgDetails(ScriptVariable messageId);
    boolean launchFastAccessScenario(ScriptVariable instanceName);
    void haltActiveScenario(ScriptVariable messageId);

    /**
     * Check if this person has valid phone credentials for telephony-based integration services.
     * @return
     */
    boolean hasPhoneCredentials();

    /**
     * Get a list of names of integration services that this user has access to when logged in
     * via telephony.
     * @param extension The user's extension, also checked upon login. Used in combination with
     * password as authentication mechanism.
     * @return Array of String.
     */
    ScriptVariable getAccessibleIntegrationServices(String extension);

    /**
     * Sets the person service used by this object.
     * @param personService
     */
    void setPersonService(PersonService personService);

    /**
     * Request a report to be logged in the event table.
     * @param valueSource The string which identifies what sort of report this user has requested.
     * @return
     */
    boolean report(String valueSource);

    /**
     * Request a report to be logged in the event table.
     * @param valueSource The string which identifies what sort of report this user has requested.
     * @param reportingSessionId The ID of the scenario which triggered the report.
     * @return
     */
    boolean report(String valueSource, long reportingSessionId);

    /**
     * Declares the checked SymmetricCipherException, so every caller must catch it or rethrow it.
     */
    ScriptVariable getCustomFieldValue(String customFieldName) throws SymmetricCipherException;

    /**
     * Of the services exposed below, only PersonService also has a setter on this interface.
     */
    AuditService getAuditService();

    NotificationService getNotificationService();

    PersonService getPersonService();

    ScenarioService getScenarioService();

    IntegrationManagementService getIntegrationManagementService();

    EnhancedMessageService getEnhancedMessageService();

    ReportService getReportService();

    EventService getEventService();

}
