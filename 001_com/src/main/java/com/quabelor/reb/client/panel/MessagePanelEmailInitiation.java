/*
 * Records how a message panel is started by email: which properties supply the sender, subject,
 * text body and HTML body, plus a panel code. isUsingProperty lets callers check whether a
 * property is referenced by any of those four slots. Equality combines the base model check with
 * the panel and every property and code field, while hashing uses a subset of the same fields.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.AbstractModelWithUuid;

public class MessagePanelEmailInitiation extends AbstractModelWithUuid {

    private static final long serialVersionUID = 1L;
	
	/**
	 * Must be non-null before equals or hashCode runs, since both call its methods directly.
	 */
	private MessagePanel messagePanel;

    private Property fromFieldProperty;

    private Property subjectProperty;

    private Property textBodyProperty;

    private Property htmlBodyProperty;

    private String messagePanelCode;
    
    public Property getFromFieldProperty() {
        return fromFieldProperty;
    }

    public void setFromFieldProperty(Property fromFieldIdentifierProperty) {
        this.fromFieldProperty = fromFieldIdentifierProperty;
    }

    public Property getSubjectProperty() {
        return subjectProperty;
    }

    public void setSubjectProperty(Property subjectIdentifierProperty) {
        this.subjectProperty = subjectIdentifierProperty;
    }

    public Property getHtmlBodyProperty() {
        return htmlBodyProperty;
    }

    public void setHtmlBodyProperty(Property htmlBodyIdentifierProperty) {
        this.htmlBodyProperty = htmlBodyIdentifierProperty;
    }

    public Property getTextBodyProperty() {
        return textBodyProperty;
    }

    public void setTextBodyProperty(Property textBodyIdentifierProperty) {
        this.textBodyProperty = textBodyIdentifierProperty;
    }

    public MessagePanel getMessagePanel() {
        return messagePanel;
    }

    public void setMessagePanel(MessagePanel messagePanel) {
        this.messagePanel = messagePanel;
    }

    public String getMessagePanelCode() {
        return messagePanelCode;
    }

    public void setMessagePanelCode(String messagePanelCode) {
        this.messagePanelCode = messagePanelCode;
    }

    /**
     * Lets us know if the provided Property is used by EmailInitiation
     */
    public boolean isUsingProperty(Property property) {
        // A null argument returns false; otherwise each of the four slots is compared with
        // property.equals, and empty slots simply fail to match.
        if(property == null) { return false; }
    	return property.equals(subjectProperty) ||  property.equals(textBodyProperty) ||  property.equals(htmlBodyProperty) || property.equals(fromFieldProperty);
    }
    
    /**
     * Embeds the panel's own toString, which shows its name, description and fill settings.
     */
    public String toString() {
        return "MessagePanelEmailInitiation{" +
                "messagePanel=" + messagePanel +
                ", fromFieldProperty=" + fromFieldProperty +
                ", subjectProperty=" + subjectProperty +
                ", textBodyProperty=" + textBodyProperty +
                ", htmlBodyProperty=" + htmlBodyProperty +
                ", messagePanelCode=" + messagePanelCode +
                '}';
    }

    @Override
    public boolean equals(Object target) {
        if (this == target) {return true;}
        if (!(target instanceof MessagePanelEmailInitiation)) { return false; }
        // The base class check runs first, so the fields below are compared only when it already
        // agrees.
        if (!super.equals(target)) { return false; }

        MessagePanelEmailInitiation that = (MessagePanelEmailInitiation) target;

        // MessagePanel equality is by id, so panels with the same id but different names still
        // match here.
        if (!messagePanel.equals(that.messagePanel)) { return false; }
        if (fromFieldProperty != null ? !fromFieldProperty.equals(that.fromFieldProperty) : that.fromFieldProperty != null) {
        	return false;
        }
        if (htmlBodyProperty != null ? !htmlBodyProperty.equals(that.htmlBodyProperty) : that.htmlBodyProperty != null) {
        	return false;
        }
        if (subjectProperty != null ? !subjectProperty.equals(that.subjectProperty) : that.subjectProperty != null) {
        	return false;
        }
        if (textBodyProperty != null ? !textBodyProperty.equals(that.textBodyProperty) : that.textBodyProperty != null) {
        	return false;
        }
        // True when both codes are null or both are equal.
        return !(messagePanelCode != null ? !messagePanelCode.equals(that.messagePanelCode) : that.messagePanelCode != null);

    }

    @Override
    public int hashCode() {
        // messagePanelCode is left out; equal objects still hash alike because equals checks a
        // superset of these fields.
        int result = super.hashCode();
        // Uses the panel's id-only hash, matching the id-only comparison in equals.
        result = 31 * result + messagePanel.hashCode();
        result = 31 * result + (fromFieldProperty != null ? fromFieldProperty.hashCode() : 0);
        result = 31 * result + (subjectProperty != null ? subjectProperty.hashCode() : 0);
        result = 31 * result + (textBodyProperty != null ? textBodyProperty.hashCode() : 0);
        result = 31 * result + (htmlBodyProperty != null ? htmlBodyProperty.hashCode() : 0);
        return result;
    }

}
