/*
 * Sets up a provider for the PSTN protocol category that defaults to one session and has no
 * protocol-specific checks.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class PhoneServiceProvider extends ProtocolServiceProviderImpl
{
	/* Phone providers allow only one session by default. */
	private static final int DEFAULT_MAX_SESSION_SIZE = 1;
	
	public PhoneServiceProvider()
	{
		super();
        setProtocolCategory(MessageProtocol.PSTN);
        setSessionMaxSize(DEFAULT_MAX_SESSION_SIZE);
	}

	/**
	 * The body is empty, so the inherited checkData() never throws for this provider.
	 */
	public void checkProtocolData()
    {
	}
}
