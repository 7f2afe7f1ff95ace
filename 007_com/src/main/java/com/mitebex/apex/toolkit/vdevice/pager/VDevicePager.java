/*
 * Builds a pager window that shows a background picture, a swappable screen view and seven
 * transparent click areas laid over them. initialize must run once before anything else: it builds
 * the desktop pane, puts a main view on screen and wires each click area to its handler. Each
 * handler asks the current view what the press leads to. When a view comes back, replaceView swaps
 * it in; a null answer leaves the screen as it is. Closing the window removes the document.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.AbstractVirtualDevice;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.apex.toolkit.vdevice.VDeviceMain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;

public class VDevicePager extends AbstractVirtualDevice {

	private static final long serialVersionUID = 7509150613109582094L;
	/**
	 * Shared by all pagers. Raised by one at the end of each initialize call that began while
	 * VDevicePagerView.flag was true.
	 */
	private static int counter = 0;

	/**
	 * Outer window size set in initialize. It is larger in both directions than the 278 by 191
	 * background label it holds.
	 */
	private static final int MAX_WINDOW_WIDTH = 285;

	private static final int MAX_WINDOW_HEIGHT = 222;

	
	/**
	 * Background label bounds, placed at the pane's origin. All button coordinates below are
	 * pixels in this same pane.
	 */
	private static final int IMGAE_WIDTH = 278;

	private static final int IMAGE_HEIGHT = 191;
	
	/**
	 * The upper area covers y 48 to 76 and the lower one covers y 81 to 109, both in column x 238
	 * to 253. This leaves a 5 pixel strip between them.
	 */
	private static final int UPPER_BUTTON_X = 238;

	private static final int UPPER_BUTTON_Y = 48;

	private static final int UPPER_BUTTON_WIDTH = 15;

	private static final int UPPER_BUTTON_HEIGHT = 28;

	private static final int LOWER_BUTTON_X = 238;

	private static final int LOWER_BUTTON_Y = 81;

	private static final int LOWER_BUTTON_WIDTH = 15;

	private static final int LOWER_BUTTON_HEIGHT = 28;

	private static final int CHECK_BUTTON_X = 180;

	private static final int CHECK_BUTTON_Y = 130;

	private static final int CHECK_BUTTON_WIDTH = 65;

	private static final int CHECK_BUTTON_HEIGHT = 25;

	/**
	 * The three main areas sit side by side with no gap: left at x 72 to 96, middle at 96 to 120,
	 * right at 120 to 144. Each one is stepped 6 pixels higher than the one to its left (y 149,
	 * 143, 137).
	 */
	private static final int MAIN_BUTTON_X = 96;

	private static final int MAIN_BUTTON_Y = 143;

	private static final int MAIN_BUTTON_WIDTH = 24;

	private static final int MAIN_BUTTON_HEIGHT = 16;

	private static final int MAIN_LEFT_BUTTON_WIDTH = 24;

	private static final int MAIN_LEFT_BUTTON_HEIGHT = 16;

	private static final int MAIN_LEFT_BUTTON_X = 72;

	private static final int MAIN_LEFT_BUTTON_Y = 149;

	private static final int MAIN_RIGHT_BUTTON_X = 120;

	private static final int MAIN_RIGHT_BUTTON_Y = 137;

	private static final int MAIN_RIGHT_BUTTON_WIDTH = 24;

	private static final int MAIN_RIGHT_BUTTON_HEIGHT = 16;

	private static final int ENTER_BUTTON_X = 38;

	private static final int ENTER_BUTTON_Y = 115;

	private static final int ENTER_BUTTON_WIDTH = 26;

	private static final int ENTER_BUTTON_HEIGHT = 16;

	private JDesktopPane deskTopPane;

	private JLabel backgroundLB;
	
	/**
	 * Loaded as a class path resource relative to VDeviceMain, named by the first STRINGS entry.
	 * The static block has already filled STRINGS before any instance field is set.
	 */
	private ImageIcon backgourndIM = new ImageIcon(VDeviceMain.class.getResource(STRINGS[0]));
	
	private JButton upperBT = new JButton();

	private JButton lowerBT = new JButton();

	private JButton checkBT = new JButton();

	private JButton enterBT = new JButton();

	private JButton mainBT = new JButton();

	private JButton mainLeftBT = new JButton();

	private JButton mainRightBT = new JButton();

	

	/**
	 * The view now on screen. It is read and written through synchronized accessors, and every
	 * button press is forwarded to it.
	 */
	VDevicePagerView currentView;

	private static final int VIEW_LAYER;

	private static final String[] STRINGS;

	static {
		STRINGS = new String[] { decode(""), decode("") };
		// Evaluates to Integer.MIN_VALUE + 1, that is -2147483647, one above the value given for
		// the background label.
		VIEW_LAYER = new Integer(Integer.MIN_VALUE).intValue() + 1;
	}

	/**
	 * Removes the XOR mask from a stored string literal.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats every five characters by position. For example, index 7 gives 7 % 5
			// = 2 and is XORed with 81.
			switch (i % 5) {
			case 0:
				mask = 15;
				break;
			case 1:
				mask = 37;
				break;
			case 2:
				mask = 81;
				break;
			case 3:
				mask = 97;
				break;
			default:
				mask = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}

	public VDevicePager() {
		super();
	}

	public void initialize(VDeviceDocument document) {
		// Read before any view is built, so the counter check at the end uses the flag as it was
		// on entry.
		boolean flag = VDevicePagerView.flag;
		setDocument(document);
		setDeskTopPane(new JDesktopPane());
		getContentPane().setLayout(new BorderLayout());
		// The pane fills the content area at the BorderLayout position named by the second STRINGS
		// entry.
		getContentPane().add(getDeskTopPane(), STRINGS[1]);

		setBackgroundLB(new JLabel(backgourndIM));
		getBackgroundLB().setBounds(new Rectangle(0, 0, IMGAE_WIDTH,IMAGE_HEIGHT));
		getBackgroundLB().setBackground(SystemColor.desktop);

		// An Integer constraint makes JLayeredPane put the label on layer Integer.MIN_VALUE, below
		// anything added to the pane on a higher layer.
		getDeskTopPane().add(getBackgroundLB(),
				new Integer(Integer.MIN_VALUE));
		
		// The first screen is always a main view. setPager is called before intialize and
		// showData, the same order replaceView uses.
		VDevicePagerMainView view=new VDevicePagerMainView();
		view.setPager(this);
		setCurrentView(view);
		// The cast needs the document to be a VDevicePagerDocument; any other type throws
		// ClassCastException here.
		getCurrentView().intialize((VDevicePagerDocument)getDocument());
		getCurrentView().showData();
		getDeskTopPane().add(getCurrentView(), VIEW_LAYER);

		{
			JButton upperBT = getUpperBT();			
			upperBT.setBounds(
				UPPER_BUTTON_X,
				UPPER_BUTTON_Y,
				UPPER_BUTTON_WIDTH,
				UPPER_BUTTON_HEIGHT);
			// With no border, fill or opacity the button paints nothing. Only the background image
			// shows, and the button acts as a click area over it.
			upperBT.setBorderPainted(false);
			upperBT.setContentAreaFilled(false);
			upperBT.setOpaque(false);
			// Presses within 100 milliseconds of the previous one produce no further action event,
			// so a quick double press counts once.
			upperBT.setMultiClickThreshhold(100);
			upperBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					upperBTActionPerformed(e);
				}
			});

			JButton lowerBT = getLowerBT();
			lowerBT.setBounds(
				LOWER_BUTTON_X,
				LOWER_BUTTON_Y,
				LOWER_BUTTON_WIDTH,
				LOWER_BUTTON_HEIGHT);
			lowerBT.setBorderPainted(false);
			lowerBT.setContentAreaFilled(false);
			lowerBT.setOpaque(false);
			lowerBT.setMultiClickThreshhold(100);

			lowerBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					lowerBTActionPerformed(e);
				}
			});
			JButton checkBT = getCheckBT();

			checkBT.setBounds(
				CHECK_BUTTON_X,
				CHECK_BUTTON_Y,
				CHECK_BUTTON_WIDTH,
				CHECK_BUTTON_HEIGHT);
			
			checkBT.setBorderPainted(false);
			checkBT.setContentAreaFilled(false);
			checkBT.setOpaque(false);

			checkBT.setMultiClickThreshhold(100);
			checkBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkBTActionPerformed(e);
				}
			});

			JButton enterBT = getEnterBT();
			enterBT.setBounds(
				ENTER_BUTTON_X,
				ENTER_BUTTON_Y,
				ENTER_BUTTON_WIDTH,
				ENTER_BUTTON_HEIGHT);
			enterBT.setBorderPainted(false);
			enterBT.setContentAreaFilled(false);
			enterBT.setOpaque(false);
			enterBT.setMultiClickThreshhold(100);
			enterBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enterBTActionPerformed(e);
				}
			});

			JButton mainBT = getMainBT();
			mainBT.setBounds(
				MAIN_BUTTON_X,
				MAIN_BUTTON_Y,
				MAIN_BUTTON_WIDTH,
				MAIN_BUTTON_HEIGHT);
			mainBT.setBorderPainted(false);
			mainBT.setFocusPainted(false);
			mainBT.setContentAreaFilled(false);
			mainBT.setOpaque(false);
			mainBT.setMultiClickThreshhold(100);
			mainBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mainBTActionPerformed(e);
				}
			});

			JButton mainLeftBT = getMainLeftBT();
			mainLeftBT.setBounds(
				MAIN_LEFT_BUTTON_X,
				MAIN_LEFT_BUTTON_Y,
				MAIN_LEFT_BUTTON_WIDTH,
				MAIN_LEFT_BUTTON_HEIGHT);
			mainLeftBT.setBorderPainted(false);
			mainLeftBT.setFocusPainted(false);
			mainLeftBT.setContentAreaFilled(false);
			mainLeftBT.setOpaque(false);
			mainLeftBT.setMultiClickThreshhold(100);
			mainLeftBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mainLeftBTActionPerformed(e);
				}
			});

			JButton mainRightBT = getMainRightBT();
			mainRightBT.setBounds(
				MAIN_RIGHT_BUTTON_X,
				MAIN_RIGHT_BUTTON_Y,
				MAIN_RIGHT_BUTTON_WIDTH,
				MAIN_RIGHT_BUTTON_HEIGHT);
			mainRightBT.setBorderPainted(false);
			mainRightBT.setFocusPainted(false);
			mainRightBT.setContentAreaFilled(false);
			mainRightBT.setOpaque(false);
			mainRightBT.setMultiClickThreshhold(100);
			mainRightBT.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mainRightBTActionPerformed(e);
				}
			});

			
			// Index 0 inserts each button at the front of its layer. It is then painted above, and
			// catches clicks before, components added earlier in that layer. Buttons with no layer
			// set go on layer 0, above the background's layer.
			getDeskTopPane().add(upperBT, 0);
			getDeskTopPane().add(lowerBT, 0);
			getDeskTopPane().add(checkBT, 0);
			getDeskTopPane().add(enterBT, 0);
			getDeskTopPane().add(mainBT, 0);
			getDeskTopPane().add(mainLeftBT, 0);
			getDeskTopPane().add(mainRightBT, 0);
		}

		setIconImage(getFrameIcon().getImage());
		setSize(new Dimension(MAX_WINDOW_WIDTH, MAX_WINDOW_HEIGHT));
		setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.TITLE_VIRTUAL_PAGE));
		setResizable(false);		
		
		// Closing the window removes the document; nothing else is cleaned up here.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClosePerformed(e);
			}
		});

		setNewLocation(130, 0);
		setVisible(true);

		if (flag) {
			counter++;
		}
	}

	public void refresh() {
		repaint();

	}

	/**
	 * Forwards the notice to whichever view is on screen at the moment.
	 */
	public void newMessageArrived() {
		getCurrentView().newMessageCome();
	}
	
	
	private void windowClosePerformed(WindowEvent e){
		getDocument().remove();
	}
	
	/**
	 * Every handler below follows one pattern. The current view decides what the press leads to:
	 * null keeps that view on screen, and any other view replaces it.
	 */
	private void upperBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().upperClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void lowerBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().lowerClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void enterBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().enterClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void mainBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().mainClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void mainLeftBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().mainLeftClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void mainRightBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().mainRightClicked(event);
		if(nextView!=null)replaceView(nextView);
	}
	
	private void checkBTActionPerformed(ActionEvent event){
		VDevicePagerView nextView=getCurrentView().checkClicked(event);
		if(nextView!=null){
			replaceView(nextView);
		}
			
	}
	
	/**
	 * The old view is removed before currentView is overwritten, because afterwards getCurrentView
	 * no longer returns it. The new view gets its pager and the document before showData, which in
	 * the about and address views reads from the document.
	 */
	public void replaceView(VDevicePagerView view) {
		view.setPager(this);		
		getDeskTopPane().remove(getCurrentView());		
		setCurrentView(view);		
		getCurrentView().intialize((VDevicePagerDocument)getDocument());
		getCurrentView().showData();
		getDeskTopPane().add(getCurrentView(), VIEW_LAYER);

		
	}
	

	private JDesktopPane getDeskTopPane() {
		return deskTopPane;
	}

	private JLabel getBackgroundLB() {
		return backgroundLB;
	}

	private void setBackgroundLB(JLabel backgroundLB) {
		this.backgroundLB = backgroundLB;
	}

	private void setDeskTopPane(JDesktopPane deskTopPane) {
		this.deskTopPane = deskTopPane;
	}

	private JButton getCheckBT() {
		return checkBT;
	}

	private JButton getEnterBT() {
		return enterBT;
	}

	private JButton getLowerBT() {
		return lowerBT;
	}

	private JButton getMainBT() {
		return mainBT;
	}

	private JButton getUpperBT() {
		return upperBT;
	}

	/**
	 * Synchronized on this pager together with setCurrentView, so a reader sees the view last
	 * stored by any thread.
	 */
	private synchronized VDevicePagerView getCurrentView() {
		return currentView;
	}

	private synchronized void setCurrentView(VDevicePagerView currentView) {
		this.currentView = currentView;
	}
	private JButton getMainLeftBT() {
		return mainLeftBT;
	}

	

	

	private JButton getMainRightBT() {
		return mainRightBT;
	}
	
}
