/*
 * Shows the reply choices of one pager notification message in pages of four lines, lets the user
 * scroll through them, and sends the selected choice back as a reply. showData reads the choice
 * array of the document's message at currentMessageIndex into the choices field. The upper, lower
 * and left/right handlers then move currentPageIndex and the selected line, and redraw the labels
 * from the four-entry slice that getChoices(int) returns. checkClicked, which a mouse click also
 * triggers, builds and sends a VDeviceReply, deletes the message and returns a prompt view.
 * setCurrentMessageIndex must be called before showData, or message 0 is read.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * VDevice pager choice list view.
 */
public class VDevicePagerChoiceView extends VDevicePagerView {

    private static final long serialVersionUID = 5205925119743510926L;

    private static final String LEFT_CHAR = "";
    private static final String RIGHT_CHAR = "";

    /**
     * The label alignment.
     */
    private static final int LABEL_ALINGMENT = 0;

    /**
     * The choices.
     */
    private String[] choices;

    /**
     * The message index.
     */
    private int currentMessageIndex = 0;

    /**
     * The current page index.
     */
    private int currentPageIndex;

    @Override
    void showData() {
        // The choices are reloaded from the document on each call, so they match the message at
        // the current index.
        setChoices(getMessage(getCurrentMessageIndex()).getChoicesArray());
        setSmallMode(LEFT_CHAR, getChoices(), RIGHT_CHAR, LABEL_ALINGMENT);
        if (getChoices() != null) {
            setLowerBTClickLabelColor(getChoices().length);
        }
        setInitialLabelColor();
        addMouseListener(getChoices().length);
    }

    @Override
    VDevicePagerView upperClicked(ActionEvent actioEvent) {
        if (getChoices() != null) {
            if (getSelectedLine() == 0
                    && (getCurrentPageIndex() - 1) >= 0) {
                if (getCurrentPageIndex() > 0) {
                    setCurrentPageIndex(getCurrentPageIndex() - 1);
                }
                setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
                cleanSelectedLine();
            } else if (getSelectedLine() == 0
                    && getCurrentPageIndex() == 0) {
                setCurrentPageIndex((getChoices().length)
                        / 4);
                setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
                cleanSelectedLine();
                int pos = (getChoices().length) % 4;
                if (pos > 0) {
                    setSelectedLine(pos, 4);
                }
            }
            setUpperBTClickLabelColor(4);
        }

        return null;
    }

    @Override
    VDevicePagerView lowerClicked(ActionEvent actioEvent) {
        if (getChoices() != null) {
            // Check if select row is bottom
            if (getSelectedLine() + 1
                    == 4) {
                if (!isEndPage(getCurrentPageIndex())) {
                    setCurrentPageIndex(getCurrentPageIndex() + 1);
                }
                setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
                cleanSelectedLine();
            }
            if (getSelectedLine() + 1 + getCurrentPageIndex()
                    * 4 == getChoices().length) {
                setCurrentPageIndex(0);
                setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
                cleanSelectedLine();
            }
            // Set lower button's text color
            setLowerBTClickLabelColor(4);
        }

        return null;
    }

    /**
     * Returns a message view for the same message, so the user leaves the choice list without
     * replying.
     */
    @Override
    VDevicePagerView enterClicked(ActionEvent actionEvent) {

        VDevicePagerMessageView v = new VDevicePagerMessageView();
        v.setCurrentMessageIndex(getCurrentMessageIndex());

        return v;
    }

    @Override
    VDevicePagerView mainClicked(ActionEvent actioEvent) {

        return new VDevicePagerMainView();
    }

    @Override
    VDevicePagerView mainLeftClicked(ActionEvent actioEvent) {

        if (getCurrentPageIndex() > 0) {
            setCurrentPageIndex(getCurrentPageIndex() - 1);
        }
        setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
        cleanSelectedLine();

        return null;
    }

    @Override
    VDevicePagerView mainRightClicked(ActionEvent actioEvent) {
        if (!isEndPage(getCurrentPageIndex())) {
            setCurrentPageIndex(getCurrentPageIndex() + 1);
        }
        setLabelTextWithCheck(getChoices(getCurrentPageIndex()));
        cleanSelectedLine();

        return null;
    }

    @Override
    VDevicePagerView checkClicked(ActionEvent actioEvent) {
        VDevicePagerPromptView view = new VDevicePagerPromptView();
        if (getSelectedLine() >= 0) {
            String reply = getChoices()[getSelectedLine()
                    + (getCurrentPageIndex() * 4)];
            if (reply == null) {
                return view;
            }

            // The reply is addressed back to the message's sender IP and port, carries the
            // message's id and device type, and sends from the document's server port.
            VDeviceNotificationMessage message = getMessage(getCurrentMessageIndex());
            VDeviceReply devReply = new VDeviceReply();
            devReply.setDeviceType(message.getDeviceType());
            devReply.setMessage(reply.trim());
            devReply.setSenderPort(getDocument().getServerPort());
            devReply.setReceiverIpAddress(message.getSenderIpAddress());
            devReply.setReceiverPort(message.getSenderPort());
            devReply.setId(message.getId());

            String promptMsg = "";
            // The message is deleted only after sendReply returns. If either call throws, the
            // exception text becomes the prompt, and the same views are still built.
            try {
                getDocument().sendReply(devReply);
                getDocument().deleteMessage(message);
                promptMsg = "";
            } catch (Exception exc) {
                promptMsg = new StringBuilder("").append(
                        exc.getMessage()).toString();
            }
            VDevicePagerMessageView pv = new VDevicePagerMessageView();
            pv.setCurrentMessageIndex(getCurrentMessageIndex());
            view.setPrompt(promptMsg);
            view.setPreView(pv);
            view.setAsReply(true);
            // The prompt view gets the index one below the current one.
            view.setCurrentMessageIndex(getCurrentMessageIndex() - 1);
        } else {
            view.setPrompt("");
            view.setPreView(this);
        }

        return view;
    }

    /**
     * A click on a label acts like the check button. A null view leaves the current view in place.
     */
    @Override
    protected void onMouseClicked(MouseEvent mouseEvent) {
        if (getPager() != null) {
            VDevicePagerView v = checkClicked(null);
            if (v != null) {
                getPager().replaceView(v);
            }
        }
    }

    @Override
    void newMessage() {

    }

    private int getCurrentMessageIndex() {
        return currentMessageIndex;
    }

    void setCurrentMessageIndex(int currentMessageIndex) {
        this.currentMessageIndex = currentMessageIndex;
    }

    private VDeviceNotificationMessage getMessage(int index) {
        return getDocument().getMessage(index);
    }

    private String[] getChoices() {
        return choices;
    }

    private void setChoices(String[] strings) {
        this.choices = strings;
    }

    /**
     * <p>
     * This is the method to filter choices.
     * </p>
     *
     * @param pageIndex
     *            pageIndex
     * @return String[]
     */
    private String[] getChoices(int pageIndex) {
        String[] partialChoices = null;
        int start = pageIndex * 4;
        int end = pageIndex * 4 + 4;

        if (end > choices.length) {
            end = choices.length;
        }

        if (end > start) {
            partialChoices = new String[end - start];
        } else {
            partialChoices = new String[0];
        }

        int i = 0;
        for (int j = start; j < end; j++) {
            partialChoices[i++] = choices[j];
        }
        return partialChoices;
    }

    private int getCurrentPageIndex() {
        return currentPageIndex;
    }

    private void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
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
        int start = (curPageIndex + 1) * 4;
        if (start > getChoices().length) {
            return true;
        }
        return false;
    }
}
