/*
 * Models a message panel: its name and description, active and REST flags, owning application id,
 * a Presentation, a sort order and a set of recipient links. The recipient set is created lazily,
 * so addRecipient and getRecipients never see null. Equality and hashing depend only on getId().
 * isNew is narrowed by an import flag.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithId;

import java.util.HashSet;
import java.util.Set;

public class MessagePanel extends AbstractModelWithId implements HasOrder
{
    private static final long serialVersionUID = -2796940276226058949L;

    public static final String NAME_FIELD_ID = "panelNameId";

    public static final String DESCRIPTION_FIELD_ID = "panelDescriptionId";

    /**
     * The class only declares these limits; its setters do not enforce them.
     */
    public final static int NAME_MAX_CHARS = 100;

    public final static int DESCRIPTION_MAX_CHARS = 2000;

    private String name;

    private String description;

    private boolean isActive;

    private boolean isREST;
    
    private boolean isSendREST;
    
    private boolean isEnableSendREST;

    private long applicationId;

    private Presentation presentation;

    private short orderNum;

    private Set<MessagePanelRecipient> recipients;
    
    /**
     * When true, isNew() reports false even for a panel the superclass considers new.
     */
    private boolean isImport = false;

    /**
     * Always creates a Presentation, and no setter replaces it, so getPresentation never returns
     * null; recipients stays null until first requested.
     */
    public MessagePanel()
    {
        super();
        presentation = new Presentation();
    }

    public MessagePanel(String name, String description, boolean isActive, long applicationId)
    {
        // Calls this() first so the Presentation exists before the fields are set.
        this();
        this.name = name;
        this.description = description;
        this.isActive = isActive;
        this.applicationId = applicationId;
        this.recipients = createRecipients();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean getIsActive()
    {
        return isActive;
    }

    public void setIsActive(boolean active)
    {
        isActive = active;
    }

    public boolean getIsREST()
    {
        return isREST;
    }

    public void setIsREST(boolean isREST)
    {
        this.isREST = isREST;
    }    

    public long getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(long applicationId)
    {
        this.applicationId = applicationId;
    }

    @Override
    public String toString()
    {
        // The hex identity hash separates instances that share a name; applicationId, the REST
        // flags and the recipients are not printed.
        return new StringBuilder("MessagePanel").append("{MessagePanel javaObjectID=").append(Integer
                .toHexString(System.identityHashCode(this))).append(", name='").append(name).append('\'').append(
                ", description='").append(description).append('\'').append(", isActive='").append(isActive).append(
                '\'').append('}').toString();
    }

    public Presentation getPresentation()
    {
        return presentation;
    }

    /**
     * The getter keeps its lowercase "f", which does not match setOrderForDAO.
     */
    public short getOrderforDAO()
    {
        return orderNum;
    }

    public void setOrderForDAO(short order)
    {
        this.orderNum = order;
    }

    /**
     * Goes through getRecipients() so the call works even when the set has not been created yet;
     * each recipient keeps a back reference to this panel.
     */
    public void addRecipient(Long recipientId)
    {
        MessagePanelRecipient psr = new MessagePanelRecipient(recipientId, this);
        getRecipients().add(psr);
    }

    public Set<MessagePanelRecipient> getRecipients()
    {
        // Lazily creates the set, so a null stored through setRecipients is replaced by an empty
        // set on the next read.
        if (this.recipients == null)
        {
            recipients = createRecipients();
        }
        return this.recipients;
    }

    private Set<MessagePanelRecipient> createRecipients()
    {
        return new HashSet<MessagePanelRecipient>();
    }

    public void setRecipients(Set<MessagePanelRecipient> recipients)
    {
        this.recipients = recipients;
    }

    @Override
    public boolean equals(Object target)
    {
        if (this == target)
        {
            return true;
        }
        if (target instanceof MessagePanel)
        {
            MessagePanel otherMessagePanel = (MessagePanel) target;
            // Two panels are equal when their getId() values match, whatever their names or flags.
            return this.getId() == otherMessagePanel.getId();
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Uses only the id, like equals, so equal panels hash alike.
        int result = new Long(getId()).hashCode();
        result = prime * result;
        return result;
    }

	public boolean getIsSendREST() {
		return isSendREST;
	}

	public void setIsSendREST(boolean isSendREST) {
		this.isSendREST = isSendREST;
	}

	public boolean isEnableSendREST() {
		return isEnableSendREST;
	}

	public void setEnableSendREST(boolean isEnableSendREST) {
		this.isEnableSendREST = isEnableSendREST;
	}
	
    public boolean isNew()
    {
        // For example, super.isNew() true with isImport true gives false.
        return super.isNew() && !isImport;
    }

    public void setImport(boolean isImport)
    {
        this.isImport = isImport;
    }

    public boolean isImport()
    {
        return isImport;
    }
}
