/*
 * Runs a two-line tool menu, read from the document, whose lines are the message list and deleting
 * every message. Upper and lower move the highlight. A check or a mouse click acts on the
 * highlighted line, while enter and main return to the main view. showData builds the labels and
 * adds one mouse listener per menu line.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class VDeviceTextPhoneToolView extends VDeviceTextPhoneView {

  private static final long serialVersionUID = 5994130616759103874L;

  private static final String LEFT_CHAR = "";
  private static final String RIGHT_CHAR = "";

  private static final int LABEL_ALINGMENT = 2;

  private static final String DELETE_PROMPT = "";

  /**
   * These are line positions in the document's tool menu; checkClicked compares the selected line
   * against them.
   */
  private static final int LIST_INDEX = 0;
  private static final int DELETE_INDEX = 1;

  VDeviceTextPhoneToolView() {
    // Empty Constructor
  }

  @Override
  void showData() {
    setLeftPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.RETURN));
    setRightPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.SELECT));
    setSmallMode(LEFT_CHAR, getToolMenu(), RIGHT_CHAR, LABEL_ALINGMENT);
    setInitialLabelColor();
    addMouseListener(getToolMenu().length);
  }

  @Override
  VDeviceTextPhoneView upperClicked(ActionEvent e) {
    setUpperBTClickLabelColor(getToolMenu().length);
    return null;
  }

  @Override
  VDeviceTextPhoneView lowerClicked(ActionEvent e) {
    setLowerBTClickLabelColor(getToolMenu().length);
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
    return new VDeviceTextPhoneMainView();
  }

  @Override
  VDeviceTextPhoneView mainClicked(ActionEvent e) {
    return new VDeviceTextPhoneMainView();
  }

  @Override
  VDeviceTextPhoneView checkClicked(ActionEvent e) {
    VDeviceTextPhoneView phoneView = null;
    int selectedLine = getSelectedLine();
    if (selectedLine == DELETE_INDEX) {
      // All messages are deleted right away, with no confirmation step, before the view changes to
      // the main menu.
      getDocument().deleteAllMessages();
      phoneView = new VDeviceTextPhoneMainView();
    } else if (selectedLine == LIST_INDEX) {
      // With no messages to list, a prompt is shown instead of an empty list.
      if (getDocument().getMessages().size() <= 0) {
        VDeviceTextPhonePromptView promptView = new VDeviceTextPhonePromptView();
        // This same tool view becomes the prompt's preView, so leaving the prompt returns here.
        promptView.setPreView(this);
        promptView.setPrompt(DELETE_PROMPT);
        phoneView = promptView;
      } else {
        phoneView = new VDeviceTextPhoneMessageListView();
      }
    }
    return phoneView;
  }

  private String[] getToolMenu() {
    return getDocument().getToolMenu();
  }

  @Override
  protected void onMouseClicked(MouseEvent e) {
    VDeviceTextPhone phone = getPhone();
    if (phone != null) {
      // A mouse click goes through checkClicked, so clicking the delete line also deletes every
      // message.
      VDeviceTextPhoneView phoneView = checkClicked(null);
      if (phoneView != null) {
        getPhone().replaceView(phoneView);
      }
    }
  }

  @Override
  void newMessage() {
    // Only the label texts are refreshed from the tool menu; the layout and listeners stay as they
    // are.
    setLabelText(getToolMenu());
  }
}
