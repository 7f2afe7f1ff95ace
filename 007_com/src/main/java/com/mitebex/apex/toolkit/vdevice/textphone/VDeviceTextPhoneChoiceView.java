/*
 * Shows one received notification message in a text area titled with its one-based position, and
 * turns the text typed there into a reply. checkClicked builds a VDeviceReply aimed back at the
 * message's sender and sends it through the document. If the send succeeds it deletes the answered
 * message, and it returns a prompt view whose preview is either a message view at the same index
 * or the main view. The left and right buttons open a message view at the previous or next index.
 * currentMessageIndex should be set before showData or checkClicked run, since both read the
 * message at that index.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.foundation.utility.StringUtility;

import java.awt.event.ActionEvent;

public class VDeviceTextPhoneChoiceView extends VDeviceTextPhoneView {

    private static final long serialVersionUID = 5205925119743510926L;

    /**
     * Zero-based index into the document's message list; the title adds one, so index 0 is shown
     * as 1.
     */
    private int currentMessageIndex = 0;

    void showData() {
        setLeftPromptText(VDeviceLogDispatcher.getInstance().logString(
                LogMessages.RETURN));
        setRightPromptText(VDeviceLogDispatcher.getInstance().logString(
                LogMessages.SEND));

        final String title = (VDeviceLogDispatcher.getInstance().logString(
                    LogMessages.VPAGER_REPLY_MSG))
                    + "" + (getCurrentMessageIndex() + 1);
        final int msgIndex = getCurrentMessageIndex() < getDocument().getNumMessage() ? 
                getCurrentMessageIndex() : getCurrentMessageIndex();
        final  VDeviceNotificationMessage message = getMessage(msgIndex);
        setTextAreaMode(title, "\n" + message.getMessage().trim());
    }

    public void afterAdded() {
    	// Puts the caret at the start and gives the area keyboard focus, because checkClicked
    	// reads its text as the reply to send.
    	getTextArea().setCaretPosition(0);
        getTextArea().requestFocusInWindow();
    }

    VDeviceTextPhoneView upperClicked(ActionEvent event) {
        return null;
    }

    VDeviceTextPhoneView lowerClicked(ActionEvent event) {
        return null;
    }

    VDeviceTextPhoneView enterClicked(ActionEvent event) {
    	VDeviceTextPhoneMessageView messageView = new VDeviceTextPhoneMessageView();
    	messageView.setCurrentMessageIndex(getCurrentMessageIndex());
    	return messageView;
    }

    VDeviceTextPhoneView mainClicked(ActionEvent event) {
        return new VDeviceTextPhoneMainView();
    }

    VDeviceTextPhoneView checkClicked(ActionEvent v) {
        String inputStr = getTextArea().getText();

        // tempary build info view and reuse it 
        VDeviceTextPhonePromptView infoView = new VDeviceTextPhonePromptView();
        // An empty reply is not sent: the prompt shows the no-reply text and its preview is set to
        // this view.
        if (StringUtility.isEmptyString(inputStr)) {
            infoView.setPrompt(VDeviceLogDispatcher.getInstance().logString(
                    LogMessages.VPHONE_NO_REPLY));
            infoView.setPreView(this);
            return infoView;
        }

        String replyMsg = "";

        VDeviceNotificationMessage message = getMessage(getCurrentMessageIndex());
        // The reply keeps the message's id and device type and reverses the address pair: it goes
        // to the sender's IP and port and carries the document's server port as its own.
        VDeviceReply reply = new VDeviceReply();
        reply.setDeviceType(message.getDeviceType());
        reply.setMessage(inputStr);

        reply.setSenderPort(getDocument().getServerPort());
        reply.setReceiverIpAddress(message.getSenderIpAddress());
        reply.setReceiverPort(message.getSenderPort());
        reply.setId(message.getId());

        try {
            getDocument().sendReply(reply);
            replyMsg = VDeviceLogDispatcher
                    .getInstance()
                    .logString(LogMessages.REPLY_SENT);
            // Deletion runs only after sendReply returns without throwing; on an exception the
            // message stays and the prompt shows the reject text followed by the exception
            // message.
            getDocument().deleteMessage(message);

        } catch (Exception e) {
            replyMsg = (VDeviceLogDispatcher.getInstance()
                    .logString(LogMessages.REPLY_REJECT))
                    + " " + e.getMessage();
        }

        // back to preView
        if (getDocument().getMessage(getCurrentMessageIndex()) != null) {
            final VDeviceTextPhoneMessageView messageView = new VDeviceTextPhoneMessageView();
            messageView.setPhone(getPhone());
            messageView.setCurrentMessageIndex(getCurrentMessageIndex());
            infoView.setPreView(messageView);
            infoView.setPrompt(replyMsg);
            infoView.setAsReply(true);
            return infoView;
        }

        // back to mainInfo return
        final VDeviceTextPhoneMainView mainView = new VDeviceTextPhoneMainView();
        mainView.setPhone(getPhone());
        infoView.setPreView(mainView);
        infoView.setPrompt(replyMsg);
        infoView.setAsReply(true);
        return infoView;
    }

    @Override
    VDeviceTextPhoneView mainLeftClicked(ActionEvent event) {
        // Steps back one message and stops at the first: index 3 gives 2, while index 1 or 0 gives
        // 0.
        int indexTemp = (getCurrentMessageIndex() - 1 <= 0) ? 0 : (getCurrentMessageIndex() - 1);
        final VDeviceTextPhoneMessageView view = new VDeviceTextPhoneMessageView();
        view.setCurrentMessageIndex(indexTemp);
    	return view;
    }

    @Override
    VDeviceTextPhoneView mainRightClicked(ActionEvent event) {
        // Steps forward one message and wraps: with 3 messages, index 1 gives 2 and index 2 gives
        // 0.
        int indexTemp = (getCurrentMessageIndex() + 1 > getDocument()
                .getNumMessage() - 1) ? 0 : (getCurrentMessageIndex() + 1);
        final VDeviceTextPhoneMessageView view = new VDeviceTextPhoneMessageView();
        view.setCurrentMessageIndex(indexTemp);
    	return view;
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

}
