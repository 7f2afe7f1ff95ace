/*
 * Shows one notification message, split into pages by the document, with a "(n" prefix giving its
 * one-based position. currentMessageIndex picks the message and currentPageIndex picks the page of
 * its text. Each time the message changes, the prefixed text is stored with setShowMessage and the
 * page resets to 0, since getShowMessage(page) reads from that stored text. Up and down page
 * through the text, and left and right step through the messages with wraparound. checkClicked
 * pages down, or on the last page moves on to choices, the next message or the main view.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;

public class VDevicePagerMessageView extends VDevicePagerView {
	private static final long serialVersionUID = 6149601993068234312L;

	private static final String LEFT_CHAR = "";
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = SwingConstants.LEFT;

	private static final String separator;

	private int currentMessageIndex = 0;
	private int currentPageIndex = 0;

	// separator is stored XOR-encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 122;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		separator = new String(chars).intern();
	}

	void showData() {
		String after;
		int index = 0;

		// An index at or past getNumMessage falls back to message 0, so index 7 with 5 messages
		// shows the first message.
		if (getCurrentMessageIndex() < getDocument().getNumMessage()) {
			index = getCurrentMessageIndex();
		}
		VDeviceNotificationMessage message = getMessage(index);
		after = message.getMessage();


		// The text stored here is what later getShowMessage calls page through.
		after = "(" + (index + 1) + separator + after;
		getDocument().setShowMessage(after);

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

		// Steps forward and steps back again if the document has no such page, so the last page
		// stays put: with 3 pages, index 2 goes to 3, reads null, and returns to 2.
		setCurrentPageIndex(getCurrentPageIndex() + 1);
		if (getDocument().getShowMessage(getCurrentPageIndex()) == null) {
			setCurrentPageIndex(getCurrentPageIndex() - 1);
		}
		setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
		return null;
	}

	VDevicePagerView enterClicked(
		ActionEvent e) {

		return new VDevicePagerMainView();
	}

	VDevicePagerView mainClicked(
		ActionEvent e) {

		return new VDevicePagerMainView();
	}

	VDevicePagerView mainLeftClicked(
		ActionEvent e) {

		setCurrentMessageIndex(getCurrentMessageIndex() - 1);
		// Wraps from the first message to the last: index 0 becomes -1 and then getNumMessage()-1,
		// so with 5 messages it shows message 4, labelled "(5".
		if (getCurrentMessageIndex() < 0) {
			setCurrentMessageIndex(getDocument().getNumMessage() - 1);
		}
		VDeviceNotificationMessage aMessage =
			getMessage(getCurrentMessageIndex());
		String message = aMessage.getMessage();

		message =
			"(" + (getCurrentMessageIndex() + 1) + separator + message;

		getDocument().setShowMessage(message);
		// A newly selected message always starts on its first page.
		setCurrentPageIndex(0);
		setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
		return null;
	}

	VDevicePagerView mainRightClicked(
		ActionEvent e) {

		setCurrentMessageIndex(getCurrentMessageIndex() + 1);
		// Wraps from the last message to the first: index 4 of 5 becomes 5, which is past 4, so it
		// resets to 0.
		if (getCurrentMessageIndex() > getDocument().getNumMessage() - 1) {
			setCurrentMessageIndex(0);
		}
		VDeviceNotificationMessage aMessage =
			getMessage(getCurrentMessageIndex());
		String message = aMessage.getMessage();

		message =
			"(" + (getCurrentMessageIndex() + 1) + separator + message;
		getDocument().setShowMessage(message);
		setCurrentPageIndex(0);
		setLabelText(getDocument().getShowMessage(getCurrentPageIndex()));
		return null;
	}

	VDevicePagerView checkClicked(
		ActionEvent e) {
		VDevicePagerView returnPage = null;
		// A null next page means the current page is the last one of this message.
		if (getDocument().getShowMessage(getCurrentPageIndex() + 1) == null) {
			VDeviceNotificationMessage thisMessage =
				getMessage(getCurrentMessageIndex());
			if (thisMessage.hasChoices()) {
				VDevicePagerChoiceView childView =
					new VDevicePagerChoiceView();
				childView.setCurrentMessageIndex(getCurrentMessageIndex());
				returnPage = childView;
			}
			else {
				if (getCurrentMessageIndex() < getDocument()
					.getNumMessage() - 1) {
					// mainRightClicked shows the next message in place and returns null, so the
					// view itself stays.
					returnPage = mainRightClicked(e);
				}
				else {
					returnPage = new VDevicePagerMainView();
				}
			}
		}
		else {
			// The last page has not been reached, so the press pages down and returns null.
			lowerClicked(e);
		}
		return returnPage;
	}

	void newMessage() {
	}

	private int getCurrentMessageIndex() {
		return currentMessageIndex;
	}

	public void setCurrentMessageIndex(
		int currentMessageIndex) {

		this.currentMessageIndex = currentMessageIndex;
	}

	private VDeviceNotificationMessage getMessage(
		int index) {

		return getDocument().getMessage(index);
	}

	private int getCurrentPageIndex() {
		return currentPageIndex;
	}

	private void setCurrentPageIndex(
		int currentPageIndex) {

		this.currentPageIndex = currentPageIndex;
	}

}
