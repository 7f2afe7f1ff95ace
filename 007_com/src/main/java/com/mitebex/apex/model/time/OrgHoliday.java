package com.mitebex.apex.model.time;

import java.util.List;

/**
*
* This class represents an organization holiday.
* 
*/

public class OrgHoliday 
extends AbstractHoliday {

    public OrgHoliday() {
        super();
        this.setType(HolidayType.ORG);
    }
    
    /**
     * Copies the contents of the given holiday.
     * @param holiday The holiday to copy
     */
    public OrgHoliday(Holiday holiday) {
        super();
        copy(holiday);
    }
    
    /**
     * @see com.mitebex.apex.model.time.AbstractHoliday#getType()
     */
    @Override
    public HolidayType getType() {
        return HolidayType.ORG;
    }

    /**
     * @see com.mitebex.apex.model.equate.BaseObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        List<Object> equates = createEquatesList(new Object[] {
            this.getOrganization()
        });
        equates.addAll(super.registerMyEquates());
        return equates;
    }

    /**
     * @see Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new OrgHoliday(this);
    }
    
}
