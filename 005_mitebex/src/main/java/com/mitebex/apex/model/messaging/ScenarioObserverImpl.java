/*
 * Holds one scenario-to-group link with launch, modify and test flags. New objects allow launch
 * and test and deny modify. Both setters for the link throw an invalid-property exception on null.
 * The scenario and group are registered both as equates and as required values. sync first calls
 * equals on the other observer and throws if it fails, then copies only the three flags.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

/**
 * An entity class used to link a Scenario with an Observer Group within the Scenario Observer List, which can then launch, test, and modify the Scenario.
 */

public class ScenarioObserverImpl extends TelviRoObject implements ScenarioObserver
{
	private long id;
	private Scenario scenario;
	private AdministrativeGroup observerGroup;
	private boolean canLaunch = true;
	private boolean canModify = false;
	private boolean canTest = true;

	public ScenarioObserverImpl()
	{
		super();
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public Scenario getScenario()
	{
		return scenario;
	}

	public void setScenario(Scenario scenario)
	{
		if (scenario == null)
		{
			throw new TelviRoInvalidPropertyException(
					logString(LogMessages.INVALID_SCE_SCEO));
		}
		this.scenario = scenario;
	}

	public AdministrativeGroup getObserverGroup()
	{
		return observerGroup;
	}

	public void setObserverGroup(AdministrativeGroup observerGroup)
	{
		if (observerGroup == null)
		{
			throw new TelviRoInvalidPropertyException(
					logString(LogMessages.INVALID_ROLE_SCEO));
		}
		this.observerGroup = observerGroup;
	}

	public boolean isCanLaunch()
	{
		return canLaunch;
	}

	public void setCanLaunch(boolean canLaunch)
	{
		this.canLaunch = canLaunch;
	}

	public boolean isCanModify()
	{
		return canModify;
	}

	public void setCanModify(boolean canModify)
	{
		this.canModify = canModify;
	}

	public boolean isCanTest()
	{
		return canTest;
	}

	public void setCanTest(boolean canTest)
	{
		this.canTest = canTest;
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[]
		{ getScenario(), getObserverGroup() });
	}

	protected List<Object> registerRequired()
	{
		return createRequiredList(new Object[]
		{ getScenario(), getObserverGroup() });
	}

	public void sync(ScenarioObserver other)
	{
		if (!equals(other))
		{
			// The error message reads this object's own scenario and group names, so both must
			// already be set when sync is called.
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_SCE,
					getScenario().getName(), getObserverGroup().getName()));
		}
		// Only the flags are copied. The id, scenario and group of this object stay as they are.
		this.setCanLaunch(other.isCanLaunch());
		this.setCanModify(other.isCanModify());
		this.setCanTest(other.isCanTest());
	}
}
