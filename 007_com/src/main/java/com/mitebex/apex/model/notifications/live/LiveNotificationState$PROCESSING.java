package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.QueryableProvider;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.FailureType;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PROCESSING extends LiveNotificationState{
		private static final String[] strings = {"", "", "", "", ""};
		PROCESSING() {
			super();
		}

		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			if(this != PROCESSING){
				logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
			}
			notification.setState(DELIVERED_PROVIDER);
			processProviderDeliveredEvent(notification, event);
		}

		@Override
		public void processConnectionFailure(LiveNotification notification, NotificationEvent event){

			ProtocolServiceProvider service = notification.getDeliveryProvider();
			//retry if max retry times is not reached yet.
			if(notification.getRetryAttempts() < service.getRetryTimes()){
				notification.setRetryAttempts(notification.getRetryAttempts() + 1);
				notification.setState(RETRY);

				long retrySendDelayMS = TimeUnit.MILLISECONDS.convert(service.getRetryInterval(), TimeUnit.SECONDS);
				String message = strings[1];
				if(event.variableExists(strings[2])){
					message = event.getStringValue(strings[2]);
				}
				List<String> messageList = new ArrayList<String>();
				messageList.add(message);
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY, messageList);					
				if(event.variableExists(strings[0])){
					String timestampStr = event.getStringValue(strings[0]);
					if(timestampStr != null){
						Date timestamp = new Date(Long.parseLong(timestampStr));
						auditEvent.setTimestamp(timestamp);
					}
				}
				getAuditService().saveOrUpdateAuditEvent(auditEvent);	
				sendEvent(notification, event, notification, NotificationEventStatus.RESUME, retrySendDelayMS);	
				return;
			} 

			logWarn(LogMessages.EXCEED_MAX_RETRIES);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			//set live notification state to FAILURE
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			if (event.getScriptObject().variableExists(strings[4])) {
				notification.setErrorMessage(event.getStringValue(strings[4]));

			} else {
				//getting here means retry attempts exhausted
				notification.setErrorMessage(strings[3]);
			}

			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
		} 

		@Override
		public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);

			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);

		}

		@Override
		public void processProviderQueued(LiveNotification notification, NotificationEvent event){
			notification.setState(QUEUED_PROVIDER);
			ProtocolServiceProvider delivery = notification.getDeliveryProvider();
			if(delivery instanceof QueryableProvider){
				setNextQueryEvent(notification, event, (QueryableProvider) delivery);
			}
		}

		@Override
		public void processDeviceDelivered(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceDelivered(notification, event);
		}

		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
		
		@Override
		public void processDeviceAttemptFailure(LiveNotification notification, NotificationEvent event){
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, 0);
		}

		@Override
		public void processProviderTimeout(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			notification.setFailureType(FailureType.TIMED_OUT);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT);	
			auditEvent.setAuditMessage(notification.getDeliveryProvider().getName());
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}


		@Override
		public void processQueryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(DELIVERED_PROVIDER);

			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_QUERY_FAILURE);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	

			ProtocolServiceProvider delivery = notification.getDeliveryProvider();
			if(delivery instanceof QueryableProvider){
				setNextQueryEvent(notification, event, (QueryableProvider) delivery);
			}

		}

		@Override
		public void processResume(LiveNotification notification, NotificationEvent event){
			notification.setRetryAttempts(notification.getRetryAttempts() + 1);
			notification.setState(RETRY);
			notification.process(event);
		}

		@Override
		public void processSuspend(LiveNotification notification, NotificationEvent event){
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(event.getInCoverageDate().getTime()));
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			notification.setState(SUSPENDED);
		}
		
		
	}
