/*
 * Declares the link between a scenario and an administrative group, with launch, modify and test
 * permission flags and a sync method that takes another observer.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;

public interface ScenarioObserver 
{
	public Scenario getScenario();
	
	public void setScenario(Scenario scenario);
	
	public AdministrativeGroup getObserverGroup();
	
	public void setObserverGroup(AdministrativeGroup observerGroup);
	
	public boolean isCanLaunch();
	
	public void setCanLaunch(boolean canLaunch);
	
	public boolean isCanModify();
	
	public void setCanModify(boolean canModify);
	
	public boolean isCanTest();
	
	public void setCanTest(boolean canTest);

	public void sync(ScenarioObserver scenarioObserver);
}
