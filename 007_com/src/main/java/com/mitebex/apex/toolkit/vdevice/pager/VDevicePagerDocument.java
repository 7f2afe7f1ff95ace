package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This is VDevicePagerDocument of the model part of MVC style in VDevice pager GUI.
 * </p>
 */
public class VDevicePagerDocument extends VDeviceDocument {

    /**
     * The main menu.
     */
    private String[] mainMenu = new String[4];

    /**
     * The tool menu.
     */
    private String[] toolMenu = new String[2];

    /**
     * The about message.
     */
    private String about;

    /**
     * The message.
     */
    private String[] showMessage;

    /**
     * This is the constructor to create a vDevice document.
     */
    public VDevicePagerDocument() {
        about = VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_ABOUT);

        //set main menu items
        mainMenu[0] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_1, 0);
        mainMenu[1] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_2);
        mainMenu[2] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_3);
        mainMenu[3] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_4);

        //set sub menu items
        toolMenu[0] = VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_LIST_MSG);
        toolMenu[1] = VDeviceLogDispatcher.getInstance().logString(LogMessages.VPAGER_DEL_MSG);
    }

    /**
     * <p>
     * This is the method to get about message.
     * </p>
     *
     * @param pageIndex
     *            pageIndex
     * @return String[]
     */
    public String[] getAbout(int pageIndex) {
        setShowMessage(about);
        return getShowMessage(pageIndex);
    }

    /**
     * Get the main menu.
     *
     * @return String[]
     */
    String[] getMainMenu() {

        mainMenu[0] = VDeviceLogDispatcher.getInstance().logString(
                LogMessages.PAGER_MAIN_MENU_1, getMessages().size());

        return mainMenu;
    }

    /**
     * Get the tool menu.
     *
     * @return String[]
     */
    String[] getToolMenu() {

        return toolMenu;
    }

    /**
     * <p>
     * This is the method to get the host name and address of the local machine.
     * </p>
     *
     * @param pageIndex
     *            pageIndex
     * @return String[]
     */
    String[] getAddress(int pageIndex) {
        String address = null;
        VDeviceLogDispatcher.getInstance().logString(LogMessages.UNKNOWN_HOST);
        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            address = new StringBuilder(String.valueOf(VDeviceLogDispatcher.getInstance()
                            .logString(LogMessages.HOST_NAME))).append("").append(
                            inetAddr.getHostName()).append("\n").append(
                            VDeviceLogDispatcher.getInstance()
                                    .logString(LogMessages.HOST_ADDR)).append("").append(
                            inetAddr.getHostAddress()).toString();
        } catch (Exception exc) {
            address = VDeviceLogDispatcher.getInstance().logString(LogMessages.UNKNOWN_HOST);
        }
        setShowMessage(address);
        return getShowMessage(pageIndex);
    }

    /**
     * <p>
     * This is the method to check if the current page is end page.
     * </p>
     *
     * @param curPageIndex
     *            current page index
     * @return isEnd
     */
    boolean isEndPage(int curPageIndex) {
        int end = (curPageIndex + 1) * 4;
        if (end > getMessages().size()) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * This is the method to get list message.
     * </p>
     *
     * @param pageIndex
     *            pageIndex
     * @return String[]
     */
    String[] getListAbstractMessage(int pageIndex) {
        List messages = getMessages();
        String fullMessage = null;
        String[] abstractMessage = new String[messages.size()];
        int i = 0;
        for (Iterator iter = messages.iterator(); iter.hasNext();) {
            VDeviceNotificationMessage message = (VDeviceNotificationMessage) iter.next();
            fullMessage = new StringBuilder("").append(i + 1).append("").append(
                    message.getMessage()).toString();
            abstractMessage[i] = truncate(fullMessage);
            i++;
        }
        // Filter message
        int start = pageIndex * 4;
        int end = pageIndex * 4 + 4;
        String[] partialMessage = null;
        if (end > abstractMessage.length) {
            end = abstractMessage.length;
        }
        if (end > start) {
            partialMessage = new String[end - start];
        } else {
            partialMessage = new String[0];
        }
        i = 0;
        for (int j = start; j < end; j++) {
            partialMessage[i++] = abstractMessage[j];
        }
        return partialMessage;

    }

    /**
     * <p>
     * This is the method to get shown message.
     * </p>
     *
     * @param pageIndex
     *            pageIndex
     * @return String[]
     */
    String[] getShowMessage(int pageIndex) {
        String[] partialMessage = null;
        String[] allMessage = getAllShowMessage();

        if (allMessage != null && allMessage.length > pageIndex * 4) {
            partialMessage = new String[4];
            //How much lines of the last page
            int end = allMessage.length - pageIndex
                    * 4 > 4
                    ? 4
                    : allMessage.length - pageIndex * 4;
            int start = pageIndex * 4;
            for (int i = 0; i < end; i++) {
                partialMessage[i] = allMessage[start++];
            }
        }
        return partialMessage;
    }

    /**
     * <p>
     * Set the showMessage.
     * </p>
     *
     * @param content
     *            content
     */
    void setShowMessage(String content) {

        List result = new ArrayList();
        if (!StringUtility.isEmptyString(content)) {
            String fullMessage = content.replace('\r', ' ');
            int start = 0;
            int end = 0;
            int lastSpace = 0;
            do {
                if ((fullMessage.charAt(end) >= 'A' && fullMessage.charAt(end)
                        <= 'Z') || (fullMessage.charAt(end) >= 'a')
                        && fullMessage.charAt(end) <= 'z' || (fullMessage.charAt(end) >= '0')
                        && fullMessage.charAt(end) <= '9' || (fullMessage.charAt(end)
                        == '\n')) {

                    if (fullMessage.charAt(end) == '\n') {
                        result.add(fullMessage.substring(start, end).trim());

                        lastSpace = -1;
                        start = end;
                    }
                } else {
                    lastSpace = end;
                }

                if (end - start >= 18) {
                    if (lastSpace > 0) {
                        result.add(fullMessage.substring(start, lastSpace).trim());
                        start = lastSpace;
                        lastSpace = -1;
                    } else {
                        result.add(fullMessage.substring(start, end).trim());
                        start = end;
                    }
                }
                end++;

            } while (end < fullMessage.length());
            result.add(fullMessage.substring(start, end).trim());
            showMessage = new String[result.size()];
            result.toArray(showMessage);
        }

    }

    /**
     * <p>
     * This is the method to cut string length.
     * </p>
     *
     * @param message
     *            message
     * @return String
     */
    private String truncate(String message) {
        return message.substring(0, message.length() > 18 ? 18 : message.length());
    }

    /**
     * <p>
     * This is the method to get showMessage.
     * </p>
     *
     * @return String[]
     */
    private String[] getAllShowMessage() {

        return showMessage;
    }

}
