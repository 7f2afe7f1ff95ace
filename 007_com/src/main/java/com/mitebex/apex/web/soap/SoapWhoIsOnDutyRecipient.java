/*
 * Turns one on-duty recipient into three strings for a SOAP reply: its notification target name,
 * its category name, and the escalation delay that goes with its position in the timeframe's
 * worker team.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.time.CoverageTimeframe;

public class SoapWhoIsOnDutyRecipient {

	String targetName;
	String category;
	String escalation;
	
	
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	

	public SoapWhoIsOnDutyRecipient(GroupableRecipient recipient,
			CoverageTimeframe timeframe,
			int position){
		targetName = recipient.getNotificationTargetName();
		
		category = recipient.getCategory().getName();
		
		// The caller supplies a zero-based slot counter, and the worker team turns it into the
		// cumulative delay text.
		escalation = timeframe.getWorkerTeam().getCumulativeDelayForPosition(position);

		
	}

	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getEscalation() {
		return escalation;
	}
	public void setEscalation(String escalation) {
		this.escalation = escalation;
	}
}
