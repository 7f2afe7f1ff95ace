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

/**
 * An Engine is an abstract representation of a remote service. The way our architecture works is that a
 * device is used to describe the "important" actions that it can perform. This is done using different
 * class extensions. This will get "processed" and "realized" by an engine. This class defines the basic
 * common elements that should exist in any Engine. 
 * 
 */
public abstract class AbstractDeviceEngine extends NodeSubcomponentImpl implements DeviceEngine {

	/** Key of the reply entry in the notification data. */
	private static final String REPLY_KEY = "";

	/** Key of the claim entry in the notification data. */
	private static final String CLAIM_KEY = "";

	private ResourceBundle userStrings;

	private EngineProxyConfiguration proxyConfiguration;

	private OutboundTaskFacilitator outboundTaskFacilitator;

	private ActiveOutboundTasks activeOutboundTasks;

	private String globalScriptObject;

	
	private MessageProtocol protocol;
	
	/** The engines setting */
	private EngineSetting settings;
	
	/** The <code>Lock</code> that the engine will use to control all access to the engine settings. */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	@Override
	public ResourceBundle getUserStrings() {
		return userStrings;
	}

	public void setUserStrings(ResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

	/**
	 * Must override if you care about notifications of previous events being updated In order to use a
	 * component in a process, we need a way to communicate updates to notifications that have been
	 * triggered for this component with this component. This is routed through the callback id and gets
	 * returned back to the component for processing the change.
	 * @param responseMessage
	 *            the notification response to post
	 * @return true if the process could be updated
	 */
	@Override
	public boolean updateEvent(ProcessNotificationResponseMessage responseMessage) {
		boolean status = true;
		try {
			if (null != getNodeComponentContext()) {
				getNodeComponentContext().post(responseMessage);
			}
		} catch (Exception e) {
			logError(LogMessages.UPDATE_NOTIFICATION_FAILED, e, responseMessage.getTargetNotificationId(),
					responseMessage.getStatus());
			throw new RuntimeException(e);
		}
		if (status) {
			logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT, responseMessage.getTargetNotificationId(),
					responseMessage.getStatus());
			if (null != responseMessage.getNotificationCommodity().getData().get(REPLY_KEY)) {
				String reply = responseMessage.getStringValue(REPLY_KEY);
				logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT_REPLY, reply);
			}
			if (null != responseMessage.getNotificationCommodity().getData().get(CLAIM_KEY)) {
				List claim = responseMessage.getStringListValue(CLAIM_KEY);
				logDebug(LogMessages.UPDATE_NOTIFICATION_EVENT_CLAIM, claim);
			}
		}
		return status;
	}

	/**
	 * <p>
	 * Send a message to the apex message bus.
	 * </p>
	 * 
	 * @param message
	 *            the message
	 */
	@Override
	public void sendMessage(MessageBusMessage message) {
		if (null != getNodeComponentContext()) {
			getNodeComponentContext().post(message);
		}
	}

	/**
	 * An engine will update the users session information, if needed. What needs to happen in this update
	 * is an engine specific operation.
	 */
	public void updateUserSession() {

	}

	/**
	 * @see com.mitebex.apex.component.device.engine.DeviceEngine#sendOutboundMessage(com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage)
	 */
	@Override
	public void sendOutboundMessage(DeviceEnginePayloadMessage message) {
		getOutboundTaskFacilitator().processPayload(message);
	}

	/**
	 * This should be a last resort for an engine to talk externally. It should only be used if we want to
	 * have a component getting an engine to do a specific action and not have a process interact with the
	 * engine.
	 * 
	 * @param workRequestId
	 * @param requestName
	 *            this can be a human readable string that will be written to the log file
	 * @param requestType
	 */
	@Override
	public void sendWorkRequestComponentEvent(long workRequestId, String requestName, int requestType) {
		if (null == getNodeComponentContext()) {
			return;
		}
		getNodeComponentContext().post(new WorkRequest(workRequestId, requestType, getProtocol()));
		logDebug(LogMessages.SEND_WORK_REQUEST, requestName, getProtocol(), requestType);
	}

	/**
	 * Allows the device engine to send a internal message on the event bus that indicates there is a mis
	 * configuration with a particular component. An example of this would be a script failing to compile on
	 * a facility type
	 *
	 * @param message
	 *            the message
	 */
	@Override
	public void sendMisconfigurationEvent(String message) {
		getNodeComponentContext().post(new ComponentMisconfigurationMessage(message, getComponentType()));
	}

	@Override
	public EngineSetting getEngineSettings() {
		if (settings == null) {
			throw new TelviRoUninitializedException();
		}

		getRwLock().readLock().lock();

		try {
			return settings.clone();
		} catch (Exception e) {
			throw new TelviRoRuntimeException(e);
		} finally {
			getRwLock().readLock().unlock();
		}
	}

	@Override
	public void setEngineSettings(EngineSetting settings) {
		getRwLock().writeLock().lock();

		try {
			this.settings = settings;
		} catch (Exception e) {
			throw new TelviRoRuntimeException(e);
		} finally {
			getRwLock().writeLock().unlock();
		}

		onSettingChanged();
	}

	/**
	 * Gets the <code>Lock</code> that the engine will use to control all access to the engine settings. This
	 * <code>Lock</code> should be accessed before any read/write of the settings object. Finally blocks
	 * should be used to ensure that <b>all</b> locks will get released.
	 *
	 * @return the engine settings <code>Lock</code>
	 */
	protected ReentrantReadWriteLock getRwLock() {
		return rwLock;
	}

	/**
	 * Gets the <code>MessageProtocol</code> that this engine is using.
	 *
	 * @return the <code>MessageProtocol</code> for this engine
	 */
	@Override
	public MessageProtocol getProtocol() {
		return protocol;
	}

	protected void setProtocol(MessageProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void processExternalServiceResponse(ExternalServiceResponseMessage response) {
		logError(LogMessages.UNEXPECTED_EXTERNAL_SERVICE_RESPONSE_RECEIVED);
	}

	@Override
	public EngineProxyConfiguration getProxyConfiguration() {
		return proxyConfiguration;
	}

	public void setProxyConfiguration(EngineProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}

	/**
	 * This {@code OutboundTaskFacilitator} should be used by all engines with an external interface to allow
	 * for the queuing and processing of external service requests.
	 * 
	 * @return An {@code OutboundTaskFacilitator} that is configured for {@code this} engine
	 *
	 */
	public OutboundTaskFacilitator getOutboundTaskFacilitator() {
		return outboundTaskFacilitator;
	}

	/**
	 * Sets the {@code OutboundTaskFacilitator} to use for queuing and processing of external service
	 * requests.
	 * 
	 * @param outboundTaskFacilitator
	 */
	public void setOutboundTaskFacilitator(OutboundTaskFacilitator outboundTaskFacilitator) {
		this.outboundTaskFacilitator = outboundTaskFacilitator;
	}

	/**
	 * This {@code Node} should be used to assess how this Engine was assigned to a Facility Group. This
	 * {@code Node} should not be used to determine any connectivity configuration as a node can be changed
	 * by configuration and may not represent the node that is physically connected.
	 *
	 * @return the {@code Node} to which the {@code FacilityGroup} this engine is attached, belongs
	 * @see com.mitebex.apex.component.device.engine.DeviceEngine#getNode()
	 */
	@Override
	public Node getNode() {
		return this.getNodeComponentContext().getNodeComponentModel().getNode();
	}

	/**
	 * The {@code Engine} should utilize this {@code ActiveOutboundTasks} instance for any outbound tasks
	 * executing under its control. Use of this {@code ActiveOutboundTasks} instance is optional.
	 * 
	 * @return An {@code ActiveOutboundTasks} instance that is configured for {@code this} Engine.
	 */
	@Override
	public ActiveOutboundTasks getActiveOutboundTasks() {
		return activeOutboundTasks;
	}

	/**
	 * Set the <code>ActiveOutboundTasks</code> object used by this Engine.
	 * 
	 * @param activeOutboundTasks
	 */
	public void setActiveOutboundTasks(ActiveOutboundTasks activeOutboundTasks) {
		this.activeOutboundTasks = activeOutboundTasks;
	}

	/**
	 * <code>Engine</code> implementations should override this method to perform event specific processing
	 * on engine setting changes.
	 */
	protected void onSettingChanged() {
	}

	@Override
	public synchronized String getGlobalScriptLogDir() {
		if (null == globalScriptObject) {
			globalScriptObject = ""; //Returning empty string.
		}
		return globalScriptObject;
	}

	protected synchronized void setGlobalScriptObject(String globalScriptObject) {
		this.globalScriptObject = globalScriptObject;
	}
}
