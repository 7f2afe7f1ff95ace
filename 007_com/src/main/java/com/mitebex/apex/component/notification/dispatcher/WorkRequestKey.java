/*
 * Value key pairing a message protocol with a node id. Equality, hash code and ordering all read
 * the same two fields, so keys built from equal pairs match in hash-based collections and sort
 * side by side.
 */
package com.mitebex.apex.component.notification.dispatcher;

import com.mitebex.apex.component.MessageProtocol;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class WorkRequestKey {

	private MessageProtocol protocol;
	private long nodeId;
	
	public WorkRequestKey(MessageProtocol protocol, long nodeId) {
		this.protocol = protocol;
		this.nodeId = nodeId;
	}


	@Override
	public boolean equals(Object other) {
		if (!(other instanceof WorkRequestKey))
			return false;

		if (this == other)
			return true;
	
		WorkRequestKey that = (WorkRequestKey) other;
		// Protocol is compared by equals and nodeId by value, the same fields hashCode mixes in.
		return new EqualsBuilder().append(protocol, that.protocol).append(nodeId, that.nodeId).isEquals();
	}
	
	/**
	 * Orders by protocol first and looks at nodeId only on a tie, so (same protocol, node 3) sorts
	 * before (same protocol, node 7).
	 */
	public int compareTo(WorkRequestKey o) {
		 return new CompareToBuilder().append(this.protocol, o.protocol)
		  .append(this.nodeId, o.nodeId).toComparison();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(protocol).append(nodeId).toHashCode();
	}
}
