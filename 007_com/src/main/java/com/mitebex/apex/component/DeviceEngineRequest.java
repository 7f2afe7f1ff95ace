/*
 * Abstract base of the bus messages a device engine sends. It adds the engine's protocol and
 * cluster id to the fields of a bus message. Until they are set, the protocol is null and the
 * cluster id is 0.
 */
package com.mitebex.apex.component;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * A request a device engine sends to the node: names the protocol of the engine and the cluster
 * it serves.
 */
public abstract class DeviceEngineRequest extends MessageBusMessageImpl {

  private MessageProtocol protocol;
  private long clusterId;

  public MessageProtocol getProtocol() 
  {
    return protocol;
  }

  public void setProtocol(MessageProtocol protocol) 
  {
    this.protocol = protocol;
  }

  public long getClusterId() 
  {
    return clusterId;
  }

  public void setClusterId(long clusterId) 
  {
    this.clusterId = clusterId;
  }
}
