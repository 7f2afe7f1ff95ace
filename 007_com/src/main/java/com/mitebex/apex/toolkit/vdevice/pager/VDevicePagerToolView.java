/*
 * Shows the tool menu read from the document and acts on the selected line. showData fills the
 * labels and attaches mouse listeners, and up and down move the highlight. Enter and main go back
 * to the main view. checkClicked either deletes every message and returns to the main view, or
 * opens the message list. Mouse clicks run checkClicked and pass any non-null view to the pager's
 * replaceView.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

public class VDevicePagerToolView extends VDevicePagerView {
	private static final long serialVersionUID = 5994130616759103874L;

	private static final String LEFT_CHAR;
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = SwingConstants.LEFT;

	/**
	 * Positions in the tool menu that checkClicked compares against getSelectedLine.
	 */
	private static final int LIST_INDEX = 0;
	private static final int DELETE_INDEX = 1;

	// LEFT_CHAR is stored XOR-encoded and decoded at class load
	static	{
		char[] chars = "".toCharArray();
		for ( int i = 0; i < chars.length; i++ )	{
			int key;
			switch ( i % 5 )	{
				case 0:
					key = 85;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 108;
					break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		LEFT_CHAR = new String( chars ).intern();
	}

	VDevicePagerToolView()	{
		super();
	}
	
	void showData()	{
		setSmallMode( LEFT_CHAR, getToolMenu(), RIGHT_CHAR, LABEL_ALINGMENT );			
		setInitialLabelColor();
		addMouseListener( getToolMenu().length );
	}

	VDevicePagerView upperClicked( ActionEvent e )	{
		setUpperBTClickLabelColor( getToolMenu().length );
		return null;
	}

	VDevicePagerView lowerClicked( ActionEvent e )	{
		setLowerBTClickLabelColor( getToolMenu().length );
		return null;
	}

	VDevicePagerView enterClicked( ActionEvent e )	{
		return new VDevicePagerMainView();
	}

	VDevicePagerView mainClicked( ActionEvent e )	{
		return new VDevicePagerMainView();
	}

	VDevicePagerView mainLeftClicked( ActionEvent e )	{
		return null;
	}

	VDevicePagerView mainRightClicked( ActionEvent e )	{
		return null;
	}

	VDevicePagerView checkClicked( ActionEvent e )	{
		VDevicePagerView nextView = null;
		
		int selectedLineIndex = getSelectedLine();
		if ( selectedLineIndex == DELETE_INDEX )	{
			// The delete runs at once on the check press, and no prompt view is shown first.
			getDocument().deleteAllMessages();
			nextView = new VDevicePagerMainView();
		}
		else if ( selectedLineIndex == LIST_INDEX )	{
			// An empty list shows the NO_MESSAGE prompt with this tool view set as the view to go
			// back to, so enter or main on the prompt returns here.
			if ( getDocument().getMessages().size() <= 0 )	{
				nextView = new VDevicePagerPromptView();
				((VDevicePagerPromptView)nextView).setPreView(this);
				((VDevicePagerPromptView)nextView).setPrompt(
						VDeviceLogDispatcher.getInstance().logString(LogMessages.NO_MESSAGE, new Object[0]));
			}
			else	{
				nextView = new VDevicePagerMessageListView();
			}
		}

		// Any other selected line returns null.
		return nextView;
	}

	protected void onMouseClicked(
		MouseEvent e )	{
		
		if ( getPager() != null )	{
			// checkClicked never reads its event, so null is passed.
			VDevicePagerView pagerView = checkClicked( null );
			if ( pagerView != null )	{
				getPager().replaceView( pagerView );
			}
		}
	}

	void newMessage()	{
		setLabelText( getToolMenu() );
	}

	private String[] getToolMenu()	{
		return getDocument().getToolMenu();
	}

}
