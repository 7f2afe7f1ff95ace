/*
 * Gives scripts a view of one person's voice session. Interpreter-accessible methods list that
 * person's active notifications, return their content, and record interactions, failures and
 * responses as audit events; failures and responses are also posted to the node context as status
 * messages. Most script methods call ensureValid first, and the reporting methods set the session
 * status to DELIVERED, FAILED or RESPONDED. The services are transient and are set by hydrate from
 * a hydration controller passed as the first context element. save and load carry the session's
 * plain fields through XStream XML.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.FailureType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringConstantMap;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("userSessionScriptObject")
public class UserSessionScriptObjectImpl extends TelviRoScriptObjectImpl implements UserSessionScriptObject {
	/**
	 * XStream skips transient fields, so after load the notification, person and audit services
	 * are null until hydrate sets them again.
	 */
	private transient NotificationService notificationService;
	private transient PersonService personService;
	private transient AuditService auditService;
	private transient DeviceService deviceService;

	/**
	 * The person whose permissions and notifications every query uses; load restores it.
	 */
	private long personId;
	/**
	 * The notification that started the session; zero means none, and getNotifications then skips
	 * moving it to the front.
	 */
	private long notificationId;
	private boolean isAuthenticated=false;
	private String userTargetName;
	/**
	 * Changed by the reporting methods; load does not restore it.
	 */
	private UserSessionStatus status;
	/**
	 * When non-null, respondToNotification looks for a device child notification with this device
	 * id and audits against that child instead of the recipient.
	 */
	private Long sessionDeviceId;
	private boolean companyStatusValid;
	private boolean invalidDueToTestAssigned;
	private boolean invalidDueToMantenanceTerminated;
	/**
	 * Passed to the notification service to build event script objects when getNotifications
	 * checks the bypass flag.
	 */
	private ScriptInterpreterFactory invoqScriptFactory;
	/**
	 * Maps an order key to a NotificationOrder, which says whether the initiating notification
	 * goes first and which sort direction the service uses.
	 */
	private final static StringConstantMap<NotificationOrder> notificationOrderMap = new StringConstantMap<NotificationOrder>() {
		private final String[] ORDER_KEYS = {
				decodeOrderKey(""),
				decodeOrderKey(""),
				decodeOrderKey(""),
				decodeOrderKey("")
				};

		{
			// The four entries cover each mix of the initiating-first flag and ascending or
			// descending order.
			add(ORDER_KEYS[3],new NotificationOrder(false,ResponseOrder.ASC));
			add(ORDER_KEYS[1],new NotificationOrder(false,ResponseOrder.DESC));
			add(ORDER_KEYS[2],new NotificationOrder(true,ResponseOrder.ASC));
			add(ORDER_KEYS[0],new NotificationOrder(true,ResponseOrder.DESC));
		}
	};

	/**
	 * The script-visible name comes from the first entry of STRINGS.
	 */
	public UserSessionScriptObjectImpl() {
		setName(STRINGS[0]);
	}

	@InterpreterAccessable
	public boolean isAuthenticated() {
		return isAuthenticated;
	}
	@InterpreterAccessable
	public List<String> getUserPermissions(){
		ensureValid();
		List<String> permissions = new ArrayList<String>();
		for(Permission p:getPersonService().getPerson(getPersonId()).getPermissions())
			permissions.add(p.getName());
		return permissions;
	}
	@InterpreterAccessable
	public List<Long> getNotifications(){
		// Uses the order key held in STRINGS[3] as the default.
		return getNotifications(STRINGS[3]);
	}
	@InterpreterAccessable
	public List<Long> getNotifications(String orderBy){
		
		ensureValid();
		// orderInfo is used without a null check, so orderBy has to be one of the four keys in
		// notificationOrderMap.
		NotificationOrder orderInfo = notificationOrderMap.lookup(orderBy);
		List<Long> notificationList = getNotificationService().getActivePersonNotificationIds(getPersonId(),orderInfo.orderBy);
		if(orderInfo.initiating && getNotificationId()!=0) {	
			// Turns the session's notification id into a person notification id so it can match
			// the ids in the list.
			long initiatingNotif = getNotificationService().getPersonNotificationId(getNotificationId());
			// initiatingNotif is boxed to Long here, which selects remove(Object), so the element
			// is removed by value and not by index. Example: with [5, 9, 12] and initiating id 12
			// the list becomes [12, 5, 9].
			if(notificationList.remove(initiatingNotif)) {
				notificationList.add(0,initiatingNotif);
			} else {
				logWarn(LogMessages.INITIATING_NOTIFICATION_NOT_FOUND, initiatingNotif, getPersonId());
			}
		}
		// Ids are collected first and moved after the loop, because changing notificationList
		// while iterating it would throw ConcurrentModificationException.
		List<Long> toRemove =new ArrayList<Long>();

		// notifications that do not bypass outbound authentication are moved to the end of the list
		for(Long id:notificationList){
			EventScriptObject eso = getNotificationService().getEventScriptObjectByPersonNotificationId(getInvoqScriptFactory(),id);
			if(eso!=null){
				// A notification counts as bypassing only if the variable exists and the string of
				// its first value parses as true with Boolean.valueOf, which ignores case. When no
				// event script object is found, the id keeps its place.
				if(!eso.variableExists(BYPASS_OUTBOUND_AUTH)||!Boolean.valueOf(eso.getVariable(BYPASS_OUTBOUND_AUTH).get(0).toString()).equals(true))
					toRemove.add(id);
			}			
		}
		// removeAll followed by addAll keeps the moved ids in their relative order. Example: [12,
		// 5, 9] where 12 and 5 do not bypass becomes [9, 12, 5], so the initiating notification
		// can also lose the front position.
		notificationList.removeAll(toRemove);
		notificationList.addAll(toRemove);
		return notificationList;
	}
	@InterpreterAccessable
	public ScriptObject getNotificationContent(ScriptVariable notificationId){
		// Converts the script variable to a long and delegates to the Long overload.
		return getNotificationContent(notificationId.toLong());
	}
	@InterpreterAccessable
	public ScriptObject getNotificationContent(Long notificationId){
		ensureValid();
		long personNotificationId = getNotificationService().getPersonNotificationId(notificationId);
		// Content is always fetched for the VOICE device type. It is copied into a new content
		// script object as script variables.
		NotificationCommodity nc = getNotificationService().getNotificationContent(personNotificationId,DeviceType.VOICE);
		ScriptObject scriptObject = getTelviRoScriptObjectFactory().createContentScriptObject();
		scriptObject.setVariableContainer(nc.extractAsScriptVariables(true));
		return scriptObject;
	}
	@InterpreterAccessable
	public boolean reportInteraction(long personNotificationId) {
		ensureValid();

		Notification notification = notificationService.getNotification(personNotificationId);
		if(getNotificationService().isPersonDelinked(personNotificationId)) {
			return false; 
		}else{
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.USER_INTERACTION_SUCCESS);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return true;
		}
	}
	
	@InterpreterAccessable
	public boolean reportInteraction(long personNotificationId, String message) {
		ensureValid();

		Notification notification = notificationService.getNotification(personNotificationId);
		if(getNotificationService().isPersonDelinked(personNotificationId) || notification.getEvent().getIncidentId()== message) {
			return false; 
		}else{
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.USER_INTERACTION_SUCCESS);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return true;
		}
	}
	
	@InterpreterAccessable
	public boolean reportInteraction(long personNotificationId, long initiatingNotificationId, String message) {
		ensureValid();

		Notification notification = notificationService.getNotification(personNotificationId);
		setStatus(UserSessionStatus.DELIVERED);
		if(getNotificationService().isPersonDelinked(personNotificationId) || personNotificationId==initiatingNotificationId) {
			return false; 
		}else{
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.USER_INTERACTION_SUCCESS,message);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return true;
		}
	}

	@InterpreterAccessable
	public boolean reportFailure(long personNotificationId, String message) {
		ensureValid();
		setStatus(UserSessionStatus.FAILED);
		Notification notification = notificationService.getNotification(personNotificationId);
		if(notification==null) {
			logError(LogMessages.INVALID_NOTIFICATION_FAILED_REPORT,personNotificationId);
			return false;
		}
		getNotificationService().refreshNotification(notification);
		// message must be non-null, because equals is called on it. Only an exact match with
		// FAILURE_MACHINE_DETECT selects the machine-detect audit type.
		if(message.equals(FAILURE_MACHINE_DETECT)) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT);
			auditEvent.setAuditMessage(message);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}else {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE);
			auditEvent.setAuditMessage(message); 
			getAuditService().saveOrUpdateAuditEvent(auditEvent);		
		}
		FailureType failureType = null;
		// Scans the FailureType values and compares each toString with message, case-sensitively.
		// With no match failureType stays null and the method returns false after the audit has
		// already been saved.
		for(FailureType foundType:FailureType.values())
			if(foundType.toString().equals(message)) {
				failureType=foundType;
				break;
			}
		if(failureType==null || getNotificationService().isPersonDelinked(personNotificationId)) {
			return false; 
		}else{
			notification.setFailureType(failureType);

			// Builds a DEVICE_ATTEMPT_FAILURE status event for this node, carrying message as its
			// text.
			ProcessNotificationResponseMessage response =NotificationStatusEventFactory.getInstance().createNotificationEvent(personNotificationId,NotificationEventStatus.DEVICE_ATTEMPT_FAILURE,getNodeComponentContext().getNodeComponentModel().getNode());
			response.setMessage(message);
			if(notification!=null&&notification.getEvent()!=null)
				response.setCompanyName(notification.getCompanyName());
			// publish is called with the message class and then post sends the instance, both
			// through the node component context.
			getNodeComponentContext().publish(response.getClass());
			getNodeComponentContext().post(response);
			return true;
		}
	}
	
	private static String FAILURE_MACHINE_DETECT = decode("");
	@InterpreterAccessable
	public boolean respondToNotification(long personNotificationId, String message) {
		ensureValid();
		setStatus(UserSessionStatus.RESPONDED);
		// Starts as the given id and is replaced by the device child's id when one matches the
		// session device. The response event is sent for this id.
		long ackNotifId = personNotificationId;

		Notification notification = notificationService.getNotification(ackNotifId);
		
		if(notification!=null){
			if(notification instanceof RecipientNotification) {
				RecipientNotification rn = (RecipientNotification)notification;
				boolean success = false;
				if(sessionDeviceId!=null){
					for(Notification notifChild:notification.getChildren()){
						// sessionDeviceId is unboxed with longValue so the ids are compared as
						// numbers rather than Long references.
						if(notifChild instanceof DeviceNotification && ((DeviceNotification)notifChild).getDevice().getId()==sessionDeviceId.longValue()){
							DeviceNotification dn = (DeviceNotification)notifChild;
							ackNotifId = dn.getId();
							String auditMessage = message+STRINGS[2]+dn.getDevice().getOwnerFullName()+STRINGS[1]+dn.getDevice().getDeviceName().getName();
							NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),ackNotifId,TelviRoAuditEventType.RESPONSE);
							auditEvent.setAuditMessage(auditMessage);
							auditService.saveOrUpdateAuditEvent(auditEvent);
							success = true;
							break;
						}
					}
				}
				// Falls back to auditing against the recipient, with the VOICE description, when
				// there is no session device or no child matched it.
				if(!success){
					String auditMessage = message+STRINGS[2]+rn.getRecipientName()+STRINGS[2]+DeviceType.VOICE.getDescription();
					NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.RESPONSE);
					auditEvent.setAuditMessage(auditMessage);
					auditService.saveOrUpdateAuditEvent(auditEvent);
				}
			} else if(notification instanceof LiveNotification) {
				LiveNotification ln = (LiveNotification)notification;
				// The device comes from deviceService, which hydrate does not set.
				Device device =deviceService.getDevice(ln.getDeviceId());
				String auditMessage = message+STRINGS[2]+device.getOwnerFullName()+STRINGS[1]+device.getDeviceName().getName();
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),personNotificationId,TelviRoAuditEventType.RESPONSE);
				auditEvent.setAuditMessage(auditMessage);
				auditService.saveOrUpdateAuditEvent(auditEvent);
			}
		}
		
		// The delinked check uses the original id even when a child matched. Example: recipient 40
		// with matching child 41 is checked as 40, but the response event is built for 41.
		if(getNotificationService().isPersonDelinked(personNotificationId)) {
			return false;
		}else{;
			ProcessNotificationResponseMessage prnrm = NotificationStatusEventFactory.getInstance().createResponseEvent(ackNotifId,getNodeComponentContext().getNodeComponentModel().getNode(),"",message);
			// Marks the response as coming from the VOICE device classification.
			prnrm.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), DeviceType.VOICE.toString());
			if(notification!=null&&notification.getEvent()!=null)
				prnrm.setCompanyName(notification.getCompanyName());
			getNodeComponentContext().publish(prnrm.getClass());
			getNodeComponentContext().post(prnrm);
			return true;
		}
	}
	
	@InterpreterAccessable
	public String getUserTargetName() {
		return userTargetName;
	}

	@Override
	public List<Object> registerRequired() {
		// Declares the notification service as the object this script object needs.
		return createRequiredList(getNotificationService());
	}

	@Override
	public synchronized String save() {
			return getXStream().toXML(this);
	}

	public synchronized void load(String data) { 
			// Deserializes a separate copy and takes five fields from it into this instance.
			// status, sessionDeviceId, the invalid-state flags and the services keep their current
			// values.
			UserSessionScriptObjectImpl so = (UserSessionScriptObjectImpl)getXStream().fromXML(data);
			setPersonId(so.getPersonId());
			setAuthenticated(so.isAuthenticated);
			setCompanyStatusValid(so.companyStatusValid);
			setUserTargetName(so.getUserTargetName());
			setNotificationId(so.getNotificationId());
	}
	@Override
	public void hydrate(List<Object> context) {
		// An empty context throws. The first element must be a TelviRoHydrationController, or the
		// cast fails.
		if(context.size()<=0)
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
		TelviRoHydrationController hydrationController = (TelviRoHydrationController)context.get(0);
		ensureValidParameter(hydrationController);
		// The superclass is hydrated before the three services are set from the controller.
		super.hydrate(context);	
		setNotificationService(hydrationController.getNotificationService());
		setPersonService(hydrationController.getPersonService());
		setAuditService(hydrationController.getAuditService());
	}
	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public long getPersonId() {
		return personId;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}

	public void setUserTargetName(String userTargetName) {
		this.userTargetName = userTargetName;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public UserSessionStatus getStatus() {
		return status;
	}

	public void setStatus(UserSessionStatus status) {
		this.status = status;
	}

	public Long getSessionDeviceId() {
		return sessionDeviceId;
	}

	public void setSessionDeviceId(Long sessionDeviceId) {
		this.sessionDeviceId = sessionDeviceId;
	}
	@InterpreterAccessable
	public boolean isCompanyStatusValid() {
		return companyStatusValid;
	}

	public void setCompanyStatusValid(boolean companyStatusValid) {
		this.companyStatusValid = companyStatusValid;
	}

	@InterpreterAccessable
	public boolean isInvalidDueToTestAssigned() {
		return invalidDueToTestAssigned;
	}

	public void setInvalidDueToTestAssigned(boolean invalidDueToTestAssigned) {
		this.invalidDueToTestAssigned = invalidDueToTestAssigned;
	}

	@InterpreterAccessable
	public boolean isInvalidDueToMantenanceTerminated() {
		return invalidDueToMantenanceTerminated;
	}

	public void setInvalidDueToMantenanceTerminated(
			boolean invalidDueToMantenanceTerminated) {
		this.invalidDueToMantenanceTerminated = invalidDueToMantenanceTerminated;
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}

	/**
	 * Private; scripts and other classes reach this id only through getNotifications and load.
	 */
	private long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public ScriptInterpreterFactory getInvoqScriptFactory() {
		return invoqScriptFactory;
	}

	public void setInvoqScriptFactory(ScriptInterpreterFactory invoqScriptFactory) {
		this.invoqScriptFactory = invoqScriptFactory;
	}

	// the class's string constants are stored XOR-encoded
	private static String decode(String encoded) {
		// Each character is XORed with a key that repeats through five values by position modulo
		// 5. A one-character input gets one extra XOR before the loop. The result is interned.
		char[] chars = encoded.toCharArray();
		if(chars.length==1)
			chars[0] ^= 0x5c;
		for(int i=0;i<chars.length;i++) {
			int key;
			switch(i%5) {
			case 0:
				key=94;
				break;
			case 1:
				key=112;
				break;
			case 2:
				key=97;
				break;
			case 3:
				key=9;
				break;
			default:
				key=92;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	// the notification order keys are stored XOR-encoded
	private static String decodeOrderKey(String encoded) {
		// Uses the same position-modulo-5 scheme with its own five keys and no one-character step.
		char[] chars = encoded.toCharArray();
		for(int i=0;i<chars.length;i++) {
			int key;
			switch(i%5) {
			case 0:
				key=6;
				break;
			case 1:
				key=27;
				break;
			case 2:
				key=3;
				break;
			case 3:
				key=121;
				break;
			default:
				key=87;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * One order option: initiating selects moving the initiating notification to the front, and
	 * orderBy is passed to the notification service.
	 */
	static class NotificationOrder{
		ResponseOrder orderBy;
		boolean initiating;
		NotificationOrder(boolean init,ResponseOrder order){
			initiating=init;
			orderBy=order;
		}

	}
	/**
	 * Name of the event variable that getNotifications reads to decide whether a notification
	 * bypasses outbound authentication.
	 */
	private static String BYPASS_OUTBOUND_AUTH = decode("");

	/**
	 * Entry 0 is the object name, entries 1 and 2 are the separators in response audit text, and
	 * entry 3 is the default order key.
	 */
	private final static String[] STRINGS = {
			decode(""),
			decode(""),
			decode(""),
			decode("")
			};
}
