package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Script view of an Advanced Message. setConcluded takes the same four status strings that
 * getCompletionStatus returns.
 */
public interface AdvancedMessageScriptObject extends TelviRoScriptObject {


    /**
     * Returns true if the Enhanced Message gets 100% response.
     * @return
     */
    boolean isCompleted();

    /**
     * A misc response is valid if it has a valid group name in the description
     * @param description
     * @return
     */
    boolean isValidResponse(String description);

    /**
     * converts input into either name of a valid group or optional, and
     * @param input digit
     * @return group name or optional for custom description or null if not
     */
    String getResponseFromDigit(String input);

    /**
     * Performs the Enhanced Message.
     */
    void performNotification();

    /**
     * Sets the handler script of the advanced message.
     * @param handlerScriptName
     */
    void setHandlerScript(String handlerScriptName);

    /**
     * Sets the presentation script of the advanced message.
     * @param presentationScriptName
     */
    void setPresentationScript(String presentationScriptName);

    /**
     * helper method to return a new content script object.
     * @return ContentScriptObject
     */
    ContentScriptObject createContent();

    /**
     * A helper function for setting the AM content if it's not set by methods in specifications.
     * @param content
     */
    void setContent(ContentScriptObject content);

    /**
     * Sets the content with the specified delay.
     * @param content content to be send
     * @param delay format <ul><li>s = seconds (floating point)</li>
     * <li>m = minutes (floating point)</li>
     * <li>h = hours (floating point)</li>
     * <li>d = days (floating point)</li>
     * <li>hh:mm:ss.ms = hours, minutes seconds milliseconds (integer)</li>
     * <li>mm:ss.ms = minutes seconds milliseconds (integer)</li>
     * <li>hh:mm.ms = hours and minutes  (float)</li>
     * </ul>
     */
    void setContent(ContentScriptObject content, String delay);

    /**
     * Deletes this Advanced Message from the DB.
     */
    void delink();

    /**
     * (Experimental) Returns a VALUE variable holding one of:Total, Accepted, Rejected, Missed.
     * @param groupName
     */
    ScriptVariable getAttribute(String groupName);


    /**
     * Gets Fill Count for a Targeted Group
     * @param groupName
     * @return ScriptVariable, single if targetCount is 1, array otherwise
     */
    ScriptVariable getTargetFillCount(String groupName);

    /**
     * Gets Fill Count for Non-Targeted Group
     * @return ScriptVariable, single if targetCount is 1, array otherwise
     */
    ScriptVariable getAdditionalFillCount();

    /**
     * If a group name is specified as argument then it will return the total accepted for that group
     * (target or non-target). If optional, "misc" or a custom description the response was entered
     * by, is passed then it will look for that in the miscellaneous accepted responses.
     * @param group name or description
     * @return ScriptVariable
     */
    ScriptVariable getRespondedCount(String group);

    /**
     * Gets the miscellaneous responded count.
     * @return ScriptVariable
     */
    ScriptVariable getMiscRespondedCount();

    /**
     * Gets the main deliver count.
     * @param groupName
     * @return
     */
    ScriptVariable getDeliveredCount(String groupName);

    /**
     * Gets the miscellaneous delivery count.
     * @return
     */
    ScriptVariable getMiscDeliveredCount();

    /**
     * Sets this advanced message into a concluded state. <br/>
     * Possible values for status are:
     * COMPLETED, PROCESSING, EXPIRED, MANUAL
     * @param status COMPLETED, PROCESSING, EXPIRED and MANUAL
     */

    void setConcluded(String status);

    /**
     * Called by escalation scripts. Returns the completion status of this Advanced Message
     * @return COMPLETED | PROCESSING | EXPIRED | MANUAL
     */
    String getCompletionStatus();

    /**
     * Returns a report of various data points from this Advanced Message execution.
     * @return
     */
    AdvancedMessageReportScriptObject getSummary();

    /**
     * Sets whether notifications outside of coverage are allowed.
     * @param isAllowed
     */
    void setAllowOutOfCoverageNotifications(boolean isAllowed);

    /**
     * Keyed by a source id string. Returns nothing, so the caller cannot tell from this call
     * whether a count changed.
     */
    void incrementResponseCount(String sourceId, String response);

    /**
     * Takes the same sourceId string as incrementResponseCount, so both calls must be given
     * matching ids.
     */
    boolean isAffectsFill(String sourceId);

}
