/*
 * Shows a one-off text in the phone's screen and lets the user scroll it by pages, in the same way
 * as the message view. Callers must call setPrompt and setPreView before the view is shown. The
 * prompt is written into the document's show-message text, and check, enter and main all hand back
 * the stored preView. Left and right do nothing, and newMessage leaves the screen unchanged.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;

public class VDeviceTextPhonePromptView extends VDeviceTextPhoneView {

  private static final int LABEL_ALINGMENT = 2;

  private static final String LEFT_CHAR = "";
  private static final String RIGHT_CHAR = "";

  private static final long serialVersionUID = 3966320705712865349L;

  /**
   * showData writes this value into the document, so it must be set before the view is shown.
   */
  private String prompt;

  /**
   * Returned as-is by the check, enter and main handlers; if it was never set, they return null.
   */
  private VDeviceTextPhoneView preView;

  private int currentPageIndex;

  /**
   * Defaults to false and is only stored and returned here.
   */
  private boolean asReply = false;

  VDeviceTextPhonePromptView() {
    currentPageIndex = 0;
  }

  @Override
  void showData() {

    setLeftPromptText(LEFT_CHAR);
    // This overwrites the document's shown text, and the layout is built from its first page.
    getDocument().setShowMessage(getPrompt());
    setSmallMode(LEFT_CHAR, getDocument().getShowMessage(0), RIGHT_CHAR, LABEL_ALINGMENT);
    setRightPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.RETURN));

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
    // Steps forward, then steps back when there is no such page, so scrolling stops at the last
    // page.
    setCurrentPageIndex(getCurrentPageIndex() + 1);
    if (getDocument().getShowMessage(getCurrentPageIndex()) == null)
      setCurrentPageIndex(getCurrentPageIndex() - 1);
    setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
    return null;
  }

  @Override
  VDeviceTextPhoneView enterClicked(ActionEvent e) {
    // The same preView instance is returned each time, so a caller that passed itself gets that
    // exact view back with its state.
    return getPreView();
  }

  @Override
  VDeviceTextPhoneView mainClicked(ActionEvent e) {
    return getPreView();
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
  VDeviceTextPhoneView checkClicked(ActionEvent e) {
    return getPreView();
  }

  @Override
  void newMessage() {
  }

  private VDeviceTextPhoneView getPreView() {
    return preView;
  }

  public void setPreView(VDeviceTextPhoneView preView) {
    this.preView = preView;
  }

  private String getPrompt() {
    return prompt;
  }

  public void setPrompt(String prompt) {
    this.prompt = prompt;
  }

  private int getCurrentPageIndex() {
    return currentPageIndex;
  }

  private void setCurrentPageIndex(int currentPageIndex) {
    this.currentPageIndex = currentPageIndex;
  }

  public boolean isAsReply() {
    return asReply;
  }

  public void setAsReply(boolean asReply) {
    this.asReply = asReply;
  }
}
