/*
 * Shows message summaries from the document one page at a time, with four messages per page. The
 * only state here is the page number. Left and right change the page and clear the selection,
 * upper and lower move the highlight within the page, and check or a mouse click opens the picked
 * message. It is opened at the index page times four plus line. Enter leads to the tool view and
 * main leads to the main view.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class VDeviceTextPhoneMessageListView extends VDeviceTextPhoneView {

  private static final long serialVersionUID = 5788302294291754531L;

  private static final String LEFT_CHAR = "";
  private static final String RIGHT_CHAR = "";

  private static final int LABEL_ALINGMENT = 2;

  /**
   * Defaults to 0 and stays between 0 and the last page, because mainLeftClicked stops at 0 and
   * mainRightClicked stops where isEndPage is true.
   */
  private int currentPageIndex;

  VDeviceTextPhoneMessageListView() {
    // Empty Constructor
  }

  @Override
  void showData() {
    setLeftPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.RETURN));

    setRightPromptText(VDeviceLogDispatcher.getInstance().logString(LogMessages.SELECT));
    // The layout is built from page 0, which matches currentPageIndex on a new view because the
    // field starts at 0.
    setSmallMode(LEFT_CHAR, getDocument().getListAbstractMessage(0), RIGHT_CHAR, LABEL_ALINGMENT);
    setInitialLabelColor();

    String[] listAbstractMessage = getDocument().getListAbstractMessage(getCurrentPageIndex());
    // getListAbstractMessage can give null for a page, so listeners are only added, and highlights
    // only moved, when a list exists.
    if (listAbstractMessage != null) {
      addMouseListener(listAbstractMessage.length);
    }
  }

  @Override
  VDeviceTextPhoneView upperClicked(ActionEvent e) {
    String[] listAbstractMessage = getDocument().getListAbstractMessage(getCurrentPageIndex());
    if (listAbstractMessage != null) {
      setUpperBTClickLabelColor(listAbstractMessage.length);
    }
    return null;
  }

  @Override
  VDeviceTextPhoneView lowerClicked(ActionEvent e) {
    String[] listAbstractMessage = getDocument().getListAbstractMessage(getCurrentPageIndex());
    if (listAbstractMessage != null) {
      setLowerBTClickLabelColor(listAbstractMessage.length);
    }
    return null;
  }

  @Override
  VDeviceTextPhoneView enterClicked(ActionEvent e) {
    return new VDeviceTextPhoneToolView();
  }

  @Override
  VDeviceTextPhoneView mainClicked(ActionEvent e) {
    return new VDeviceTextPhoneMainView();
  }

  @Override
  VDeviceTextPhoneView mainLeftClicked(ActionEvent e) {
    // At page 0 the page stays put, but the labels are still rewritten and the selection cleared.
    if (getCurrentPageIndex() > 0)
      setCurrentPageIndex(getCurrentPageIndex() - 1);
    setLabelText(getDocument().getListAbstractMessage(getCurrentPageIndex()));
    cleanSelectedLine();
    return null;
  }

  @Override
  VDeviceTextPhoneView mainRightClicked(ActionEvent e) {
    // Past the end page the index does not advance; the labels for the current page are simply
    // rewritten.
    if (!getDocument().isEndPage(getCurrentPageIndex()))
      setCurrentPageIndex(getCurrentPageIndex() + 1);
    setLabelText(getDocument().getListAbstractMessage(getCurrentPageIndex()));
    cleanSelectedLine();
    return null;
  }

  @Override
  VDeviceTextPhoneView checkClicked(ActionEvent e) {

    int selectedLine = getSelectedLine();
    VDeviceTextPhoneMessageView retView = null;

    // each page lists four messages
    if (selectedLine >= 0 && selectedLine < 4) {
      retView = new VDeviceTextPhoneMessageView();
      retView.setCurrentMessageIndex(getCurrentPageIndex() * 4
          + selectedLine);
    }

    return retView;
  }

  @Override
  protected void onMouseClicked(MouseEvent e) {
    VDeviceTextPhone phone = getPhone();
    if (phone != null) {
      VDeviceTextPhoneView phoneView = checkClicked(null);
      if (phoneView != null) {
        getPhone().replaceView(phoneView);
      }
    }
  }

  private int getCurrentPageIndex() {
    return currentPageIndex;
  }

  private void setCurrentPageIndex(int currentPageIndex) {
    this.currentPageIndex = currentPageIndex;
  }

  /**
   * Rewrites the current page's summaries so a message that arrives is listed without changing
   * page.
   */
  @Override
  void newMessage() {
    setLabelText(getDocument().getListAbstractMessage(getCurrentPageIndex()));
  }
}
