/*
 * Models one phone-menu response of an enhanced message: a name, a description, a menu digit, and
 * whether choosing it affects fill. A response is identified by its message and menu digit.
 * compareTo orders responses by message, then by digit, with 0 placed after 1 through 9. sync
 * copies the descriptive fields from an equal response. The copy constructor takes those fields
 * plus the digit from a scenario response.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

public class EnhancedMessageResponseImpl
	extends TelviRoModelObject
	implements EnhancedMessageResponse
{

	// --------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// --------------------------------------------------------------------------------------------

	private EnhancedMessage enhancedMessage;
    private String description;
    private String name;
    /**
     * Menu digit; part of identity and the second sort key, where 0 is ordered last.
     */
    private int phoneMenuChoice;
    private boolean affectsFill;

	// --------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// --------------------------------------------------------------------------------------------

    public EnhancedMessageResponseImpl()
	{
		super();
	}

    /**
     * This constructor takes an existing {@link ScenarioResponse} and uses its values
     * for the new instance's properties. Note that it does NOT set the enhancedMessage property.
     *
     * @param scenarioResponse Existing response to copy.
     */
    public EnhancedMessageResponseImpl (ScenarioResponse scenarioResponse) {
        // The message is left null here and must be set before compareTo, which dereferences it,
        // or sync's error path, which reads its name.
        this();

        setAffectsFill(scenarioResponse.isAffectsFill());
        setDescription(scenarioResponse.getDescription());
        setName(scenarioResponse.getName());
        setPhoneMenuChoice(scenarioResponse.getPhoneMenuChoice());
    }

	// --------------------------------------------------------------------------------------------
	//
	// Accessors
	//
	// --------------------------------------------------------------------------------------------

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAffectsFill() {
		return affectsFill;
	}

	public void setAffectsFill(boolean affectsFill) {
		this.affectsFill = affectsFill;
	}

	public int getPhoneMenuChoice() {
        return phoneMenuChoice;
    }

    public void setPhoneMenuChoice(int phoneMenuChoice) {
        this.phoneMenuChoice = phoneMenuChoice;
    }

    public EnhancedMessage getEnhancedMessage() {
        return enhancedMessage;
    }

    public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
        this.enhancedMessage = enhancedMessage;
    }

    // --------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	// --------------------------------------------------------------------------------------------
	
	public int compareTo(EnhancedMessageResponse response) {
		// Orders by message first; only responses of the same message are then ordered by digit.
		int compareResult = getEnhancedMessage().compareTo(response.getEnhancedMessage());
		
		if (0 == compareResult) {
			int thisPhoneMenuChoice = this.getPhoneMenuChoice();
			if (0 == thisPhoneMenuChoice) {
				// 0 should go last in the list. To force sort order, swap it out with 10
				// for sorting purposes.
				thisPhoneMenuChoice = 10;
			}
			int suppliedPhoneMenuChoice = response.getPhoneMenuChoice();
			if (0 == suppliedPhoneMenuChoice) {
				// 0 should go last in the list. To force sort order, swap it out with 10
				// for sorting purposes.
				suppliedPhoneMenuChoice = 10;
			}
			// With 0 mapped to 10, the sign of the difference gives the order: this 0 against 3
			// yields 10 - 3 = 7, placing 0 after 3, while 2 against 5 yields -3.
			compareResult = thisPhoneMenuChoice - suppliedPhoneMenuChoice;
		}
		
		return compareResult;
	}
	
	public void sync(EnhancedMessageResponse enhancedMessageResponse) {
		// Only a response with the same message and menu digit may be synced; the error names the
		// message and the digit.
		if (!equals(enhancedMessageResponse)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.EMSG_PHONE_SYNC, getEnhancedMessage().getName(), getPhoneMenuChoice()));
		}
		
		// The menu digit and message are not copied, since they are this response's identity.
		setAffectsFill(enhancedMessageResponse.isAffectsFill());
		setDescription(enhancedMessageResponse.getDescription());
		setName(enhancedMessageResponse.getName());
	}

	public List<Object> registerMyEquates() {
		// Identity is message plus menu digit, so changing the name or description leaves equality
		// unchanged.
		return createEquatesList( getEnhancedMessage(), getPhoneMenuChoice());
	}

	protected List<Object> registerRequired() {
		// The name is required on top of the two identity fields.
		return createRequiredList(getEnhancedMessage(),  getPhoneMenuChoice(), getName());
	}
	
}
