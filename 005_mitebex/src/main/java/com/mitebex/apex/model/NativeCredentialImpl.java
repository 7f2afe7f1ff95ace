/*
 * Web credential fixed to the NATIVE type that keeps a set of historical credentials. Each
 * constructor passes its argument to the parent, marks the type NATIVE and starts with an empty
 * TreeSet.
 */
package com.mitebex.apex.model;

import java.util.Set;
import java.util.TreeSet;

public class NativeCredentialImpl extends WebCredentialImpl implements NativeCredential
{
	/**
	 * A TreeSet without a comparator orders its elements by their natural ordering, so added
	 * HistoricalCredential objects must be Comparable.
	 */
	private Set < HistoricalCredential > historicalCredentials = null;
	
	public NativeCredentialImpl()
	{
		super();
		setType( CredentialType.NATIVE );
		this.historicalCredentials = new TreeSet < HistoricalCredential > ();
	}
	
	public NativeCredentialImpl( Person person )
	{
		super( person );
		setType( CredentialType.NATIVE );
		this.historicalCredentials = new TreeSet < HistoricalCredential > ();
	}
	
	public NativeCredentialImpl( WebCredential copyCredential )
	{
		super( copyCredential );
		setType( CredentialType.NATIVE );
		this.historicalCredentials = new TreeSet < HistoricalCredential > ();
	}
	
	@Override
	public Set < HistoricalCredential > getHistoricalCredentials()
	{
		// The setter accepts null, so the getter swaps in a fresh empty set rather than returning
		// null.
		if ( this.historicalCredentials == null )
		{
			this.historicalCredentials = new TreeSet < HistoricalCredential > ();
		}
		
		return historicalCredentials;
	}

	@Override
	public void setHistoricalCredentials( Set < HistoricalCredential > historicalCredentials )
	{
		this.historicalCredentials = historicalCredentials;
	}

	@Override
	public CredentialType getType()
	{
		// Always reports NATIVE, whatever value setType stored.
		return CredentialType.NATIVE;
	}
}
