/*
 * Shows the pager's top-level menu, read from the document's main menu array, and turns the
 * selected line into the next pager view. showData fills the labels and attaches mouse listeners.
 * The up and down buttons move the highlighted line. checkClicked maps the selected index to a
 * message, address, tool or about view. A mouse click runs the same mapping and hands any non-null
 * result to the pager's replaceView, while handlers that return null offer no view to switch to.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

public class VDevicePagerMainView extends VDevicePagerView {

	private static final long serialVersionUID = 7435893261876812364L;

	private static final String LEFT_CHAR;
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = SwingConstants.LEFT;

	private static final int MESSAGE_INDEX = 0;
	private static final int ADDRESSES_INDEX = 1;
	private static final int PREFERENCES_INDEX = 2;
	private static final int ABOUT_INDEX = 3;

	// LEFT_CHAR is stored XOR-encoded and decoded at class load
	static	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)	{
			int key;
			switch (i % 5)	{
				case 0:
					key = 99;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		LEFT_CHAR = new String(chars).intern();
	}

	VDevicePagerMainView()	{
		super();
	}

	/**
	 * The line count given to addMouseListener is the menu length, so it follows whatever
	 * getMainMenu returns when the view is shown.
	 */
	void showData()	{
		setSmallMode(LEFT_CHAR, getMainMenu(), RIGHT_CHAR, LABEL_ALINGMENT);
		setInitialLabelColor();
		addMouseListener(getMainMenu().length);
	}

	VDevicePagerView upperClicked(
		ActionEvent e)	{

		setUpperBTClickLabelColor(getMainMenu().length);
		return null;
	}

	VDevicePagerView lowerClicked(
		ActionEvent e)	{

		setLowerBTClickLabelColor(getMainMenu().length);
		return null;
	}

	VDevicePagerView enterClicked(
		ActionEvent e)	{

		return null;
	}

	VDevicePagerView mainClicked(
		ActionEvent e)	{

		return null;
	}

	VDevicePagerView mainLeftClicked(
		ActionEvent e)	{

		return null;
	}

	VDevicePagerView mainRightClicked(
		ActionEvent e)	{

		return null;
	}

	VDevicePagerView checkClicked(
		ActionEvent e)	{

		VDevicePagerView pagerView = null;

		int selectedLineIndex = getSelectedLine();
		if (selectedLineIndex == MESSAGE_INDEX)	{
			// With an empty message list, a prompt view shows the NO_MESSAGE text instead, and a
			// fresh message view is set as the view it goes back to.
			if (getDocument().getMessages().size() <= 0)	{
				pagerView = new VDevicePagerPromptView();
				((VDevicePagerPromptView) pagerView).setPreView(
					new VDevicePagerMessageView());
				((VDevicePagerPromptView) pagerView).setPrompt(
					VDeviceLogDispatcher.getInstance().logString(
						LogMessages.NO_MESSAGE, new Object[0]));
			}
			else	{
				pagerView = new VDevicePagerMessageView();
			}
		}
		else if (selectedLineIndex == ADDRESSES_INDEX)	{
			pagerView = new VDevicePagerAddressView();
		}
		else if (selectedLineIndex == PREFERENCES_INDEX)	{
			pagerView = new VDevicePagerToolView();
		}
		else if (selectedLineIndex == ABOUT_INDEX)	{
			pagerView = new VDevicePagerAboutView();
		}

		// Any selected index outside 0 to 3 leaves pagerView null.
		return pagerView;
	}

	protected void onMouseClicked(
		MouseEvent e)	{

		if (getPager() != null)	{
			// checkClicked never reads its event, so passing null is enough here.
			VDevicePagerView pagerView = checkClicked(null);
			if (pagerView != null)	{
				getPager().replaceView(pagerView);
			}
		}
	}

	/**
	 * Relabels the lines from the current main menu array.
	 */
	void newMessage()	{
		setLabelText(getMainMenu());
	}

	private String[] getMainMenu()	{
		return getDocument().getMainMenu();
	}
}
