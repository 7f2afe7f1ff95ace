/*
 * Holds the fixed texts of the simulator windows as enum constants, each looked up through
 * getLogMessage; a few are MessageFormat patterns, and several end in a space or colon so that the
 * caller can append a value.
 */
package com.mitebex.apex.toolkit;

/**
 * Texts shown by the desktop tools (the VDevice simulator windows). The texts are MessageFormat
 * patterns; {0} is filled by the caller where the text takes a value.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    // common buttons and menu entries
    ABOUT("About"),
    AUTO_REPLY("Auto reply"),
    CANCEL("Cancel"),
    CONFIGURATION("Configuration"),
    DELETE("Delete"),
    DELETE_ALL("Delete all"),
    EXIT("Exit"),
    HELP("Help"),
    LIST("List"),
    NO_GUI("No GUI"),
    OPEN("Open"),
    REPLY("Reply"),
    /**
     * The constant named RETURN shows the text "Back".
     */
    RETURN("Back"),
    SAVE("Save"),
    SELECT("Select"),
    SEND("Send"),
    /**
     * The constant named STATUS shows the text "Ready", not a status value.
     */
    STATUS("Ready"),
    SYSTEM("System"),
    /**
     * Ends with a space so a caller can append the address directly, e.g. "To: " + "pager1" gives
     * "To: pager1".
     */
    TO("To: "),

    // simulator main window
    LISTEN_PORT("Listen port:"),
    /**
     * If the port is passed to MessageFormat as a number, 8080 shows as "8,080" in an English
     * locale; passing it as a string keeps "8080".
     */
    LISTEN_FAILED("Cannot listen on port {0}"),
    VCENTER_TITLE("VDevice Center"),
    VCENTER_CONFIG_TITLE("VDevice Configuration"),
    VCENTER_VERSION_TITLE("VDevice Version"),
    /**
     * Ends with ": " so that the rejected text can be appended, e.g. "Invalid port number: abc".
     */
    VCENTER_INVALID_PORT("Invalid port number: "),
    VCENTER_WRITE_LOG_FAILED("Cannot write the log file: "),

    // handset screens
    NO_MESSAGE("No message."),
    HOST_NAME("Host name: "),
    HOST_ADDR("Host address: "),
    UNKNOWN_HOST("Unknown host"),
    REPLY_SENT("Reply sent."),
    REPLY_REJECT("Reply rejected."),
    /**
     * Formatted with MessageFormat, e.g. the value 3 gives "Messages (3)".
     */
    PAGER_MAIN_MENU_1("Messages ({0})"),
    PAGER_MAIN_MENU_2("Addresses"),
    PAGER_MAIN_MENU_3("Preferences"),
    PAGER_MAIN_MENU_4("About"),
    /**
     * Same texts as the PAGER_MAIN_MENU entries, kept as separate constants.
     */
    GSM_MAIN_MENU_1("Messages ({0})"),
    GSM_MAIN_MENU_2("Addresses"),
    GSM_MAIN_MENU_3("Preferences"),
    GSM_MAIN_MENU_4("About"),
    TITLE_VIRTUAL_PAGE("Virtual Pager"),
    /**
     * The \n splits the text into a title line and a description line.
     */
    VPAGER_ABOUT("Virtual Pager\nA pager simulator for the VDevice engine."),
    VPAGER_LIST_MSG("List messages"),
    VPAGER_DEL_MSG("Delete all messages"),
    VPAGER_REPLY_MSG("Reply to message "),
    VPHONE_TITLE("Virtual Text Phone"),
    VPHONE_ABOUT("Virtual Text Phone\nA text phone simulator for the VDevice engine."),
    VPHONE_NO_REPLY("No reply given."),

    // e-mail window
    VEMAIL_TITLE("Virtual E-mail"),
    VEMAIL_MESSAGE("Messages"),
    VEMAIL_REPLY("Reply to the selected e-mail"),
    VEMAIL_REPLY_TITLE("Reply"),
    VEMAIL_DELETE("Delete the selected e-mail"),
    VEMAIL_DELETE_ALL("Delete all e-mails"),
    VEMAIL_EMAIL_LIST("E-mails"),
    VEMAIL_FAILED_GET_EMAIL_LIST("The e-mail list cannot be read."),
    VEMAIL_SERVER_ERROR("Server error"),
    VEMAIL_SEND_TIME("Sent"),
    VEMAIL_SENDER("From"),
    VEMAIL_RECEIVER("To"),
    VEMAIL_SUBJECT("Subject");

    /**
     * Fixed at construction; getLogMessage returns the raw pattern and does no formatting itself.
     */
    private final String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getLogMessage() {
        return logMessage;
    }
}
