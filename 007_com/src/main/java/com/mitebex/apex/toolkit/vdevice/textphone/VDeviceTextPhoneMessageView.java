/*
 * Shows one message at a time and scrolls its text by pages. currentMessageIndex picks the message
 * and currentPageIndex picks the page of its text. The text is put together as an opening bracket,
 * the 1-based message number, SEPARATOR and the message body. It is stored in the document through
 * setShowMessage and read back a page at a time with getShowMessage. Left and right step through
 * the messages with wrap-around and restart at page 0, upper and lower scroll pages, and check
 * opens a choice view for the current message.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;

public class VDeviceTextPhoneMessageView extends VDeviceTextPhoneView {

  private static final long serialVersionUID = 5969632096581968731L;

  private static final int LABEL_ALINGMENT = 2;

  private static final String LEFT_CHAR = "";
  private static final String RIGHT_CHAR = "";
  private static final String SEPARATOR = "";

  /**
   * Set from outside through setCurrentMessageIndex, for example by the message list, before the
   * view is shown; it is not range-checked there.
   */
  private int currentMessageIndex;

  private int currentPageIndex;

  public VDeviceTextPhoneMessageView() {
    currentMessageIndex = 0;
    currentPageIndex = 0;
  }

  @Override
  void showData() {
    setLeftPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.RETURN));
    setRightPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.REPLY));

    int showMessageIndex = 0;
    // An out-of-range index falls back to message 0 for display, but the field keeps its value;
    // for example index 5 with 3 messages shows the message numbered 1.
    if (getCurrentMessageIndex() < getDocument().getNumMessage())
      showMessageIndex = getCurrentMessageIndex();

    VDeviceNotificationMessage messageObject = getMessage(showMessageIndex);
    String messageString = messageObject.getMessage();
    String statusString =
        "(" + (showMessageIndex + 1) + SEPARATOR + messageString;
    // Writing the text into the document replaces what was shown before; the pages are then read
    // back from the document.
    getDocument().setShowMessage(statusString);
    setSmallMode(LEFT_CHAR, getDocument().getShowMessage(0), RIGHT_CHAR, LABEL_ALINGMENT);
  }

  @Override
  VDeviceTextPhoneView upperClicked(ActionEvent e) {
    // At page 0 or below the page is first set to 0; otherwise it steps back one page.
    if (getCurrentPageIndex() <= 0) {
      setCurrentPageIndex(0);
      if (VDeviceTextPhoneView.z != 0)
        setCurrentPageIndex(getCurrentPageIndex() - 1);
    } else {
      setCurrentPageIndex(getCurrentPageIndex() - 1);
    }
    setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
    return null;
  }

  @Override
  VDeviceTextPhoneView lowerClicked(ActionEvent e) {
    // Steps forward, then steps back when the document has no such page, so the index never passes
    // the last page of text.
    setCurrentPageIndex(getCurrentPageIndex() + 1);
    if (getDocument().getShowMessage(getCurrentPageIndex()) == null)
      setCurrentPageIndex(getCurrentPageIndex() - 1);
    setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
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
  VDeviceTextPhoneView mainLeftClicked(ActionEvent e) {
    // Wraps from the first message to the last; with 3 messages, index 0 goes to 2.
    setCurrentMessageIndex(getCurrentMessageIndex() - 1);
    if (getCurrentMessageIndex() < 0)
      setCurrentMessageIndex(getDocument().getNumMessage() - 1);

    VDeviceNotificationMessage messageObject = getMessage(getCurrentMessageIndex());
    String messageString = messageObject.getMessage();
    String statusString =
        "(" + (getCurrentMessageIndex() + 1) + SEPARATOR + messageString;
    getDocument().setShowMessage(statusString);
    // The text has just been rebuilt, so scrolling restarts at its first page.
    setCurrentPageIndex(0);
    setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
    return null;
  }

  @Override
  VDeviceTextPhoneView mainRightClicked(ActionEvent e) {
    setCurrentMessageIndex(getCurrentMessageIndex() + 1);
    // Wraps from the last message to the first; with 3 messages, index 2 goes to 0.
    if (getCurrentMessageIndex() > getDocument().getNumMessage() - 1)
      setCurrentMessageIndex(0);

    VDeviceNotificationMessage messageObject = getMessage(getCurrentMessageIndex());
    String messageString = messageObject.getMessage();
    String statusString =
        "(" + (getCurrentMessageIndex() + 1) + SEPARATOR + messageString;
    getDocument().setShowMessage(statusString);
    setCurrentPageIndex(0);
    setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
    return null;
  }

  @Override
  VDeviceTextPhoneView checkClicked(ActionEvent e) {
    VDeviceTextPhoneChoiceView choiceView = new VDeviceTextPhoneChoiceView();
    // The choice view receives the raw current index, not the fallback that showData may have
    // displayed.
    choiceView.setCurrentMessageIndex(getCurrentMessageIndex());
    return choiceView;
  }

  private int getCurrentMessageIndex() {
    return currentMessageIndex;
  }

  public void setCurrentMessageIndex(int currentMessageIndex) {
    this.currentMessageIndex = currentMessageIndex;
  }

  @Override
  void newMessage() {
  }

  /**
   * Indexes outside 0 to getNumMessage() - 1 give null instead of being passed to the document.
   */
  private VDeviceNotificationMessage getMessage(int index) {
    VDeviceNotificationMessage messageObject = null;
    if (index >= getDocument().getNumMessage() || index < 0)
      messageObject = null;
    else
      messageObject = getDocument().getMessage(index);
    return messageObject;
  }

  private int getCurrentPageIndex() {
    return currentPageIndex;
  }

  private void setCurrentPageIndex(int currentPageIndex) {
    this.currentPageIndex = currentPageIndex;
  }
}
