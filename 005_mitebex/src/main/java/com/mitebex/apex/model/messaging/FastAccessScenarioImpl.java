/*
 * Assigns a scenario to an owner under a single-digit fast access number. The setters reject a
 * null scenario, a null owner and any number outside 0 to 9, each with a logged message. The
 * number starts at -1 so an unset number can be told apart. isComplete checks that all three parts
 * are present, and compareTo orders by owner, then by number with 0 placed last, then by scenario.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;

import java.util.List;

public class FastAccessScenarioImpl extends TelviRoModelObject implements FastAccessScenario, Comparable<FastAccessScenario>
{
    private Scenario scenario;
    private Person owner;
    /**
     * -1 marks that no number has been chosen yet, so isComplete fails until a valid number is
     * set.
     */
    private int fastAccessNumber = -1;
    

    /**
     * @return the scenario
     */
    public Scenario getScenario()
    { return scenario; }

    /**
     * @param scenario the scenario to set
     */
    public void setScenario(Scenario scenario)
    { 
        if (scenario == null)
            throw new TelviRoInvalidPropertyException(this.logString(LogMessages.INVALID_SCE_FSCE, new Object[0]));
        
        this.scenario = scenario; 
    }


    /**
     * @return the owner
     */
    public Person getOwner()
    { return owner; }

    /**
     * @param owner the owner to set
     */
    public void setOwner(Person owner)
    { 
        if (owner == null)
            throw new TelviRoInvalidPropertyException(this.logString(LogMessages.INVALID_ORG_FSCE, new Object[0]));

        this.owner = owner; 
    }


    /**
     * @return the fastAccessNumber
     */
    public int getFastAccessNumber()
    { return fastAccessNumber; }

    /**
     * @param fastAccessNumber the fastAccessNumber to set
     */
    public void setFastAccessNumber(int fastAccessNumber)
    { 
        if ((fastAccessNumber < 0) || (fastAccessNumber > 9))
            throw new TelviRoInvalidPropertyException(this.logString(LogMessages.INVALID_FACC_NUM, new Object[0]));
        
        this.fastAccessNumber = fastAccessNumber; 
    }


    public boolean isComplete()
    {
        // All three parts must be present; the initial -1 number keeps a fresh object incomplete.
        if (this.getScenario() != null && this.getOwner() != null &&
            this.getFastAccessNumber() >= 0 && this.getFastAccessNumber() <= 10)
        {
            return true;
        }
        
        return false;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo
     */
    public int compareTo(final FastAccessScenario o)
    {
        int result = 0;
        
        // Owner order comes from the person default comparator, so numbers only matter for the
        // same owner.
        result = PersonImpl.getDefaultComparator().compare(getOwner(), o.getOwner());  
        
        if (result == 0)
        {
            result = new Integer(this.getFastAccessNumber()).compareTo(new Integer(o.getFastAccessNumber()));
            
            // A fast access number of 0 sorts after all other numbers.
            
            if (result != 0 && this.getFastAccessNumber() == 0)
                result = 1;
            else if (result != 0 && o.getFastAccessNumber() == 0)
                result = -1;
        }
        
        // The scenario breaks any remaining tie only when both sides have one.
        if (result == 0 && this.getScenario() != null && o.getScenario() != null)
            result = this.getScenario().compareTo(o.getScenario());

        return result;
    }    
    
    
    public List<Object> registerMyEquates()
    {
        // Owner, number and scenario together are listed as identity, so the same scenario under
        // another number is a different entry.
        return createEquatesList(new Object[] {owner, fastAccessNumber, scenario});
    }

    
    protected List<Object> registerRequired()
    {
        return createRequiredList(new Object[] {owner, fastAccessNumber, scenario});
    }    

}
