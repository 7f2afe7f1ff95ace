/*
 * Base class for device engines that run as node subcomponents. It posts notification responses,
 * work requests and misconfiguration events to the node component context, and passes outbound
 * payloads to an injected OutboundTaskFacilitator. Engine settings are kept behind a read-write
 * lock. Collaborators such as the facilitator, active tasks, proxy configuration, protocol and
 * user strings arrive through setters, and the methods that use them need them set first.
 * updateEvent logs selected entries from the response's data map, looked up with keys that
 * toMaskedChars and unmask build once when the class loads.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.EngineProxyConfiguration;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.location.Node;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractDeviceEngine extends NodeSubcomponentImpl implements
        DeviceEngine {
    private ResourceBundle userStrings;

    private EngineProxyConfiguration proxyConfiguration;
    private OutboundTaskFacilitator outboundTaskFacilitator;

    private ActiveOutboundTasks activeOutboundTasks;

    private String globalScriptObject;

    private MessageProtocol protocol;
    private EngineSetting settings;
    /**
     * Guards the settings field; getRwLock exposes it so subclasses can take the same lock.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    // Data keys are stored masked and unmasked when the class is loaded
    private static final String[] DATA_KEYS = {
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    public AbstractDeviceEngine() {
    }

    public ResourceBundle getUserStrings() {
        return this.userStrings;
    }

    public void setUserStrings(ResourceBundle userStrings) {
        this.userStrings = userStrings;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.device.engine.DeviceEngine#updateEvent(com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage)
    */
    public boolean updateEvent(ProcessNotificationResponseMessage response) {
        // A failed post is logged with the notification id and status and then rethrown unchecked.
        // With no context the post is skipped, but the debug logging below still runs.
        try {
            if (getNodeComponentContext() != null) {
                getNodeComponentContext().post(response);
            }
        } catch (Exception e2) {
            logError(LogMessages.UPDATE_NOTIFICATION_FAILED, new Object[]{
                    e2, response.getTargetNotificationId(), response.getStatus()});
            throw new RuntimeException(e2);
        }
        // The flag is a constant true, so logging always runs and the method returns true whenever
        // posting does not throw.
        final boolean isLoggingEnabled = true;
        if (isLoggingEnabled) {
            logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT, new Object[]{
                    response.getTargetNotificationId(),
                    response.getStatus()
            });
            // Each entry is read only when the data map holds a non-null value for its key. The
            // first key is read as a single string, the second as a list.
            if (response.getNotificationCommodity().getData().get(DATA_KEYS[0]) != null) {
                final String stringValue = response.getStringValue(DATA_KEYS[0]);
                logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT_REPLY,
                        new Object[]{stringValue});
            }
            if (response.getNotificationCommodity().getData().get(DATA_KEYS[1]) != null) {
                final List stringListValue = response
                        .getStringListValue(DATA_KEYS[1]);
                logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT_CLAIM,
                        new Object[]{stringListValue});
            }
        }
        return isLoggingEnabled;
    }

    public void sendMessage(MessageBusMessage message) {
        if (getNodeComponentContext() != null) {
            getNodeComponentContext().post(message);
        }
    }

    public void updateUserSession() {
    }

    public void sendOutboundMessage(DeviceEnginePayloadMessage msg) {
        this.getOutboundTaskFacilitator().processPayload(msg);
    }

    @Override
    public void sendWorkRequestComponentEvent(long nodeId,
                                              String nodeLabel, int numNewWorkRequests) {
        // With no context, nothing is posted and nothing is logged.
        if (getNodeComponentContext() == null) {
            return;
        }
        // The work request carries this engine's protocol, which stays null until setProtocol has
        // been called.
        getNodeComponentContext().post(
                new WorkRequest(nodeId, numNewWorkRequests, this.getProtocol()));
        logDebug(LogMessages.SEND_WORK_REQUEST, new Object[]{nodeLabel,
                this.getProtocol(), numNewWorkRequests});
    }

    public void sendMisconfigurationEvent(String componentLabel) {
        // The label is posted together with this component's type from getComponentType.
        getNodeComponentContext().post(
                new ComponentMisconfigurationMessage(componentLabel,
                        getComponentType()));
    }

    public EngineSetting getEngineSettings() {
        // The null check runs before the read lock is taken. Callers get an uninitialized
        // exception until setEngineSettings has supplied a value.
        if (settings == null) {
            throw new TelviRoUninitializedException();
        }
        getRwLock().readLock().lock();
        try {
            // A clone is taken under the read lock, so callers can change their copy without
            // touching the shared settings. Any failure during cloning is wrapped in
            // TelviRoRuntimeException.
            EngineSetting settings = this.settings.clone();
            return settings;
        } catch (Exception e) {
            throw new TelviRoRuntimeException(e);
        } finally {
            getRwLock().readLock().unlock();
        }
    }

    public void setEngineSettings(EngineSetting settings) {
        getRwLock().writeLock().lock();
        try {
            this.settings = settings;
        } catch (Exception e) {
            throw new TelviRoRuntimeException(e);
        } finally {
            getRwLock().writeLock().unlock();
        }
        // The hook runs after the write lock is released. A subclass override can therefore read
        // through getEngineSettings without holding back other readers.
        onSettingChanged();
    }

    protected ReentrantReadWriteLock getRwLock() {
        return rwLock;
    }

    public MessageProtocol getProtocol() {
        return protocol;
    }

    protected void setProtocol(MessageProtocol protocol) {
        this.protocol = protocol;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.device.engine.DeviceEngine#processExternalServiceResponse(com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage)
    */
    public void processExternalServiceResponse(ExternalServiceResponseMessage msg) {
        // The base class handles no external service responses; it only logs an error, and the
        // message is otherwise ignored.
        this.logError(LogMessages.UNEXPECTED_EXTERNAL_SERVICE_RESPONSE_RECEIVED, new Object[0]);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.device.engine.DeviceEngine#getProxyConfiguration()
    */
    public EngineProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    /**
     * Set the Engine Proxy Configuration
     *
     * @param proxyConfiguration
     */
    public void setProxyConfiguration(
            EngineProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    /**
     * @return the outboundTaskFacilitator
     */
    public OutboundTaskFacilitator getOutboundTaskFacilitator() {
        return outboundTaskFacilitator;
    }

    /**
     * @param outboundTaskFacilitator the outboundTaskFacilitator to set
     */
    public void setOutboundTaskFacilitator(
            OutboundTaskFacilitator outboundTaskFacilitator) {
        this.outboundTaskFacilitator = outboundTaskFacilitator;
    }

    @Override
    public Node getNode() {
        // The context and its component model are dereferenced without checks, so both must be
        // present.
        return this.getNodeComponentContext().getNodeComponentModel().getNode();
    }

    @Override
    public ActiveOutboundTasks getActiveOutboundTasks() {
        return activeOutboundTasks;
    }

    /**
     * @param activeOutboundTasks the activeOutboundTasks to set
     */
    public void setActiveOutboundTasks(ActiveOutboundTasks activeOutboundTasks) {
        this.activeOutboundTasks = activeOutboundTasks;
    }

    /**
     * Empty by default; setEngineSettings calls it once on every call, after the new value is
     * stored.
     */
    protected void onSettingChanged() {
    }

    public synchronized String getGlobalScriptLogDir() {
        // A null value is lazily replaced with an empty string, so callers never receive null.
        // Both accessors are synchronized, so a value set on one thread is seen by readers on
        // others.
        if (globalScriptObject == null) {
            globalScriptObject = "";
        }
        return globalScriptObject;
    }

    protected synchronized void setGlobalScriptObject(
            String globalScriptObject) {
        this.globalScriptObject = globalScriptObject;
    }

    /**
     * Only a one-character input has its character XORed with 0x5a. Empty or longer input comes
     * back unchanged in the fresh array from toCharArray.
     */
    private static char[] toMaskedChars(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a mask chosen by its index mod 5, cycling through 124,
     * 118, 33, 32 and 90. For example, index 7 gives 7 % 5 = 2 and mask 33. The result is
     * interned, so equal keys share one String instance.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 90;
                    break;
            }
            // All masks are below 128, so the XOR changes at most the low seven bits, and the cast
            // back to char loses nothing.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
