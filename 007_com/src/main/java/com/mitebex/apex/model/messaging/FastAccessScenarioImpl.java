package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;

import java.util.List;

/**
 * This class associates a specific {@link Scenario} with a fast access number for its owner.
 * 
 */
public class FastAccessScenarioImpl
	extends TelviRoModelObject
	implements FastAccessScenario, Comparable<FastAccessScenario>
{
	
	// --------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// --------------------------------------------------------------------------------------------

    /**
     * The scenario that this object associates to a fast access number.
     */
    private Scenario scenario;

    /**
     * The {@link Person} that owns this object's association of scenario to fast access number.
     */
    private Person owner;

    /**
     * The number (0-9) associated with the scenario; -1 until set.
     */
    private int fastAccessNumber = -1;

	// --------------------------------------------------------------------------------------------
	//
	// Accessors
	//
	// --------------------------------------------------------------------------------------------

    /**
     * {@link Scenario} that this object associates to a fast access number.
     * @return Non-null Scenario once set.
     */
    public Scenario getScenario()
    {
        return scenario;
    }

    /**
     * @param scenario Scenario that this object associates to a fast access number.
     */
    public void setScenario(Scenario scenario)
    {
        if (scenario == null) {
            throw new TelviRoInvalidPropertyException(
                    logString(LogMessages.INVALID_SCE_FSCE));
        }
        this.scenario = scenario;
    }

    /**
     * {@link Person} that owns this object's association of scenario to fast access number.
     * @return Non-null Person once set.
     */
    public Person getOwner()
    {
        return owner;
    }

    /**
     * @param owner Owner of scenario/fast access number association.
     */
    public void setOwner(Person owner)
    {
        if (owner == null) {
            throw new TelviRoInvalidPropertyException(
                    logString(LogMessages.INVALID_ORG_FSCE));
        }
        this.owner = owner;
    }

    /**
     * Fast access number that triggers the scenario.
     * @return A value between 0 and 9, inclusive, or -1 if not set.
     */
    public int getFastAccessNumber()
    {
        return fastAccessNumber;
    }

    /**
     * @param fastAccessNumber The number associated with the scenario, 0 to 9.
     */
    public void setFastAccessNumber(int fastAccessNumber)
    {
        if (fastAccessNumber >= 0 && fastAccessNumber <= 9) {
            this.fastAccessNumber = fastAccessNumber;
        } else {
            throw new TelviRoInvalidPropertyException(
                    logString(LogMessages.INVALID_FACC_NUM));
        }
    }

    // --------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	// --------------------------------------------------------------------------------------------

    /**
     * Check to see if this object has all of the required persistent attributes set.
     * @return True if object is ready to be persisted, false otherwise.
     */
    public boolean isComplete()
    {
        if (getScenario() == null || getOwner() == null
                || getFastAccessNumber() < 0
                || getFastAccessNumber() > 10) {
            return false;
        } else {
            return true;
        }
    }

    // implement the Comparable interface
    public int compareTo(FastAccessScenario o)
    {
        // Sort by Owner
        int compareResult = PersonImpl.getDefaultComparator().compare(getOwner(), o.getOwner());

        // Next, sort by Fast Access Number
        if (0 == compareResult) {
            compareResult = (new Integer(getFastAccessNumber())).compareTo(new Integer(o.getFastAccessNumber()));
            if (0 != compareResult) {
                // 0 goes last on the list:
                if (0 == getFastAccessNumber()) {
                    compareResult = 1;
                } else if (0 == o.getFastAccessNumber())
                {
                    compareResult = -1;
                }
            }
        }

        // Finally, sort by scenario (if they are otherwise the same) to ensure consistent
        // sort results
        if (0 == compareResult) {
            if (getScenario() != null && o.getScenario() != null)
            {
                compareResult = getScenario().compareTo(o.getScenario());
            }
        }

        return compareResult;
    }

    /**
     * Provide equates values for class identity based on Owner, FastAccessNumber, and Scenario.
     */
    public List<Object> registerMyEquates()
    {
        return createEquatesList(owner, fastAccessNumber, scenario);
    }

    // --------------------------------------------------------------------------------------------
	//
	// Protected methods
	//
	// --------------------------------------------------------------------------------------------

    /**
     * Check for required values of Owner, FastAccessNumber, and Scenario
     */
    protected List<Object> registerRequired()
    {
        return createRequiredList(owner, fastAccessNumber, scenario);
    }

}
