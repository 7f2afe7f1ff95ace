/*
 * Models a message panel: its name and description, channel flags, the owning application id, its
 * presentation, a sort order and the set of recipients. Each instance gets a fresh Presentation
 * and a lowercase UUID when built, while the recipient set is created lazily through
 * getRecipients. Equality and hashing use only the id from the base model, so two instances with
 * the same id match even when their other fields differ. The org and updater UUIDs serve the audit
 * change-capture interface.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithId;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.UuidGeneratorHelper;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObjectGWTSafe;

import java.util.HashSet;
import java.util.Set;

public class MessagePanel extends AbstractModelWithId implements HasOrder, AuditServiceRevisionableChangeCaptureObjectGWTSafe {

    private static final long serialVersionUID = -2796940276226058949L;
    
    public static final String NAME_FIELD_ID = "panelNameId";
    public static final String DESCRIPTION_FIELD_ID = "panelDescriptionId";

    public static final int NAME_MAX_CHARS = 100;

    public static final int DESCRIPTION_MAX_CHARS = 2000;

    private String name;
    private String description;
    private boolean isActive;
    private boolean isREST;
    private boolean isSendREST;
    private boolean isEmailEnabled;
    private boolean isMobileEnabled;

    private long applicationId;

    private Presentation presentation;

    /**
     * Kept for the HasOrder contract through getOrderforDAO and setOrderForDAO; as a short it can
     * hold orders only up to 32767.
     */
    private short orderNum;

    /**
     * Null after the no-argument constructor; getRecipients creates the set on first use.
     */
    private Set<MessagePanelRecipient> recipients;

    private boolean isImport = false;

    private boolean enableFillCount;    //Fill up all the recipients
    private int generalFillCount;       //How many to fill up with

    /**
     * Generated in the constructor and kept apart from the numeric id that equals and hashCode
     * use.
     */
    private String uuid;

    private GwtFriendlyUuid orgUuid;

    private GwtFriendlyUuid updatedByUuid;

    public MessagePanel() {
        this.presentation = new Presentation();
        // Every new panel, even one built only to be filled in by setters, gets a new lowercase
        // UUID; setUuid can replace it.
        this.uuid = UuidGeneratorHelper.uuid().toLowerCase();
    }

    public MessagePanel(String name, String description, boolean isActive, long applicationId) {
        // Runs the no-argument constructor first, so the presentation and UUID are set before the
        // fields below.
        this();

        this.name = name;
        this.description = description;
        this.isActive = isActive;
        this.applicationId = applicationId;
        this.recipients = createRecipients();
    }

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

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        this.isActive = active;
    }

    public boolean isREST() {
        return isREST;
    }

    public void setREST(boolean enabled) {
        this.isREST = enabled;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        // The hex identity hash tells apart in-memory instances that share a name and id.
        return "MessagePanel{" +
                "MessagePanel javaObjectID=" + Integer.toHexString(System.identityHashCode(this)) +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", isActive='" + isActive + '\'' +
                ", enableFillCount='" + enableFillCount + '\'' +
                ", generalFillCount='" + generalFillCount + '\'' +
               '}';
    }

    /**
     * There is no setter; the Presentation made in the constructor stays with the panel and is
     * changed through the returned reference.
     */
    public Presentation getPresentation() {
        return presentation;
    }

    @Override
    public short getOrderforDAO() {
        return orderNum;
    }

    @Override
    public void setOrderForDAO(short order) {
        orderNum = order;
    }

    public void addRecipient(MessagePanelRecipient recipient) {
        // Sets the back-reference before adding, and goes through getRecipients so that a null set
        // is created first.
        recipient.setMessagePanel(this);
        getRecipients().add(recipient);
    }

    /**
     * Also recovers from setRecipients(null) by creating a new empty set; duplicates are decided
     * by MessagePanelRecipient's own equals and hashCode.
     */
    public Set<MessagePanelRecipient> getRecipients() {
        if (recipients == null) {
            recipients = createRecipients();
        }
        return recipients;
    }

    private Set<MessagePanelRecipient> createRecipients() {
        return new HashSet<MessagePanelRecipient>();
    }

    public void setRecipients(Set<MessagePanelRecipient> recipients) {
        this.recipients = recipients;
    }
    @Override
    public boolean equals(Object target) {
        if (this == target) {
            return true;
        }
        if (!(target instanceof MessagePanel)) {
            return false;
        }

        MessagePanel otherMessagePanel = (MessagePanel) target;

        // Name, UUID, flags and recipients are ignored; panels with equal ids are equal.
        return (this.getId() == otherMessagePanel.getId());
    }

    @Override
    public int hashCode() {
        // Only the id counts, matching equals. Renaming a panel held in a hash set or map
        // keeps its hash, so it can still be found there.
        final int prime = 31;//SUPPRESS CHECKSTYLE HiddenField
        // For id 5 this gives 5, and then 31 * 5 = 155.
        int result = Long.valueOf(this.getId()).hashCode();//SUPPRESS CHECKSTYLE MagicNumber
        result = prime * result;//SUPPRESS CHECKSTYLE MagicNumber
        return result;
    }

    public boolean isSendREST() {
        return isSendREST;
    }

    public void setSendREST(boolean enabled) {
        this.isSendREST = enabled;
    }

    public boolean isEmailEnabled() {
        return isEmailEnabled;
    }

    public void setEmailEnabled(boolean enabled) {
        this.isEmailEnabled = enabled;
    }

    public boolean isMobileEnabled() {
        return isMobileEnabled;
    }

    public void setMobileEnabled(boolean enabled) {
        this.isMobileEnabled = enabled;
    }

    public void setImport(boolean anImport) {
        isImport = anImport;
    }

    public boolean isImport() {
        return isImport;
    }

    public int getGeneralFillCount() {
        return generalFillCount;
    }

    public void setGeneralFillCount(int generalFillCount) {
        this.generalFillCount = generalFillCount;
    }

    public boolean isEnableFillCount() {
        return enableFillCount;
    }

    public void setEnableFillCount(boolean enableFillCount) {
        this.enableFillCount = enableFillCount;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces the generated UUID; unlike the constructor, no lowercasing is applied here.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    @Override
    public GwtFriendlyUuid getOrgUuid() {
        return orgUuid;
    }

    @Override
    public void setOrgUuid(GwtFriendlyUuid organizationUuid) {
        this.orgUuid = organizationUuid;
    }

    @Override
    public GwtFriendlyUuid getUpdatedByUuid() {
        return updatedByUuid;
    }

    @Override
    public void setUpdatedByUuid(GwtFriendlyUuid updatedByUuid) {
        this.updatedByUuid = updatedByUuid;
    }
}
