/*
 * Base class for bus messages that carry a notification event and a target time, so they can act
 * as java.util.concurrent.Delayed items whose delay counts down to that target. The target and
 * in-coverage dates are filled in with the current time on their first read if unset, so an unset
 * target makes the message due at once.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.DelayableEvent;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public abstract class DelayableNotificationMessage extends MessageBusMessageImpl
		implements DelayableEvent {

	private EventMessageType messageType;

	private Date targetDate;
	private Date inCoverageDate;

	/**
	 * Zero marks a message that is not tied to any event.
	 */
	private long eventId = 0; // no event

	public EventMessageType getMessageType() {
		return messageType;
	}
	
	public void setMessageType(EventMessageType messageType) {
		this.messageType = messageType;
	}
	
	@Override
	public long getEventId() {
		return eventId;
	}

	@Override
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	
	@Override
	public Date getTargetDate() {
		if (targetDate == null) {
			targetDate = new Date();
		}		
		return targetDate;
	}

	@Override
	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	@Override
	public void setInCoverageDate(Date inCoverageDate) {
		this.inCoverageDate = inCoverageDate;
	}
	
	@Override
	public Date getInCoverageDate() {
		if (inCoverageDate == null) {
			inCoverageDate = new Date();
		}
		return inCoverageDate;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		
		// Goes negative once the target has passed; a target 1500 ms ahead, asked for in seconds,
		// gives 1 because convert truncates.
		long remainingMills = getTargetDate().getTime() - System.currentTimeMillis();
		
		return unit.convert(remainingMills, TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed object) {		
		// Sorts by remaining delay, so the earliest target comes first.
		if (getDelay(TimeUnit.MILLISECONDS) < ((DelayableEvent)object).getDelay(TimeUnit.MILLISECONDS)) {
			return -1;
		} else if (getDelay(TimeUnit.MILLISECONDS) > ((DelayableEvent)object).getDelay(TimeUnit.MILLISECONDS)) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public boolean isDelayed() {
		// A delay of exactly zero counts as due, not delayed.
		if(getDelay(TimeUnit.MILLISECONDS) > 0) {
			return true;
		} else {
			return false;
		}		
	}

}
