/*
 * Configures a GSM provider whose one setting is a maximum message length: 160 by default, with -1
 * meaning no length is set. Both the int setter and the web setter require any other value to be
 * at least 10.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class GsmServiceProvider extends PagerServiceProvider {


	private int maxMessageLength = 160;


	public GsmServiceProvider() {
		setProtocolCategory(MessageProtocol.GSM);
	}


	@Override
	public int getMaxMessageLength() {
		return maxMessageLength;
	}


	@Override
	public void setMaxMessageLength(int maxMessageLength) {
		// Zero is stored as -1, so after setMaxMessageLength(0) getWebMaxMessageLength returns
		// null.
		if (maxMessageLength == 0) {
			this.maxMessageLength = -1;
		} else {
			if (maxMessageLength != -1) {
				checkRange("Maximum Message Length", maxMessageLength, 10, null);
			}
			this.maxMessageLength = maxMessageLength;
		}
	}


	@Override
	public void setWebMaxMessageLength(Integer webMaxMessageLength) {
		if (webMaxMessageLength == null) {
			this.maxMessageLength = -1;
		} else {	
			if (webMaxMessageLength != -1) {
				checkRange("Maximum Message Length", webMaxMessageLength, 10, null);
			}
			this.maxMessageLength = webMaxMessageLength;
		}
	}


	@Override
	public Integer getWebMaxMessageLength() {
		if(maxMessageLength == -1){
			return null;
		}
		return maxMessageLength;
	}

}
