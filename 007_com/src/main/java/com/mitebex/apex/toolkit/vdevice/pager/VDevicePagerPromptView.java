/*
 * Shows a one-off text set by setPrompt, paged through the document's show-message store. Up and
 * down page through the text. Enter and main return whatever view was passed to setPreView, or
 * null if none was. When asReply is set, checkClicked moves on to the message after
 * currentMessageIndex, or to the main view after the last one.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;

public class VDevicePagerPromptView extends VDevicePagerView {
	private static final long serialVersionUID = 5308110487610396401L;

	private static final String LEFT_CHAR = "";
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = SwingConstants.LEFT;

	private String prompt;
	private VDevicePagerView preView;

	private int currentPageIndex = 0;

	private int currentMessageIndex = 0;

	/**
	 * Off by default, and while it is off checkClicked returns null.
	 */
	private boolean asReply = false;

	VDevicePagerPromptView() {
		super();
	}

	void showData() {
		// The prompt replaces the document's stored show-message text, which the up and down
		// handlers then page through, starting from page 0.
		getDocument().setShowMessage(getPrompt());
		setSmallMode(LEFT_CHAR, getDocument().getShowMessage(0), RIGHT_CHAR,
			LABEL_ALINGMENT);
	}

	VDevicePagerView upperClicked(
		ActionEvent e) {

		if (getCurrentPageIndex() <= 0) {
			setCurrentPageIndex(0);
			if (pageWrap) {
				setCurrentPageIndex(getCurrentPageIndex() - 1);
			}
		}
		else {
			setCurrentPageIndex(getCurrentPageIndex() - 1);
		}
		setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
		return null;
	}

	VDevicePagerView lowerClicked(
		ActionEvent e) {

		// This is the same tentative step as in the message view: a null page means the last page
		// was already shown, so the index returns to it.
		setCurrentPageIndex(getCurrentPageIndex() + 1);
		if (getDocument().getShowMessage(getCurrentPageIndex()) == null) {
			setCurrentPageIndex(getCurrentPageIndex() - 1);
		}
		setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
		return null;
	}

	VDevicePagerView enterClicked(
		ActionEvent e) {

		return getPreView();
	}

	VDevicePagerView mainClicked(
		ActionEvent e) {

		return getPreView();
	}

	VDevicePagerView mainLeftClicked(
		ActionEvent e) {

		return null;
	}

	VDevicePagerView mainRightClicked(
		ActionEvent e) {

		return null;
	}

	VDevicePagerView checkClicked(
		ActionEvent e) {

		VDevicePagerView nextView = null;
		if (isAsReply()) {
			// With 3 messages and currentMessageIndex 2, the test 2 >= 2 leads to the main view,
			// while index 1 opens message 2.
			if (getCurrentMessageIndex() >= getDocument().getMessages()
				.size() - 1) {
				nextView = new VDevicePagerMainView();
			}
			else {
				nextView = new VDevicePagerMessageView();
				((VDevicePagerMessageView) nextView)
					.setCurrentMessageIndex(getCurrentMessageIndex() + 1);
			}
		}
		return nextView;
	}

	void newMessage() {
	}

	private VDevicePagerView getPreView() {
		return preView;
	}

	public void setPreView(
		VDevicePagerView preView) {

		this.preView = preView;
	}

	private String getPrompt() {
		return prompt;
	}

	public void setPrompt(
		String prompt) {

		this.prompt = prompt;
	}

	private int getCurrentPageIndex() {
		return currentPageIndex;
	}

	private void setCurrentPageIndex(
		int currentPageIndex) {

		this.currentPageIndex = currentPageIndex;
	}

	private int getCurrentMessageIndex() {
		return currentMessageIndex;
	}

	public void setCurrentMessageIndex(
		int currentMessageIndex) {

		this.currentMessageIndex = currentMessageIndex;
	}

	private boolean isAsReply() {
		return asReply;
	}

	public void setAsReply(
		boolean asReply) {

		this.asReply = asReply;
	}

}
