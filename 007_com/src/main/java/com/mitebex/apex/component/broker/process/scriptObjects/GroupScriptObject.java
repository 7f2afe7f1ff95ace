/*
 * A group recipient as scripts see it: member names, the on-call subset, and two date-time
 * formatting overloads.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import java.util.List;

/**
 * Script view of a group recipient.
 */
public interface GroupScriptObject extends RecipientScriptObject {

	String formatDateTimeLocale(String format);

	String formatDateTimeLocale(long time);

	List<String> getMembers();

	List<String> getOnCallMembers();
}
