/*
 * Contract for installation tasks: the Spring context, the node list, node insert, deploy and
 * uninstall, schedule population and company quota adjustment.
 */
package com.mitebex.apex.install;

import com.mitebex.apex.model.location.Node;

import java.util.List;

import org.springframework.context.ApplicationContext;

public interface InstallerService 
{
  public ApplicationContext getApplicationContext();
  
  public List<Node> getNodes();
  public long insertDefaultNode();
  public void uninstallNode();
  public void markNodeAsDeployed();
  public void populateScheduleIfNecessary();
  public void adjustCompanyQuotas();
}
