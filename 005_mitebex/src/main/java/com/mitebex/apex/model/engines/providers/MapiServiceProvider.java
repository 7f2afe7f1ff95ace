/*
 * Provider of the MAPI protocol category; its protocol data check only passes on to the superclass
 * check.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class MapiServiceProvider extends PagerServiceProvider { 

	
	public MapiServiceProvider(){
		setProtocolCategory(MessageProtocol.MAPI);
	}
	
	@Override
	public void checkProtocolData() {
		super.checkProtocolData();
	}
}
