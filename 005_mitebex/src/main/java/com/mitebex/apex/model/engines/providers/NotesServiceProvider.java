/*
 * Provider of the NOTES protocol category that stores a reply-to string without validation; its
 * protocol data check only runs the superclass check.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class NotesServiceProvider extends PagerServiceProvider{
	
	private String replyTo;
	
	public NotesServiceProvider() {
		setProtocolCategory(MessageProtocol.NOTES);
	}	

	@Override
	public void checkProtocolData() {
		super.checkProtocolData();
		// no data to check at this time
	}
	
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}


}
