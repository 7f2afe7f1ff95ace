/*
 * Snapshot of a native credential's earlier value, linked by credential id rather than by object
 * reference.
 */
package com.mitebex.apex.model;

import java.util.Date;
import java.util.List;

/**
 * An earlier value of a native web credential, kept for the password history of the password
 * policy. The value is kept encrypted, as it was stored in the credential.
 */
public class HistoricalCredentialImpl extends TelviRoModelObject implements HistoricalCredential
{
	private long credentialId;

	private String credential;

	private Date timeStamp;

	public HistoricalCredentialImpl()
	{
		super();
	}

	/**
	 * Records the current value of the given credential, stamped with the current time.
	 */
	public HistoricalCredentialImpl(NativeCredential nativeCredential)
	{
		this();
		this.credentialId = nativeCredential.getId();
		this.credential = nativeCredential.getCredential();
		// Stamps the moment the snapshot is built, not the credential's getLastChangeTime.
		this.timeStamp = new Date();
	}

	@Override
	public long getCredentialId()
	{
		return this.credentialId;
	}

	@Override
	public void setCredentialId(long id)
	{
		this.credentialId = id;
	}

	@Override
	public String getCredential()
	{
		return this.credential;
	}

	@Override
	public void setCredential(String credential)
	{
		this.credential = credential;
	}

	@Override
	public Date getTimeStamp()
	{
		return this.timeStamp;
	}

	@Override
	public void setTimeStamp(Date date)
	{
		this.timeStamp = date;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// Credential id, value and timestamp all take part, so two snapshots of the same value
		// taken at different milliseconds give different lists.
		return createEquatesList(new Object[] { Long.valueOf(getCredentialId()), getCredential(), getTimeStamp() });
	}
}
