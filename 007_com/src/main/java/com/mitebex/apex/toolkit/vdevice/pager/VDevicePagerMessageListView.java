/*
 * Lists message abstracts one page at a time, using the document's getListAbstractMessage for the
 * page held in currentPageIndex. The left and right main buttons change the page, and the up and
 * down buttons move the highlighted line. checkClicked opens the chosen message in a
 * VDevicePagerMessageView. Enter goes to the tool view and main goes back to the main view, and a
 * mouse click hands any non-null checkClicked result to the pager's replaceView.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

public class VDevicePagerMessageListView extends VDevicePagerView {
	private static final long serialVersionUID = 5788302294291754531L;

	private static final String LEFT_CHAR = "";
	private static final String RIGHT_CHAR = "";
	private static final int LABEL_ALINGMENT = SwingConstants.LEFT;

	/**
	 * Zero-based page of abstracts. mainLeftClicked keeps it at 0 or above, and mainRightClicked
	 * stops at the page that isEndPage reports as the last.
	 */
	private int currentPageIndex;

	
	VDevicePagerMessageListView()	{
		super();
	}

	void showData()	{
		// Page 0 is read here while the listener count uses currentPageIndex. The field starts at
		// 0, so on first show both read the same page, and a null page adds no listeners.
		setSmallMode( LEFT_CHAR, getDocument().getListAbstractMessage(0),
					  RIGHT_CHAR, LABEL_ALINGMENT );
		setInitialLabelColor();
		String[] messageList = getDocument().getListAbstractMessage( getCurrentPageIndex() );
		if ( messageList != null )	{
			addMouseListener( messageList.length );
		}
	}


	VDevicePagerView upperClicked( ActionEvent e )	{
		String[] messageList = getDocument().getListAbstractMessage( getCurrentPageIndex() );
		if ( messageList != null )	{
			setUpperBTClickLabelColor( messageList.length );
		}
		return null;
	}

	VDevicePagerView lowerClicked( ActionEvent e )	{
		String[] messageList = getDocument().getListAbstractMessage( getCurrentPageIndex() );
		if ( messageList != null )	{
			setLowerBTClickLabelColor( messageList.length );
		}
		return null;
	}

	VDevicePagerView enterClicked( ActionEvent e )	{
		return new VDevicePagerToolView();
	}

	VDevicePagerView mainClicked( ActionEvent e )	{
		return new VDevicePagerMainView();
	}

	VDevicePagerView mainLeftClicked( ActionEvent e )	{
		if ( getCurrentPageIndex() > 0 )	{
			setCurrentPageIndex( getCurrentPageIndex()-1 );
		}
		setLabelText( getDocument().getListAbstractMessage( getCurrentPageIndex() ) );
		// Clearing the selection keeps a line index from the old page from pointing at a different
		// message on the new one.
		cleanSelectedLine();
		return null;
	}

	VDevicePagerView mainRightClicked( ActionEvent e )	{
		if ( getDocument().isEndPage( getCurrentPageIndex() ) == false )	{
			setCurrentPageIndex( getCurrentPageIndex()+1 );
		}
		setLabelText( getDocument().getListAbstractMessage( getCurrentPageIndex() ) );
		cleanSelectedLine();
		return null;
	}

	VDevicePagerView checkClicked( ActionEvent e )	{
		VDevicePagerMessageView pagerView = null;

		int selectedLineIndex = getSelectedLine();
		if ( selectedLineIndex>=0 && selectedLineIndex<4 )	{
			pagerView = new VDevicePagerMessageView();
			pagerView.setCurrentMessageIndex(
					getCurrentPageIndex()*4+selectedLineIndex );
		}
		
		return pagerView;
	}

	protected void onMouseClicked(
		MouseEvent e )	{

		if ( getPager() != null )	{
			VDevicePagerView pagerView = checkClicked( null );
			if ( pagerView != null )	{
				getPager().replaceView( pagerView );
			}
		}
	}

	void newMessage()	{
		setLabelText( getDocument().getListAbstractMessage( getCurrentPageIndex()) );
	
	}

	private int getCurrentPageIndex() {
		return currentPageIndex;
	}


	private void setCurrentPageIndex(
		int currentPageIndex) {

		this.currentPageIndex = currentPageIndex;
	}

}
