/*
 * Provider of the JABBER protocol category that adds no settings of its own.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class JabberServiceProvider extends PagerServiceProvider {
	
	public JabberServiceProvider(){
		setProtocolCategory(MessageProtocol.JABBER);
	}

}
