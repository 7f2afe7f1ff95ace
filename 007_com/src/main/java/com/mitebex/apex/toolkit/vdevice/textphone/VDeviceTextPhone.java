/*
 * Simulates a text phone as a fixed-size window: a background image on a desktop pane, one current
 * view and invisible buttons placed over the key areas of that image. Every button press goes to
 * the matching handler of the current view. A non-null result from that handler replaces the view
 * through replaceView, while null leaves the view as it is. The two prompt labels belong to the
 * frame and are handed to every view in turn, so they keep their place while views change. Closing
 * the window removes the document, and new-message notices are forwarded to whichever view is
 * current.
 */
package com.mitebex.apex.toolkit.vdevice.textphone;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.AbstractVirtualDevice;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.apex.toolkit.vdevice.VDeviceMain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;

public class VDeviceTextPhone extends AbstractVirtualDevice {
	
	private static final long serialVersionUID = 7509150613109582094L;
	
	private static final int MAX_WINDOW_WIDTH=164;
	
    private static final int MAX_WINDOW_HEIGHT=376;
	
	
	/**
	 * The background image area is the window size less the frame decorations: 164-4 = 160 wide
	 * and 376-36 = 340 high.
	 */
	private static final int IMGAE_WIDTH=MAX_WINDOW_WIDTH-4;
	
	private static final int IMAGE_HEIGHT=MAX_WINDOW_HEIGHT-36;
	
	private static final int UPPER_BUTTON_X=73;

	private static final int UPPER_BUTTON_Y=180;
	
	private static final int UPPER_BUTTON_WIDTH=15;
	
	private static final int UPPER_BUTTON_HEIGHT=18;
	
	private static final int LOWER_BUTTON_X=UPPER_BUTTON_X;
	
	/**
	 * The lower key sits 30 pixels below the upper key, at y = 210, with the same x and size.
	 */
	private static final int LOWER_BUTTON_Y=UPPER_BUTTON_Y+30;

	private static final int LOWER_BUTTON_WIDTH=UPPER_BUTTON_WIDTH;
	
	private static final int LOWER_BUTTON_HEIGHT=UPPER_BUTTON_HEIGHT;
	
	/**
	 * The check key is to the right of and above the lower key: x = 73+23 = 96, y = 210-32 = 178.
	 */
	private static final int CHECK_BUTTON_X=LOWER_BUTTON_X+23;
	
	private static final int CHECK_BUTTON_Y=LOWER_BUTTON_Y-32;
	
	private static final int CHECK_BUTTON_WIDTH=35;
	
	private static final int CHECK_BUTTON_HEIGHT=15;
	
	private static final int MAIN_BUTTON_X=24;
	
	/**
	 * The main key row is 12 pixels above the lower key, at y = 198. The base, left and right keys
	 * share this y.
	 */
	private static final int MAIN_BUTTON_Y=LOWER_BUTTON_Y-12;
	
	private static final int BASE_BUTTON_X=LOWER_BUTTON_X;
	
	private static final int BASE_BUTTON_Y=MAIN_BUTTON_Y;
	
	private static final int MAIN_BUTTON_WIDTH=32;
	
	private static final int MAIN_BUTTON_HEIGHT=20;
	
	private static final int BASE_BUTTON_WIDTH=16;
	
	/**
	 * The base-sized keys are 5 pixels shorter than the main key: 20-5 = 15.
	 */
	private static final int BASE_BUTTON_HEIGHT=MAIN_BUTTON_HEIGHT-5;
	
	private static final int MAIN_LEFT_BUTTON_WIDTH = BASE_BUTTON_WIDTH;
	
	private static final int MAIN_LEFT_BUTTON_HEIGHT = BASE_BUTTON_HEIGHT;
	
	/**
	 * The left and right keys sit 16 pixels either side of the base x: 73-16 = 57 and 73+16 = 89.
	 */
	private static final int MAIN_LEFT_BUTTON_X=BASE_BUTTON_X-16;
	
	private static final int MAIN_LEFT_BUTTON_Y=MAIN_BUTTON_Y;
	
	private static final int MAIN_RIGHT_BUTTON_X=BASE_BUTTON_X+16;
	
	private static final int MAIN_RIGHT_BUTTON_Y=MAIN_BUTTON_Y;
	
	private static final int MAIN_RIGHT_BUTTON_WIDTH = BASE_BUTTON_WIDTH;
	
	private static final int MAIN_RIGHT_BUTTON_HEIGHT = BASE_BUTTON_HEIGHT;
	
	/**
	 * The enter key mirrors the check key: it uses the main key's x (24), the check key's y (178)
	 * and the check key's size, 35 by 15.
	 */
	private static final int ENTER_BUTTON_X=MAIN_BUTTON_X;
	
	private static final int ENTER_BUTTON_Y=CHECK_BUTTON_Y;
	
	private static final int ENTER_BUTTON_WIDTH=CHECK_BUTTON_WIDTH;
	
	private static final int ENTER_BUTTON_HEIGHT=CHECK_BUTTON_HEIGHT;
	
	/**
	 * The two prompt labels share one row at y = 146, are 50 by 18 each, and start at x = 28 and x
	 * = 82.
	 */
	private static final int PROMPT_LEFT_X=28;
	
	private static final int PROMPT_RIGHT_X=82;
	
	private static final int PROMPT_Y=146;
	
	private static final int PROMPT_HIGH=18;
	
	private static final int PROMPT_WIDTH=50;
	
	private JDesktopPane deskTopPane;
	
	private JLabel backgroundLB;
	
	private ImageIcon backgourndIM=new ImageIcon(VDeviceMain.class.getResource(STRINGS[0]));
	
	private JButton upperBT=new JButton();
	
	private JButton lowerBT=new JButton();
	
	private JButton checkBT=new JButton();
	
	private JButton enterBT=new JButton();
	
	private JButton mainBT=new JButton();
	
	private JButton mainLeftBT=new JButton();
	
	private JButton mainRightBT=new JButton();
	
	/**
	 * Index 0 is the left prompt and index 1 the right prompt. Both are created in initialize and
	 * then lent to each view.
	 */
	private JLabel[] promptLabel=new JLabel[2];
	
	private static final Color PROMPT_COLOR=new Color(0xB8860B);
	
	/**
	 * The view that currently receives every button press. It is read and written only through the
	 * synchronized accessors in this class.
	 */
	VDeviceTextPhoneView currentView;
	
	private static final int VIEW_LAYER=Integer.MIN_VALUE + 1;
	
	/**
	 * Static strings built at class load by decode. Index 0 is the background resource path, index
	 * 1 the prompt font name and index 2 the content-pane layout constraint.
	 */
	private static final String[]STRINGS={decode(""),decode(""),decode("")};
	
	// XORs each character with a repeating five-value mask
	private static String decode(String s){
		char[] chars=s.toCharArray();
		for (int i=0;i<chars.length;i++){
			int mask;
			// The mask is chosen by position modulo 5. For example, character 7 falls in case 2
			// and is XORed with 19.
			switch (i%5){
			case 0:
				mask=87;
				break;
			case 1:
				mask=33;
				break;
			case 2:
				mask=19;
				break;
			case 3:
				mask=89;
				break;
			default:
				mask=42;
				break;
			}
			// XOR with the same mask is its own inverse, so running decode twice gives back the
			// input.
			chars[i]=(char)(chars[i]^mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Builds the whole window, then shows it. Document, desktop pane and prompt labels must all
	 * exist before the first view is initialized, because the view receives the document and the
	 * labels.
	 */
	public void initialize(VDeviceDocument document){
		setDocument (document);
		setDeskTopPane (new JDesktopPane());
		getContentPane().setLayout (new BorderLayout());
		getContentPane().add (getDeskTopPane(),STRINGS[2]);
		setBackgroundLB(new JLabel(backgourndIM));
        getBackgroundLB().setBounds(new Rectangle(0, 0, IMGAE_WIDTH, IMAGE_HEIGHT));
        getBackgroundLB().setBackground(SystemColor.desktop);
        // The Integer object is a layer constraint, so the background goes on the lowest possible
        // layer, beneath everything added later.
        getDeskTopPane().add(getBackgroundLB(),new Integer(Integer.MIN_VALUE));
        VDeviceTextPhoneMainView view=new VDeviceTextPhoneMainView();
        view.setPhone(this);
        setCurrentView(view);
        for (int i=0;i<promptLabel.length;i++)
        {
        	promptLabel[i]=new JLabel();
    		promptLabel[i].setBorder(null);
    		promptLabel[i].setBackground(VDeviceTextPhoneView.TRANSPARENT_COLOR);
    		promptLabel[i].setForeground(PROMPT_COLOR);
    		promptLabel[i].setOpaque(false);
    		// Bold, size 10, using the font name held in STRINGS[1].
    		promptLabel[i].setFont(new Font(STRINGS[1],Font.BOLD,10));
    		promptLabel[i].setVerticalAlignment(JLabel.BOTTOM);
    		if (i==0){
    			promptLabel[i].setBounds(PROMPT_LEFT_X,PROMPT_Y,PROMPT_WIDTH,PROMPT_HIGH);
    		}
    		else promptLabel[i].setBounds(PROMPT_RIGHT_X,PROMPT_Y,PROMPT_WIDTH,PROMPT_HIGH);
        }
        // The first view gets the same setup as in replaceView, but afterAdded is not called for
        // it here.
        getCurrentView().intialize((VDeviceTextPhoneDocument)getDocument(),promptLabel);
    	getCurrentView().showData();
    	getDeskTopPane().add(getCurrentView(),VIEW_LAYER);
    	
    	JButton bt=getUpperBT();
    	bt.setBounds(UPPER_BUTTON_X,UPPER_BUTTON_Y,UPPER_BUTTON_WIDTH,UPPER_BUTTON_HEIGHT);
    	// No border, no filled content area and no opacity leave only a clickable region over the
    	// background image.
    	bt.setBorderPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	// Further action events within 100 ms of the previous one are dropped, so a quick double
    	// press counts once.
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			upperBTActionPerformed(e);
    		}
    	});
    	
    	bt=getLowerBT();
    	bt.setBounds(LOWER_BUTTON_X,LOWER_BUTTON_Y,LOWER_BUTTON_WIDTH,LOWER_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			lowerBTActionPerformed(e);
    		}
    	});
    	
    	bt=getCheckBT();
    	bt.setBounds(CHECK_BUTTON_X,CHECK_BUTTON_Y,CHECK_BUTTON_WIDTH,CHECK_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			checkBTActionPerformed(e);
    		}
    	});
    	
    	bt=getMainBT();
    	bt.setBounds(MAIN_BUTTON_X,MAIN_BUTTON_Y,MAIN_BUTTON_WIDTH,MAIN_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setFocusPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			mainBTActionPerformed(e);
    		}
    	});
    	
    	bt=getMainLeftBT();
    	bt.setBounds(MAIN_LEFT_BUTTON_X,MAIN_LEFT_BUTTON_Y,MAIN_LEFT_BUTTON_WIDTH,MAIN_LEFT_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setFocusPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			mainLeftBTActionPerformed(e);
    		}
    	});
    	
    	bt=getMainRightBT();
    	bt.setBounds(MAIN_RIGHT_BUTTON_X,MAIN_RIGHT_BUTTON_Y,MAIN_RIGHT_BUTTON_WIDTH,MAIN_RIGHT_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setFocusPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			mainRightBTActionPerformed(e);
    		}
    	});
    	
    	bt=getEnterBT();
    	bt.setBounds(ENTER_BUTTON_X,ENTER_BUTTON_Y,ENTER_BUTTON_WIDTH,ENTER_BUTTON_HEIGHT);
    	bt.setBorderPainted(false);
    	bt.setContentAreaFilled(false);
    	bt.setOpaque(false);
    	bt.setMultiClickThreshhold(100);
    	bt.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			enterBTActionPerformed(e);
    		}
    	});
		
		// Each button and prompt label is added at position 0, which places it at the front of its
		// layer.
		getDeskTopPane().add (getUpperBT(),0);
    	getDeskTopPane().add (getLowerBT(),0);
    	getDeskTopPane().add (getCheckBT(),0);
    	getDeskTopPane().add (getEnterBT(),0);
    	getDeskTopPane().add (getMainBT(),0);
    	getDeskTopPane().add (getMainLeftBT(),0);
    	getDeskTopPane().add (getMainRightBT(),0);
    	getDeskTopPane().add(promptLabel[0],0);
    	getDeskTopPane().add(promptLabel[1],0);
    	setIconImage(getFrameIcon().getImage());
		setSize(new Dimension(MAX_WINDOW_WIDTH,MAX_WINDOW_HEIGHT));
		// The title is the VPHONE_TITLE message from the log dispatcher, formatted with no
		// arguments.
		setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.VPHONE_TITLE,new Object[0]));
		setResizable(false);
		setNewLocation(-120,0);
		// Closing the window goes through windowClosePerformed, which removes the document.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				windowClosePerformed(e);
			}
		});
		setVisible(true);
	}
	
	public void refresh() {
		repaint();
	}

	
	/**
	 * Passes the notice to the current view, so only the view shown at that moment reacts to it.
	 */
	public void newMessageArrived() {
		getCurrentView().newMessageCome();
	}
	
	private void windowClosePerformed(WindowEvent e){
		getDocument().remove();
	}
	
	/**
	 * Each key handler follows the same pattern: ask the current view, and switch views only when
	 * it returns a new one.
	 */
	private void upperBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().upperClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void lowerBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().lowerClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void enterBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().enterClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void mainBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().mainClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void mainLeftBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().mainLeftClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void mainRightBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().mainRightClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	private void checkBTActionPerformed(ActionEvent e){
		VDeviceTextPhoneView view=getCurrentView().checkClicked(e);
		if (view!=null)
			replaceView(view);
	}
	
	/**
	 * Swaps in a new view. The old view comes off the pane first, then the new one gets its phone,
	 * document and prompt labels and fills its data before being added.
	 */
	public void replaceView(VDeviceTextPhoneView view){
		getDeskTopPane().remove(getCurrentView());
		view.setPhone(this);
		setCurrentView(view);
		getCurrentView().intialize((VDeviceTextPhoneDocument)getDocument(),promptLabel);
		getCurrentView().showData();
    	getDeskTopPane().add(getCurrentView(),VIEW_LAYER);
    	// Runs only once the view is on the pane, so anything it does can rely on being shown.
    	getCurrentView().afterAdded();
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
	 * Both view accessors lock on the frame, so a caller always sees the view that was set most
	 * recently.
	 */
	synchronized private VDeviceTextPhoneView getCurrentView() {
		return currentView;
	}

	
	synchronized private void setCurrentView(VDeviceTextPhoneView currentView) {
		this.currentView = currentView;
	}

	
	private JButton getMainLeftBT() {
		return mainLeftBT;
	}

	
	private JButton getMainRightBT() {
		return mainRightBT;
	}
}
