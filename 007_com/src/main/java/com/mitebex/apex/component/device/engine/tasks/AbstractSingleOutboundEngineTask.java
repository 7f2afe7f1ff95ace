package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.datavalidation.AbstractDEDataValidation;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.List;

/**
 * An AbstractEngineTask that processes one notification at a time, 
 * opening and closing a connection to the device for each
 * notification.   
 * 
 */
public abstract class AbstractSingleOutboundEngineTask extends AbstractOutboundEngineTask{	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processMessages() {
		List<LiveNotification> liveNotifications = getOutboundJob();

		setEngineTransportEnvironment();
		
		for (LiveNotification ln : liveNotifications) {			
			AbstractDEDataValidation.checkNotificationData(getDeviceEngine().getProtocol(), ln);
			processNotification(ln);
			if (isShutdown()) {
				break;
			}			
		}
	}

	/**
	 * This method is annotated to suppress exception logging that would record
	 * a call stack at a debug level when the program encounters an exception
	 * that is a common part of the normal program flow
	 * 
	 * @param ln
	 */
	@SuppressExceptionLogging
	private void processNotification(LiveNotification ln){
		ProcessNotificationResponseMessage stResp = null;                         
		int serialNb = 0;
		try {
			final EngineTransport transport = getEngineTransport();	
			List<String> smList = getSplittedMessage(ln);
			onBeginProcessNotification(ln);
			setLastSplittedNotification(false);
			//Connect and send all splitted message in this loop.
			while (serialNb < smList.size()) {				
				String sm = smList.get(serialNb);		
				if (serialNb == smList.size()-1) {
					setLastSplittedNotification(true);
				}
				try {					
					transport.connect();
					stResp = sendNotification(ln, sm);
					logDebug(LogMessages.FINISHED_PROCESSING_PART_NOTIFICATION, ln.getId());
				}finally {					
					try {
						transport.disconnect();
					} catch (Exception e) {
						logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
					}
				}
				try {
					if (stResp != null) {	
						stResp.setCompanyName(ln.getCompanyName());
						stResp.setSerialNumber(serialNb);
						//Update the event.
						getDeviceEngine().updateEvent(stResp);
					}
				} catch (Exception e) {
					//do not throw exception in this cause the rest of the message can not be process
				}
				serialNb = serialNb + 1;
			}//while	
		} catch (TransportUnrecoverableException e) {
			stResp = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(ln.getId(), e.getRawMessage(), getDeviceEngine().getNode());
			logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), e);
			stResp.setCompanyName(ln.getEvent().getCompanyName());
			getDeviceEngine().updateEvent(stResp);
		} catch (Exception e) {
			stResp = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(ln.getId(), 
					getErrorMessage(e), getDeviceEngine().getNode());	
			logWarn(LogMessages.RECOVERABLE_FAILED, getDeviceEngine().getProtocol().toString(), e);
			stResp.setCompanyName(ln.getEvent().getCompanyName());
			getDeviceEngine().updateEvent(stResp);
		}
	}


	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask#onBeginProcessNotification(com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	protected void onBeginProcessNotification(LiveNotification ln) {
		//default is empty
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask#onSuccessEndProcessNotification(com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	protected boolean onSuccessEndProcessNotification(LiveNotification ln) {
		return true;	//default nothing		
	}
}
