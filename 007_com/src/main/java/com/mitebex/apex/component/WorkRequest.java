/*
 * A transient device engine request that reports how many resources a cluster has available.
 */
package com.mitebex.apex.component;

public class WorkRequest extends DeviceEngineRequest {

  private int availableResources = 0;

  public WorkRequest(long clusterId, int availableResources, final MessageProtocol protocol) 
  {
    setAvailableResources(availableResources);
    setProtocol(protocol);
    setClusterId(clusterId);
    setTransient(true);
  }

  public void setAvailableResources(int availableResources) 
  {
    // Clamps negatives to zero, e.g. -3 is stored as 0.
    if (availableResources < 0) availableResources = 0;
    this.availableResources = availableResources;
  }

  public int getAvailableResources() 
  {
    return availableResources;
  }
  
  
}
