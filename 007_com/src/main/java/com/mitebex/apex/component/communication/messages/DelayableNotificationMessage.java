package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.DelayableEvent;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * @see GenerateNotificationsMessage
 * 
 * Adds delayed-delivery capability for notification messages. Messages extending this 
 * class provide the target date & time to deliver, as well as the
 * timestamp of when the event comes within coverage.
 *
 */
public abstract class DelayableNotificationMessage extends
		MessageBusMessageImpl implements DelayableEvent {

    public static boolean z;

    private EventMessageType messageType;
    private long eventId = 0;
    private Date targetDate;
    private Date inCoverageDate;

    /**
	 * The date getters are null safe: an unset date defaults to the current time.
     */
    
    public EventMessageType getMessageType() {
		return this.messageType;
	}
	public void setMessageType(EventMessageType messageType) {
		this.messageType = messageType;
	}
    public long getEventId() {
        return this.eventId;
    }
    public void setEventId(long id) {
        this.eventId = id;
    }

	public Date getTargetDate() {
		
		// NULL arguments are evil!
		if(targetDate == null){
			targetDate = new Date();
		}
		
		return targetDate;
	}
	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}
	public void setInCoverageDate(Date inCoverageDate) {
		this.inCoverageDate = inCoverageDate;
	}
	public Date getInCoverageDate() {
		
		if(this.inCoverageDate == null){
			this.inCoverageDate = new Date();
		}
		
		return inCoverageDate;
	}
	public long getDelay(TimeUnit unit) {
		return unit.convert(
				getTargetDate().getTime() - System.currentTimeMillis(),
				TimeUnit.MILLISECONDS);
	}
	public int compareTo(Delayed o) {
		if(getDelay(TimeUnit.MILLISECONDS) < ((DelayableEvent)o).getDelay(TimeUnit.MILLISECONDS)){
			return -1;
		}
		else if(getDelay(TimeUnit.MILLISECONDS) > ((DelayableEvent)o).getDelay(TimeUnit.MILLISECONDS)){
			return 1;
		}
		else{
			return 0;
		}
	}
	public boolean isDelayed() {
		if(getDelay(TimeUnit.MILLISECONDS) > 0){
			return true;
		}
		
		return false;
	}
}
