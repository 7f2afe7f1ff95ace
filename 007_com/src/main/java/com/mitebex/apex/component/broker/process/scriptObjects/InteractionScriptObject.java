/*
 * Declares the interaction-session script object: phone logins are authenticated or checked,
 * recipients looked up, interaction context retrieved by a session token, and interaction scripts
 * run with several script objects. Setters take the contact session, notification id, device id
 * and company name, and reset methods clear the initial event and user session objects that the
 * retrieve and get methods expose.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

public interface InteractionScriptObject extends ScriptObject
{
	/**
	 * Interface fields are implicitly public static final, so this value is shared by every
	 * implementation.
	 */
	public static final long INVALID_COMPANY_ID = -1;

	UserSessionScriptObject authenticatePhoneLogin(String companyShortName, String phoneNumber, String pin);

	/**
	 * The deprecated overloads drop companyShortName; the three-argument forms that take it are
	 * not deprecated.
	 */
	@Deprecated
	UserSessionScriptObject authenticatePhoneLogin(String phoneNumber, String pin);

	boolean checkPhoneLogin(String companyShortName, String phoneNumber, String pin);

	@Deprecated
	boolean checkPhoneLogin(String phoneNumber, String pin);

	RecipientScriptObject getRecipient(String address, String type);

	@Deprecated
	RecipientScriptObject getRecipient(String userId);

	boolean retrieveInteractionContext(long sessionToken);

	/**
	 * This form takes a session token and script name, accepts five script objects and reports a
	 * boolean result.
	 */
	boolean runInteractionScript(long sessionToken, String scriptName, ScriptObject scriptObject1, ScriptObject scriptObject2, ScriptObject scriptObject3, ScriptObject scriptObject4, ScriptObject scriptObject5);

	/**
	 * Unlike the token-based form, this overload takes four script objects, no token or script
	 * name, and returns nothing.
	 */
	void runInteractionScript(ScriptObject scriptObject1, ScriptObject scriptObject2, ScriptObject scriptObject3, ScriptObject scriptObject4);

	UserSessionScriptObject createUserSession(String userId, String pin);

	/**
	 * The deprecated overload takes no PIN; the two-argument form is not deprecated.
	 */
	@Deprecated
	UserSessionScriptObject createUserSession(String userId);

	EventScriptObject getInitiatingEvent();

	void setContactSession(ContactSession session);

	Long getNotificationId();

	void setNotificationId(Long notificationId);

	boolean isSessionTimeout();

	void retrieveInitialEventScriptObject(ScriptInterpreterFactory scriptFactory);

	void resetInitialEventScriptObject();

	void setSessionDeviceId(Long deviceid);

	void setCompanyName(String companyName);

	boolean isCallInProgress();

	String getCompanyName();

	UserSessionScriptObject getUserSessionScriptObject();

	void resetUserSessionScriptObject();
}
