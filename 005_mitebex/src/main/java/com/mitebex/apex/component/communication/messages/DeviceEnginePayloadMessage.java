/*
 * Carries a job to a device engine, along with the protocol and cluster id that routing uses to
 * choose the engine. The constructor writes both values into the message properties, and
 * scoreSubscriber later compares those properties with each subscriber's criteria. A subscriber
 * with no resources for the protocol scores zero, and one in the same cluster is ranked far above
 * the rest. validate, isValid and toPrintableString all work from the job set through setJob.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.JobType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.attribute.Validatable;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.utility.StringUtility;

/** This message carries a job and the routing data necessary to get it to the appropriate engine
 */
public class DeviceEnginePayloadMessage extends MessageBusMessageImpl implements Validatable
{
	private Job job;
	private MessageProtocol msgProtocol;
	private long clusterId;

	/**
	 * msgProtocol must be non-null, since its toString is stored as the PROTOCOL routing property
	 * that scoring reads.
	 */
	public DeviceEnginePayloadMessage(long clusterId, MessageProtocol msgProtocol)
	{
		this.msgProtocol = msgProtocol;
		this.clusterId = clusterId;

		getMessageProperties().put(RoutingProperty.PROTOCOL, msgProtocol.toString());
		getMessageProperties().put(RoutingProperty.CLUSTER_ID, Long.toString(clusterId));

		setConsumerDeliveryLimit(100);
	}
	
	@Override
	public void validate()
	{
		validateJob();
	}
	
	/**
	 * Throws while no job is set; isValid reports the same condition without throwing.
	 */
	protected void validateJob()
	{
		if(getJob() == null)
		{
			throw new TelviRoRuntimeException("");
		}
	}
	
	public boolean isValid()
	{
		if(getJob() == null) return false;
		
		return true;
	}

	/**
	 * Example: if the protocol matches and NUM_RESOURCES is "5", the score is 5 in another cluster
	 * and 5 + 1073741823 = 1073741828 in the same cluster. A missing or non-numeric count returns
	 * 0.
	 */
	public int scoreSubscriber(RoutingCriteria criteria)
	{
		//	the score is the number of resources the subscriber has available for the protocol of
		//	this message; subscribers in the same cluster as the message get a large boost.

		if(criteria == null) return 0;

		String ps = criteria.get(RoutingProperty.PROTOCOL);
		String mp = this.getMessageProperties().get(RoutingProperty.PROTOCOL);
		
		String ci = criteria.get(RoutingProperty.CLUSTER_ID);
		String cs = this.getMessageProperties().get(RoutingProperty.CLUSTER_ID);
		
		if(mp == null || !mp.equals(ps)) return 0; // this message doesn't match our routing property
		
		String np = criteria.get(RoutingProperty.NUM_RESOURCES);
		if(np == null) return 0;
		
		int numProviders = 0;
		try
		{
			numProviders = Integer.parseInt(np);
		}
		catch(NumberFormatException ignore)
		{
			return 0;
		}
		
		// prefer subscribers in the same cluster, as long as they have resources available
		if(!StringUtility.isEmptyString(cs) && !StringUtility.isEmptyString(ci) && Long.parseLong(cs) == Long.parseLong(ci) && numProviders != 0)
		{
			// Any same-cluster subscriber with at least one resource scores at least 1073741824,
			// so it outranks every subscriber that reports fewer resources than that.
			numProviders += 1073741823; // 2^30 - 1
		}
		
		return numProviders;
	}

	/**
	 * Appends the id and protocol, then each notification id of a query or notification job; other
	 * job types add nothing more.
	 */
	public synchronized String toPrintableString()
	{
		StringBuffer result = new StringBuffer();
		result.append(""); 			result.append(this.getId());
		result.append("");			result.append(msgProtocol.toString());
		
		Job j = getJob();
		if(j == null) return result.toString();
		
		if(j.getType() == JobType.Query)
		{
			QueryJob q = (QueryJob)j;
			
			result.append("");
			for(long l : q.getNotificationIds())
			{
				result.append("");
				result.append(l); result.append("");
			}
		}
		else if(j.getType() == JobType.Notification)
		{
			NotificationJob n = (NotificationJob)j;
			result.append(""); 			
			for(long id : n.getNotificationIds())
			{				
				result.append("");
				result.append(id); result.append("");
			}
		}

		return result.toString();
	}
	
	/**
	 * Changes only the CLUSTER_ID routing property that scoring reads, not the clusterId field.
	 */
	public void setClusterId( long cluserId ) 
	{
		getMessageProperties().put( RoutingProperty.CLUSTER_ID, Long.toString( cluserId ) );
	}

	public Job getJob()
	{
		return job;
	}

	public void setJob(Job job)
	{
		this.job = job;
	}
	
	public boolean isImmediatePost()
	{
		return true;
	}

	/**
	 * On failed delivery, this message is wrapped in a failure message and returned.
	 */
	@Override
	public MessageBusMessage deliveryFailed()
	{
		return new DeviceEnginePayloadDeliveryFailureMessage(this);
	}
}
