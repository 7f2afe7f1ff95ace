/*
 * Runs the phone's main menu: it lays out the document's main-menu entries as selectable lines and
 * lets the upper and lower buttons move the highlight. A check or a mouse click turns the
 * highlighted line into a new view, which the phone swaps in through replaceView. showData must
 * run first, because it builds the labels and adds one mouse listener per menu line. Handlers that
 * return null leave this view in place, and newMessage only rewrites the label texts.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class VDeviceTextPhoneMainView extends VDeviceTextPhoneView {

    private static final long serialVersionUID = 7435893261876812364L;

    private static final String LEFT_CHAR = "";
    private static final String RIGHT_CHAR = "";

    private static final int LABEL_ALINGMENT = 2;

    /**
     * These are positions in the array from getMainMenu, and checkClicked compares the selected
     * line against them, so the document's menu order must match these numbers.
     */
    private static final int MESSAGE_INDEX = 0;
    private static final int ADDRESSES_INDEX = 1;
    private static final int PREFERENCES_INDEX = 2;
    private static final int ABOUT_INDEX = 3;

    VDeviceTextPhoneMainView() {
        // Empty Constructor
    }

    @Override
    void showData() {
        setUpperBTClickLabelColor(getMainMenu().length);
        setLeftPromptText(LEFT_CHAR);

        setRightPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.SELECT));

        setSmallMode(LEFT_CHAR, getMainMenu(), RIGHT_CHAR, LABEL_ALINGMENT);
        setInitialLabelColor();
        // The listener count comes from the same menu array used for the layout, so every visible
        // line gets one listener.
        addMouseListener(getMainMenu().length);
    }

    @Override
    VDeviceTextPhoneView upperClicked(ActionEvent e) {
        setUpperBTClickLabelColor(getMainMenu().length);
        // Returning null asks for no view change; onMouseClicked, for example, only calls
        // replaceView on a non-null result.
        return null;
    }

    @Override
    VDeviceTextPhoneView lowerClicked(ActionEvent e) {
        setLowerBTClickLabelColor(getMainMenu().length);
        return null;
    }

    @Override
    VDeviceTextPhoneView mainLeftClicked(ActionEvent e) {
        return null;
    }

    @Override
    VDeviceTextPhoneView mainRightClicked(ActionEvent e) {
        return null;
    }

    @Override
    VDeviceTextPhoneView enterClicked(ActionEvent e) {
        return null;
    }

    @Override
    VDeviceTextPhoneView mainClicked(ActionEvent e) {
        return null;
    }

    @Override
    VDeviceTextPhoneView checkClicked(ActionEvent e) {

        VDeviceTextPhoneView phoneView = null;

        int selectedLine = getSelectedLine();

        if (selectedLine == MESSAGE_INDEX) {
            // With no messages a prompt view is shown instead, with a fresh message view as its
            // preView, so leaving the prompt lands on the message view.
            if (getDocument().getMessages().size() <= 0) {
                VDeviceTextPhonePromptView promptView = new VDeviceTextPhonePromptView();
                promptView.setPreView(new VDeviceTextPhoneMessageView());
                promptView.setPrompt(VDeviceLogDispatcher.getInstance().logString(LogMessages.NO_MESSAGE));
                phoneView = promptView;
            } else {
                phoneView = new VDeviceTextPhoneMessageView();
            }
        } else if (selectedLine == ADDRESSES_INDEX) {
            phoneView = new VDeviceTextPhoneAddressView();
        } else if (selectedLine == PREFERENCES_INDEX) {
            phoneView = new VDeviceTextPhoneToolView();
        } else if (selectedLine == ABOUT_INDEX) {
            phoneView = new VDeviceTextPhoneAboutView();
        }
        // Any selected line other than the four indices leaves phoneView null, so nothing is
        // replaced.
        return phoneView;
    }

    private String[] getMainMenu() {
        return getDocument().getMainMenu();
    }

    @Override
    protected void onMouseClicked(MouseEvent e) {
        VDeviceTextPhone phone = getPhone();
        if (phone != null) {
            // The event is passed as null because checkClicked reads only the selected line, not
            // the event.
            VDeviceTextPhoneView phoneView = checkClicked(null);
            if (phoneView != null) {
                getPhone().replaceView(phoneView);
            }
        }
    }

    @Override
    void newMessage() {
        // Only the label texts are refreshed; the layout, highlight and listeners set up in
        // showData are kept.
        setLabelText(getMainMenu());
    }
}
