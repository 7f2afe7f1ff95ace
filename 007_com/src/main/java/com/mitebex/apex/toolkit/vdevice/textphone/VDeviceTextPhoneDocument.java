/*
 * Holds the text a virtual text phone displays and cuts it into pages of four lines of at most 16
 * characters. Free text such as the about string or the host address goes through setShowMessage,
 * which wraps it into the shared showMessage array. getShowMessage then returns one four-line page
 * of that array. getAbout and getAddress do both steps in that order, so each call with non-empty
 * text replaces what was wrapped before. The superclass's message list feeds the count on the main
 * menu and the numbered, truncated list pages.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Document Class of Virtual Text Phone
 * 
 */
public class VDeviceTextPhoneDocument extends VDeviceDocument {

    /**
     * Four localized menu labels; entry 0 carries the message count and is rebuilt by getMainMenu.
     */
    private String[] mainMenu = new String[4];
    private String[] toolMenu = new String[2];
    private String[] showMessage;
    private String about;

    public VDeviceTextPhoneDocument() {
        super();

        about = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.VPHONE_ABOUT);

        mainMenu[0] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.GSM_MAIN_MENU_1,
                new Object[] { Integer.valueOf(0) });
        mainMenu[1] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.GSM_MAIN_MENU_2);
        mainMenu[2] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.GSM_MAIN_MENU_3);
        mainMenu[3] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.GSM_MAIN_MENU_4);
        toolMenu[0] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.LIST);
        toolMenu[1] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.DELETE_ALL);
    }

    public String[] getAbout(int pageId) {
        setShowMessage(about);
        return getShowMessage(pageId);
    }

    String[] getMainMenu() {
        // Refreshes the first label with the current message count on every call, replacing the
        // value set in the constructor.
        mainMenu[0] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_1,
                new Object[] { Integer.valueOf(getMessages().size()) });
        return mainMenu;
    }

    String[] getToolMenu() {
        return toolMenu;
    }

    String[] getAddress(int pageId) {

        String tempMsg = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.UNKNOWN_HOST);
        // If the local host cannot be resolved, the text falls back to the unknown-host message,
        // so a page is still produced.
        try {
            InetAddress ia = InetAddress.getLocalHost();
            StringBuilder buff = new StringBuilder();
            buff.append(VDeviceLogDispatcher.getInstance().logString(
                    LogMessages.HOST_NAME));
            buff.append("");
            buff.append(ia.getHostName());
            buff.append("\n");
            buff.append(VDeviceLogDispatcher.getInstance().logString(
                    LogMessages.HOST_ADDR));
            buff.append("");
            buff.append(ia.getHostAddress());

            tempMsg = buff.toString();
        } catch (Exception e) {
            tempMsg = VDeviceLogDispatcher.getInstance().logString(
                    LogMessages.UNKNOWN_HOST);
        }
        setShowMessage(tempMsg);
        return getShowMessage(pageId);
    }

    boolean isEndPage(int pageId) {
        // With 5 messages, page 0 gives 4 > 5, which is false, and page 1 gives 8 > 5, which is
        // true.
        if ((pageId + 1) * 4 > getMessages()
                .size()) {
            return true;
        }
        return false;
    }

    String[] getListAbstractMessage(int pageId) {
        final List<VDeviceNotificationMessage> l = getMessages();
        String[] tempStr = new String[l.size()];
        int i = 0;
        for (VDeviceNotificationMessage message: l) {
            StringBuilder buff = new StringBuilder();
            // Each entry is numbered from 1 and cut to 16 characters, so message 1 keeps at most
            // 15 characters of its text.
            buff.append(i + 1);
            buff.append("");
            buff.append(message.getMessage());
            tempStr[i++] = truncate(buff.toString());
        }

        String[] returnStr = null;
        // cut the temp to the requested page of four items
        final int begin = pageId * 4;
        int end = (pageId + 1) * 4;
        // Clamps the page to the list: with 6 messages, page 1 spans 4 to 8, which is cut to 6,
        // giving two entries; a page past the end yields an empty array.
        end = end > tempStr.length ? tempStr.length : end;
        if (end > begin) {
            returnStr = new String[end - begin];
        } else {
            returnStr = new String[0];
        }

        for (int j = begin; j < end; j += 1) {
            returnStr[j - begin] = tempStr [j];
        }
        return returnStr;
    }

    /**
     * get showed message for the give page
     */
    String[] getShowMessage(int pageId) {
        String[] returnStr = null;
        final String[] tempStr = getAllShowMessage();
        // Returns null when nothing has been wrapped yet or the page starts past the last line;
        // with 6 lines, page 2 begins at 8 and gets null.
        if (tempStr == null || tempStr.length <= pageId * 4 ) {
            return returnStr;
        }

        // The result has four slots and a short last page leaves the rest null, so 6 lines on page
        // 1 give two strings then two nulls.
        returnStr = new String[4];
        int items = 0;
        if (tempStr.length - pageId * 4 > 4) {
            items = 4;
        } else {
            items = tempStr.length - pageId * 4;
        }

        // cut the temp to the requested page of four lines
        final int begin = pageId * 4;
        for (int i = 0; i < items; i += 1) {
            returnStr[i] = tempStr[i + begin];
        }
        return returnStr;
    }

    void setShowMessage(String str) {
        final List<String> list = new ArrayList<String>();
        int begin = 0;
        int lastBRPoint = 0;
        // An empty string leaves the previously wrapped lines in place.
        if (!StringUtility.isEmptyString(str)) {
            // replace carriage returns with spaces
            str = str.replace('\r', ' ');
            // split the message into lines of at most 16 characters
            for (int i = 0; i < str.length(); i += 1) {
            	char charAt = str.charAt(i);
                // Any character that cannot be part of a Java identifier, such as a space or
                // punctuation, marks a place where the line may be broken.
                if (!Character.isJavaIdentifierPart(charAt)) {
                    lastBRPoint = i;
                }
                // if have new line (\n)
                if (charAt == '\n') { // new line
                    list.add(str.substring(begin, i).trim());
                    begin = i;
                    lastBRPoint = -1;
                }

                // Once a line reaches 16 characters it is split at the last break point if one was
                // seen, else at i. For "hello world there", i reaches 16 with the last space at
                // 11, so "hello world" is emitted and the next line starts at that space.
                if (i - begin >= 16) {
                    if (lastBRPoint > 0) {
                        list.add(str.substring(begin, lastBRPoint).trim());
                        begin = lastBRPoint;
                        lastBRPoint = -1;
                    } else {
                        list.add(str.substring(begin, i).trim());
                        begin = i;
                    }
                }
            }
            list.add(str.substring(begin, str.length()).trim());
            showMessage = new String[list.size()];
            list.toArray(showMessage);
        }
    }

    private String truncate(String str) {
       return str.substring(0, str.length() > 16
                ? 16 : str.length());
    }

    private String[] getAllShowMessage() {
        return showMessage;
    }
}
