/*
 * Shows the local host name and address as a paged text screen, with a return prompt on the left,
 * using lines taken from the document's getAddress. showData fills page 0 and setAddress fills any
 * requested page. The enter and main buttons both lead to a new main view, while the other button
 * handlers return null.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

public class VDeviceTextPhoneAddressView extends VDeviceTextPhoneView {

    private static final long serialVersionUID = 3409195402285826241L;

    private static final String LEFT_CHAR = "";
    private static final String RIGHT_CHAR = "";

    private static final int LABEL_ALINGMENT = JLabel.LEFT;

    VDeviceTextPhoneAddressView() {
        super();
    }

    void showData() {
        setLeftPromptText(VDeviceLogDispatcher.getInstance().logString(
                LogMessages.RETURN));
        setRightPromptText("");
        // Page 0 holds the first four wrapped lines of the host text.
        setSmallMode(LEFT_CHAR, getAddress(0), RIGHT_CHAR, LABEL_ALINGMENT);
    }

    VDeviceTextPhoneView upperClicked(ActionEvent event) {
        return null;
    }

    VDeviceTextPhoneView lowerClicked(ActionEvent event) {
        return null;
    }

    VDeviceTextPhoneView enterClicked(ActionEvent event) {
        return new VDeviceTextPhoneMainView();
    }

    VDeviceTextPhoneView mainClicked(ActionEvent event) {
        return new VDeviceTextPhoneMainView();
    }

    VDeviceTextPhoneView checkClicked(ActionEvent event) {
        return null;
    }

    @Override
    VDeviceTextPhoneView mainLeftClicked(ActionEvent event) {
        return null;
    }

    @Override
    VDeviceTextPhoneView mainRightClicked(ActionEvent event) {
        return null;
    }

    @Override
    void newMessage() {
    }

    void setAddress(int pageId) {
        setSmallMode(LEFT_CHAR, getAddress(pageId), RIGHT_CHAR,
                LABEL_ALINGMENT);
    }

    /**
     * Each call rewraps the host text into the document's shared line buffer, which replaces any
     * about text that was paged there before.
     */
    private String[] getAddress(int pageId) {
        return getDocument().getAddress(pageId);
    }

}
