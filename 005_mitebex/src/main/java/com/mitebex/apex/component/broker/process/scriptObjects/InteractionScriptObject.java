package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

/**
 * Drives a phone interaction: login, loading context by access code, and running the interaction
 * script.
 */
public interface InteractionScriptObject extends ScriptObject
{
    /**
     * Constant used to indicate incorrect company ID.
     */
    public static final long INVALID_COMPANY_ID = -1;





    /**
     * Company-qualified login. The deprecated overload below takes only a user name and pin.
     */
    public UserSessionScriptObject authenticatePhoneLogin(String companyName, String username,
            String password);

    @Deprecated
    public UserSessionScriptObject authenticatePhoneLogin(String userName, String pin);

    /**
     * The company id is a String here, while runInteractionScript takes it as a long.
     */
    public boolean checkPhoneLogin(String companyId, String userName, String pin);

    @Deprecated
    public boolean checkPhoneLogin(String userName, String pin);

    public RecipientScriptObject getRecipient(String companyName, String userName);

    @Deprecated
    public RecipientScriptObject getRecipient(String personId);


    /**
     * Both this and preloadInteractionContext take the same long access code and report the
     * outcome as a boolean.
     */
    public boolean retrieveInteractionContext(long accessCode);

    public boolean preloadInteractionContext(long accessCode);

    /**
     * Returns a boolean. The overload below takes every id as a ScriptObject and returns nothing.
     */
    public boolean runInteractionScript(long companyId, String companyName, ScriptObject personId,
            ScriptObject deviceId,
            ScriptObject phoneNumber, ScriptObject phoneError, ScriptObject phoneStatus);

    public void runInteractionScript(ScriptObject companyId, ScriptObject companyName, ScriptObject personId,
            ScriptObject deviceId);

    /**
     * Identifies the person by system id plus user name. The deprecated overload takes a single
     * person id.
     */
    public UserSessionScriptObject createUserSession(String systemId, String personUserName);

    @Deprecated
    public UserSessionScriptObject createUserSession(String personId);

    /**
     * The event returned by this call can be used to create interaction-based reports which will
     * appear on the user level activity reports.
     *
     * @return EventScriptObject if this interaction has a parent notification, otherwise null.
     */
    public EventScriptObject getInitiatingEvent();

    /**
     * when a real call is made to the interaction server,
     * a ContactSession object is passed to this class so that
     * it can retrieve interaction server's capability.
     * @param contactSession
     */
    public void setContactSession(ContactSession contactSession);

    /**
     * Get Original Notification ID for this Interaction.
     * @return
     */
    public Long getNotificationId();

    /**
     * Sets Original Notification ID so we can preload data into interaction script.
     * @param id
     */
    public void setNotificationId(Long id);

    /**
     * Determine if current interaction session timed out.
     * @return
     */
    public boolean isSessionTimeout();

    /**
     * Paired with resetInitialEventScriptObject. It needs the script factory to build the event
     * object.
     */
    public void retrieveInitialEventScriptObject(ScriptInterpreterFactory scriptFactory);

    public void resetInitialEventScriptObject();

    public void setSessionDeviceId(Long deviceId);

    public void setCompanyName(String companyName);

    /**
     * determine if a persons call is being made
     * @return
     */
    public boolean isCallInProgress();

    public String getCompanyName();

    /**
     * Paired with resetUserSessionScriptObject below.
     */
    public UserSessionScriptObject getUserSessionScriptObject();

    public void resetUserSessionScriptObject();
}
