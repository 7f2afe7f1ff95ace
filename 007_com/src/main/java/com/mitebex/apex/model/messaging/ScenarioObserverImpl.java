/*
 * Records what one administrative group may do with one scenario, as three flags: launch, modify
 * and test. The scenario and group form the pair given to the base's equates and required lists.
 * Their setters reject null with TelviRoInvalidPropertyException, but the no-argument construction
 * leaves both null until they are set. sync accepts only an equal observer and then copies just
 * the three flags.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

public class ScenarioObserverImpl extends TelviRoObject implements ScenarioObserver {
    
	private long id;
    private Scenario scenario;
    private AdministrativeGroup observerGroup;
    /**
     * Defaults when no setter has run: launching and testing are allowed, modifying is not.
     */
    private boolean canLaunch = true;
    private boolean canModify = false;
    private boolean canTest = true;
    
    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Scenario getScenario() {
        return scenario;
    }
   
    public void setScenario(Scenario scenario) {
       // The check comes before the assignment, so a rejected call keeps the previous scenario.
       if (scenario == null) {
           throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_SCE_SCEO, new Object[0]));
       }
        this.scenario = scenario;
    }
   
    public AdministrativeGroup getObserverGroup() {
        return observerGroup;
    }
   
    public void setObserverGroup(AdministrativeGroup observerGroup) {
       if (observerGroup == null) {
          throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_ROLE_SCEO, new Object[0]));
       }
        this.observerGroup = observerGroup;
    }
   
    public boolean isCanLaunch() {
        return canLaunch;
    }

    public void setCanLaunch(boolean canLaunch) {
        this.canLaunch = canLaunch;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean isCanTest() {
        return canTest;
    }

    public void setCanTest(boolean canTest) {
        this.canTest = canTest;
    }

    public List<Object> registerMyEquates() {
        // Goes through the getters, which return the fields unchanged and may be null if the
        // setters were never called.
        return createEquatesList(new Object[]{getScenario(), getObserverGroup()});
    }
   
    protected List<Object> registerRequired() {
        return createRequiredList(new Object[]{getScenario(), getObserverGroup()});
    }
   
    public void sync(ScenarioObserver scenarioObserver) {
        if (!this.equals(scenarioObserver)) {
            // Building this message calls getName on this object's own scenario and group, so both
            // must be set for the exception to be built.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SYN_SCE, new Object[]{getScenario().getName(), getObserverGroup().getName()}));
        }
        // Scenario, group and id are not copied. The identity pair already matched in the equality
        // check above.
        setCanLaunch(scenarioObserver.isCanLaunch());
        setCanModify(scenarioObserver.isCanModify());
        setCanTest(scenarioObserver.isCanTest());
    }
	
}
