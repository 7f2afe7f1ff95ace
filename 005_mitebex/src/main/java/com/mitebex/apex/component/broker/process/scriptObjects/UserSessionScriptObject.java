/*
 * Describes a user session: an authentication flag, the user's target name, a device id and a
 * UserSessionStatus, plus calls to list notifications (all or by service id), read one's content,
 * respond, or report a failure or an interaction. Unlike the other script objects here it extends
 * no interface.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.List;

public interface UserSessionScriptObject
{
    public boolean isAuthenticated();

    public List<Long> getNotifications();

    public List<Long> getNotifications(String serviceId);

    public ScriptObject getNotificationContent(Long notificationId);

    public boolean reportFailure(long notificationId, String reason);

    public boolean respondToNotification(long notificationId, String userResponse);

    public String getUserTargetName();

    public List<String> getUserPermissions();

    public boolean reportInteraction(long interactionId);

    public void setAuthenticated(boolean authenticated);

    public void setUserTargetName(String userTargetName);

    public void setSessionDeviceId(Long deviceId);

    public UserSessionStatus getStatus();

    public void setStatus(UserSessionStatus status);

    /**
     * Takes a primitive long, while getNotifications returns boxed Long ids.
     */
    public void setNotificationId(long notificationId);

    public ScriptInterpreterFactory getInvoqScriptFactory();

    public void setInvoqScriptFactory(
            ScriptInterpreterFactory invoqScriptFactory);
}
