/*
 * Holds the per-device delivery record of a notification linked to a root source notification. It
 * tracks the record's live state, delivery provider, retry and timing data, error text and
 * device-specific content. Events passed to process are handed to the current
 * LiveNotificationState object together with this instance, so transition behaviour lives in the
 * state objects, which can call setState back on this record. Content lookups check the transient
 * field map first and then the persistent NotificationCommodity stored under the current device
 * type in the inherited device-content map. terminate moves the record to DELINKED, which both
 * isCompleted and isTerminated report as finished.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * The LiveNotificationImpl is an implementation of the LiveNotification interface.
 */
@Configurable("liveNotification")
public class LiveNotificationImpl extends NotificationBase implements LiveNotification
{
	/**
	 * Upper bound in characters enforced by setErrorMessage; longer messages are cut to this
	 * length rather than rejected.
	 */
	private static final int MAX_ERROR_MSG_LENGTH = 2000;
	/**
	 * Marked transient, so Java serialization skips the link to the root and it must be set again
	 * after deserialization.
	 */
	private transient SourceNotification root;
	private boolean device2WayCapability = true;
	private GlobalPIN devicePIN;
	private LiveNotificationState state;
	private ProtocolServiceProvider provider;
	/**
	 * Only stored here; nothing in this class increments it, so callers or state handlers own the
	 * retry count.
	 */
	private int retryAttempts = 0;
	private boolean delivered = false;
	private int sequenceNumber;
	/**
	 * Deprecated encoding value with a default of 1, kept only for the deprecated accessors.
	 */
	@Deprecated	private int messageCoding = 1;
	private DeviceType deviceType;
	private NotificationPriority priority;
	private String errorMessage;
	private Date lastAttemptedDate;
	private boolean replyReceived;
	private long clusterId = 0;
	private Date lastQueryDate;
	private long deviceId;
	/**
	 * Transient like root, so the owning node is not carried through Java serialization.
	 */
	private transient Long ownerNodeId;
	private long deliveredSegments = 0;
	/**
	 * getContentField searches this map before the persistent content, using the lowercased
	 * variable name as the key.
	 */
	private Map<String, CommodityField> transientContent;

	/** Encoded string constants, decoded once when the class is loaded. */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Reverses the XOR encoding of a stored string constant.
	 */
	private static String decode(String encoded)
	{
		// Each character is XORed with a key chosen by its position modulo 5, so the key pattern
		// repeats every five characters and applying the same pass twice restores the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 50;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned so equal decoded constants share one String instance.
		return new String(chars).intern();
	}
	
	public long getDeliveredSegments()
	{
		return this.deliveredSegments;
	}

	@Override
	public void setDeliveredSegments(long deliveredSegments)
	{
		this.deliveredSegments = deliveredSegments;
	}
	
	public Date getLastQueryDate()
	{
		// Lazily defaults to the creation date on first read and stores it, so later reads return
		// that stored value.
		if(this.lastQueryDate == null)
		{
			this.setLastQueryDate(this.getCreationDate());
		}
		return this.lastQueryDate;
	}

	@Override
	public void setLastQueryDate(Date lastQueryDate)
	{
		this.lastQueryDate = lastQueryDate;
	}

	@Override
	public DeviceType getDeviceType()
	{
		return this.deviceType;
	}

	@Override
	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}

	@Override
	public SourceNotification getRoot()
	{
		return this.root;
	}

	@Override
	public void setRoot(SourceNotification root)
	{
		this.root = root;
	}

	@Override
	public int getRetryAttempts()
	{
		return this.retryAttempts;
	}

	@Override
	public void setRetryAttempts(int retryAttempts)
	{
		this.retryAttempts = retryAttempts;
	}

	@Override
	public ProtocolServiceProvider getDeliveryProvider()
	{
		// Fails fast with an uninitialized exception instead of returning null, so every caller of
		// this getter can rely on a provider being present.
		if (provider == null)
		{
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_SP));
		}

		return provider;
	}

	@Override
	public void setDeliveryProvider(ProtocolServiceProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * Default constructor that initializes the state to CREATED.
	 */
	public LiveNotificationImpl()
	{
		// A new record always starts in CREATED with the LIVE category and no reply recorded.
		setState(LiveNotificationState.CREATED);
		setCategory(NotificationCategory.LIVE);
		setReplyReceived(false);
	}

	/**
	 * Gets the content data for the current device type, creating it when
	 * requested and not yet present.
	 */
	private NotificationCommodity getPersistentContent(boolean create)
	{
		// First read is unsynchronized; the lock is only taken when the entry is missing and
		// creation was requested.
		NotificationCommodity commodity = getDeviceContent().get(getDeviceType());
		
		if (commodity == null && create)
		{
			// Locks on the shared device-content map and re-reads inside the lock, so two threads
			// creating content at once end up with the same commodity.
			synchronized(getDeviceContent())
			{
				commodity = getDeviceContent().get(getDeviceType());
				if (commodity == null)
				{
					commodity = new NotificationCommodity();
					getDeviceContent().put(getDeviceType(), commodity);
				}
			}
		}
		
		return commodity;
	}

	@Override
	public GlobalPIN getDevicePIN()
	{
		return devicePIN;
	}

	@Override
	public void setDevicePIN(GlobalPIN globalPIN)
	{
		this.devicePIN = globalPIN;
	}

	@Override
	public void setDevice2WayCapability(boolean value)
	{
		device2WayCapability = value;
	}

	@Override
	public boolean getDevice2WayCapability()
	{
		return device2WayCapability;
	}

	@Override
	public void setState(LiveNotificationState state)
	{
		// The trace is written only on the first assignment or a real change, but the field is
		// assigned either way.
		if (this.state == null || !this.state.equals(state))
		{
			logTrace(LogMessages.STATE_CHANGE, getId(), this.state, state);
		}
		this.state = state;
	}

	@Override
	public LiveNotificationState getState()
	{
		return state;
	}

	@Override
	public boolean isDelivered()
	{
		return delivered;
	}

	@Override
	public void setDelivered(boolean delivered)
	{
		this.delivered = delivered;
	}

	@Override
	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public Date getLastAttemptedDate()
	{
		if(this.lastAttemptedDate == null)
		{
			this.setLastAttemptedDate(new Date());
		}
		return this.lastAttemptedDate;
	}

	@Override
	public void setLastAttemptedDate(Date lastAttemptedDate)
	{
		this.lastAttemptedDate = lastAttemptedDate;
	}

	@Override
	public Set<Notification> publish(NotificationEvent event)
	{
		throw new TelviRoInvalidStateException(logString(LogMessages.NO_PUBLISH));
	}

	@Override
	public synchronized void process(NotificationEvent event)
	{
		// The method is synchronized, so events for one record are handled one at a time even when
		// the state handler calls setState on this instance.
		logDebug(LogMessages.PROCESS_EVENT_BEGIN_SAVE,getState(),event.getStatus());
		
		logDebug(LogMessages.PROCESS_EVENT,getId(),getState(),event.getStatus());
		
		// Each listed status maps to one handler on the current state object; any other status
		// goes to processDefault.
		switch (event.getStatus())
		{
			case PUBLISH:
			{
				getState().processPublish(this, event);
				break;
			}
			case DISPATCHED:
			{
				getState().processDispatched(this, event);
				break;
			}
			case DELINKED:
			{
				getState().processDelinked(this, event);
				break;
			}
			case DELIVERED:
			{
				getState().processDelivered(this, event);
				break;
			}
			case RECEIVED_RESPONSE:
			{
				getState().processRecievedResponse(this, event);
				break;
			}
			case PROVIDER_TIMEOUT:
			{
				getState().processProviderTimeout(this, event);
				break;
			}
			case DELIVERY_FAILURE:
			{
				getState().processDeliveryFailure(this, event);
				break;
			}
			case DEVICE_ATTEMPT_FAILURE:
			{
				getState().processDeviceAttemptFailure(this, event);
				break;
			}
			case CONNECTION_FAILURE:
			{
				getState().processConnectionFailure(this, event);
				break;
			}
			case QUERY_FAILURE:
			{
				getState().processQueryFailure(this, event);
				break;
			}
			case SUSPEND:
			{
				getState().processSuspend(this, event);
				break;
			}
			case RESUME:
			{
				getState().processResume(this, event);
				break;
			}
			case TIMED_OUT:
			{
				getState().processTimedOut(this, event);
				break;
			}
			case DEVICE_READ:
			{
				getState().processDeviceRead(this, event);
				break;
			}
			case DEVICE_DELIVERED:
			{
				getState().processDeviceDelivered(this, event);
				break;
			}
			case PROVIDER_QUEUED:
			{
				getState().processProviderQueued(this, event);
				break;
			}
			case PROVIDER_DELIVERED:
			{
				getState().processProviderDelivered(this, event);
				break;
			}
			default:
			{
				getState().processDefault(this, event);
				break;
			}
		}
		
		// Stamped after the handler returns, so a handler that throws leaves the previous attempt
		// date unchanged.
		setLastAttemptedDate(new Date());
		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	@Override
	public void checkData()
			throws TelviRoInvalidDataException
	{
		// A VDEVICE provider may run without a PIN; every other protocol needs a PIN whose string
		// form is non-empty.
		GlobalPIN pin = this.getDevicePIN();
		
		//Allow some pin-less scenarios if using the VDevice provider
		ProtocolServiceProvider provider = getDeliveryProvider();
		if (provider.getProtocolCategory() != MessageProtocol.VDEVICE &&
		    (pin == null || StringUtility.isEmptyString(pin.toString())))
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.EMPTY_PIN));
		}
		
		if (this.getDeliveryProvider() == null)
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.EMPTY_SP));
		}
		
		// Provider-specific validation runs last, after the PIN rules have passed.
		getDeliveryProvider().checkData();
	}
	
	@Override
	@Deprecated
	public int getMessageEncoding()
	{
		return messageCoding;
	}
	
	@Override
	@Deprecated
	public void setMessageEncoding(int messageCoding)
	{
		this.messageCoding = messageCoding;
	}

	/**
	 * This method is for Debug and Trace logging only and allows the object
	 * to return a list of equates dynamically.
	 * 
	 * Here we're adding the sequence number and the persistent content.
	 */
	@Override
	public List<Object> registerMyEquates()
	{
		List<Object> list = super.registerMyEquates();

		// Passing false means debug logging never creates content; the second equate is null when
		// none exists for the device type.
		Object[] myEquates =	{Integer.valueOf(getSequenceNumber()), 
								 this.getPersistentContent(false)};
		
		list.addAll(createEquatesList(myEquates));
		
		return list;
	}

	@Override
	public NotificationPriority getPriority()
	{
		return this.priority;
	}

	@Override
	public void setPriority(NotificationPriority priority)
	{
		this.priority = priority;
	}

	@Override
	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage)
	{
		//Don't allow error messages to be being larger than our max error message length
		if (errorMessage != null)
		{
			// For example, a 2500-character message keeps its first 2000 characters, while null or
			// shorter messages are stored unchanged.
			if (errorMessage.length() > MAX_ERROR_MSG_LENGTH)
			{
				this.errorMessage = errorMessage.substring(0, MAX_ERROR_MSG_LENGTH);
				return;
			}
		}
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean isReplyReceived()
	{
		return this.replyReceived;
	}

	@Override
	public void setReplyReceived(boolean replyReceived)
	{
		this.replyReceived = replyReceived;
	}

	/**
	 * Returns whether the notification is in an active state; a live
	 * notification always reports true.
	 */
	@Override
	public boolean isActiveState()
	{
		// Constant for this class; the live state is not consulted.
		return true;
	}
	
	@Override
	public boolean isCompleted()
	{
		// Only DELINKED counts as completed; every other state, including a null state, returns
		// false.
		if(this.state == LiveNotificationState.DELINKED)
		{
			return true;
		}
		return false;
	}

	@Override
	public long getClusterId()
	{
		return clusterId;
	}

	@Override
	public void setClusterId(long clusterId)
	{
		this.clusterId = clusterId;
	}
	
	@Override
	public String getDebugString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append(super.getDebugString());
		//append clusterId
		result.append(STRINGS[2]);
		result.append(getClusterId());
		//append sequence number
		result.append(STRINGS[7]);
		result.append(getSequenceNumber());
		//append live state
		result.append(STRINGS[6]);
		result.append(getState());
		//append the delivery provider
		result.append(STRINGS[5]);
		
		// Reads the field directly rather than through getDeliveryProvider, so a missing provider
		// appends a placeholder instead of throwing.
		ProtocolServiceProvider provider = this.provider;
		if(provider == null)
		{
			result.append(STRINGS[3]);
		}
		else
		{
			//append the provider name
			result.append(provider.getName());
			//append the protocol category
			result.append(STRINGS[4]);
			result.append(provider.getProtocolCategory().getName());
		}
			
		return result.toString();
	}

	@Override
	public Long getDeviceId()
	{
		// The primitive field is boxed, so this returns 0 rather than null when no id was ever
		// set.
		return this.deviceId;
	}

	@Override
	public void setDeviceId(Long deviceId)
	{
		// A null argument is ignored and the previous id is kept.
		if(deviceId != null)
		{
			this.deviceId = deviceId;
		}
	}

	/**
	 * Checks whether the notification has been queried since it was created.
	 */
	@Override
	public boolean hasNotificationQueriedStatus() 
	{
		// Reads the field rather than the getter, so the getter's lazy default does not count as a
		// query; a date equal to the creation time also returns false.
		if(this.lastQueryDate != null && this.lastQueryDate.getTime() > this.getCreationDate().getTime())
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isTerminated()
	{
		if(this.getState() == LiveNotificationState.DELINKED)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Moves the notification to its delinked state and records an audit event.
	 */
	@Override
	public void terminate() 
	{
		// The state changes before the audit save, so if saving the audit event fails the record
		// is already DELINKED.
		this.setState(LiveNotificationState.DELINKED);
		this.getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(this,
				null, this.getDeviceId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELINKED, false));
	}

	@Override
	public Long getOwnerNodeId()
	{
		return this.ownerNodeId;
	}

	@Override
	public void setOwnerNodeId(Long ownerNodeId)
	{
		this.ownerNodeId = ownerNodeId;
	}

	@Override
	public boolean isContentField(String variableName)
	{
		// True when the name resolves in either the transient or the persistent content.
		return getContentField(variableName) != null;
	}

	@Override
	public List<String> getContentListField(String variableName)
	{
		CommodityField field = getContentField(variableName);
		// Returns a new empty list when the field is missing, so callers never receive null.
		return field != null ? field.getValues() : new ArrayList<>();
	}

	@Override
	public String getContentStringField(String variableName)
	{
		List<String> values = getContentListField(variableName);
		// Takes the first value only; for example, values ["a","b"] give "a", and a missing field
		// or empty list gives "".
		return !values.isEmpty() ? values.get(0) : "";
	}

	@Override
	public long getContentLongField(String variableName)
	{
		String val = getContentStringField(variableName);
		// A missing or empty value gives 0; for example, values ["42","7"] give 42, while
		// non-numeric text makes Long.parseLong throw NumberFormatException.
		return val.isEmpty() ? 0 : Long.parseLong(val);
	}

	@Override
	public void putContentField(String name, Variable value)
	{
		// Creates the commodity for the current device type if none exists, so the first put on a
		// new record succeeds.
		NotificationCommodity commodity = getPersistentContent(true);
		commodity.addData(name, value);
	}

	@Override
	public String getContentBody()
	{
		StringBuffer content = new StringBuffer();
		// Concatenates every value of the body field with no separator; for example, ["Hel","lo"]
		// becomes "Hello", and a missing field gives "".
		List<String> list = getContentListField(STRINGS[0]);
	
		if (list != null)
		{
			if (!list.isEmpty())
			{
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext())
				{
					content.append(iterator.next());
				}
			}
		}

		return content.toString();
	}
	
	@Override
	public String getHtmlContentBody()
	{
		StringBuffer content = new StringBuffer();
		// Builds the HTML body the same way, joining all values of a second content field.
		List<String> list = getContentListField(STRINGS[1]);
	
		if (list != null)
		{
			if (!list.isEmpty())
			{
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext())
				{
					content.append(iterator.next());
				}
			}
		}

		return content.toString();
	}

	@Override
	public void setContent(NotificationCommodity content)
	{
		// Keyed by the device type at call time, so the device type must be set first or the
		// content lands under a different key.
		this.getDeviceContent().put(this.getDeviceType(), content);
	}

	@Override
	public void setTransientContent(Map<String, CommodityField> transientContent)
	{
		this.transientContent = transientContent;
	}

	@Override
	public Map<String, CommodityField> getTransientContent()
	{
		return this.transientContent;
	}

	/**
	 * Look at both the persistent and transient content fields when retrieving field values.
	 */
	private CommodityField getContentField(String variableName)
	{
		CommodityField field = null;
		
		//look at transient first
		Map<String, CommodityField> transients = this.getTransientContent();
		// Transient lookup always lowercases the name, so transient keys only match if they were
		// stored in lowercase.
		field = transients != null ? transients.get(variableName.toLowerCase()) : null;
		
		if(field == null)
		{
			//look at persistent fields
			NotificationCommodity persistents = this.getPersistentContent(false);
			Map<String, CommodityField> data = persistents != null ? persistents.getData() : null;
			// Persistent lookup is case-insensitive only when the commodity says so; otherwise the
			// name must match exactly.
			if((persistents != null) && (!persistents.isCaseSensitive()))
			{
				field = getContentFieldIgnoreCase(data, variableName);
			}
			else
			{
				field = data != null ? data.get(variableName) : null;
			}
		}
		
		return field;
	}
	
	private CommodityField getContentFieldIgnoreCase(Map<String, CommodityField> data, String variableName)
	{
		CommodityField field = null;
		Set<String> keys = data.keySet();
		// Linear scan over all keys; if several keys differ only by case, the first one in the
		// map's iteration order wins.
		for (String key : keys) 
		{
			if(key.equalsIgnoreCase(variableName))
			{
				field = data.get(key);
				break;
			}
		}
		
		return field;
	}
}
