/*
 * Model object that pairs a message type with a presentation. Equality and hashing depend only on
 * the id inherited from AbstractModelWithId, so two panels with the same id count as equal
 * whatever their type or presentation.
 */
package com.quabelor.reb.client.system;

import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.helper.AbstractModelWithId;

import java.util.Objects;

public class SystemMessagePanel extends AbstractModelWithId {


	private static final long serialVersionUID = -7964337046344112149L;
	
	
	private SystemMessageType systemMessageType = null;
    private Presentation presentation = null;

    public SystemMessageType getSystemMessageType() {
        return systemMessageType;
    }
   
    public Presentation getPresentation() {
        return presentation;
    }

    public void setPresentation(Presentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public boolean equals(Object target) {
        if (this == target)
            return true;
        
		if(target instanceof SystemMessagePanel) {
			
			SystemMessagePanel otherSystemMessagePanel = (SystemMessagePanel) target; 
			
	        return this.getId()==otherSystemMessagePanel.getId();
		} 
		
		return false;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null argument instead of throwing.
		return Objects.hashCode(getId());
	}


}
