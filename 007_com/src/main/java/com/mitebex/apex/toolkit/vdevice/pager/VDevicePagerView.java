/*
 * Swing panel for a pager screen showing up to four text rows, each a background panel holding a
 * center label between left and right labels. One row index is highlighted; up/down handlers move
 * it with wraparound and row mouse listeners set it directly. newMessageCome starts a thread
 * running Animator, which calls the subclass's newMessage and then blink, and doBlink is shared
 * across those threads under the view's monitor.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import java.awt.event.MouseAdapter;

public abstract class VDevicePagerView extends JPanel {

	/**
	 * Parallel per-row arrays: setSmallMode places text[i], leftText[i] and rightText[i] inside
	 * textLabelBackgroundPL[i]. MAX_TEXT_LINES is a compile-time constant, so it can size these
	 * arrays above its declaration.
	 */
	private JLabel text[] = new JLabel[MAX_TEXT_LINES];
	private JLabel leftText[] = new JLabel[MAX_TEXT_LINES];
	private JLabel rightText[] = new JLabel[MAX_TEXT_LINES];
	private JPanel textLabelBackgroundPL[] = new JPanel[MAX_TEXT_LINES];
	public static final int MAX_TEXT_LINES = 4;
	public static final int MAX_TEXT_COLUMNS = 18;
	public static boolean flag = false;
	protected boolean pageWrap = false;

	// String constants are kept scrambled and decoded once at class load.
	private static final String[] STRINGS = {
			decipher(toCipherChars("")),
			decipher(toCipherChars("")),
			decipher(toCipherChars("")),
			decipher(toCipherChars("")),
			decipher(toCipherChars("")),
			decipher(toCipherChars(""))
	};

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	private final static int TEXT_AREA_WIDTH = 180;
	private final static int TEXT_AREA_HEIGHT = 70;
	private final static int TEXT_AREA_X = 45;
	private final static int TEXT_AREA_Y = 32;
	private final static int TEXT_MARGINE_X = 0;
	private final static int TEXT_MARGINE_Y = 0;
	private final static int TEXT_PANEL_SMODE_X = 0;
	/**
	 * Filled by the static initializer as 17 * i, giving row offsets 0, 17, 34 and 51.
	 */
	private final static int[] TEXT_PANEL_SMODE_Y = new int[MAX_TEXT_LINES];
	private final static int TEXT_PANEL_SMODE_WIDTH = 180;
	private final static int TEXT_PANEL_SMODE_HEIGH = 17;
	
	public final static Color TRANSPARENT_COLOR = new Color(255, 255, 255, 100);
	
	private final static Color TEXT_LABEL_REV_COLOR = new Color(0x72dd69);
	private final static Color TEXT_LABEL_SELECT_COLOR = new Color(0x72dd69);
	
	/**
	 * STRINGS must already hold its values here, which holds because static fields initialize in
	 * textual order and STRINGS is declared above.
	 */
	private final static Font TEXT_FONT = new Font(STRINGS[5], Font.PLAIN, 15);

	/**
	 * Matches no row index, so setSelectedColor highlights nothing while it is set; the up/down
	 * handlers test for it to pick a starting row.
	 */
	public static final int DEFAULT_NON_SELECTED_LINE = -4;
	private int selectedLine = DEFAULT_NON_SELECTED_LINE;
	private Thread blinker;
	/**
	 * True while no blink runs; blink reads and flips it under the view's monitor so only one
	 * blink animates at a time.
	 */
	private boolean doBlink = true;

	/**
	 * Remembered by setSmallMode and reapplied by setLabelTextWithCheck; both start empty.
	 */
	private String left ="";
	private String right = "";

	private VDevicePager pager = null;

	VDevicePagerDocument document;

	static {
		// Builds the join point blink reports exceptions with, then fills TEXT_PANEL_SMODE_Y. If
		// the factory step throws, sneakyThrow rethrows it unchanged and class initialization
		// fails before the offsets are filled.
		try {
			Factory factory = new Factory(STRINGS[4], Class.forName(STRINGS[3]));
			ajc$tjp_0 = factory.makeESJP(decipher(toCipherChars("")),
					factory.makeMethodSig("", decipher(toCipherChars("")), STRINGS[3], "", "", "",
							decipher(toCipherChars(""))), 312);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
		
		for (int i = 0; i < MAX_TEXT_LINES; ++i) {
			TEXT_PANEL_SMODE_Y[i] = TEXT_PANEL_SMODE_HEIGH * i;
		}

	}
	
	VDevicePagerView() {
		super();
		for (int i = 0; i < MAX_TEXT_LINES; i++) {
			textLabelBackgroundPL[i] = new JPanel();
			text[i] = new JLabel();
			leftText[i] = new JLabel();
			rightText[i] = new JLabel();
		}

	}

	/**
	 * The null layout makes the explicit row bounds from setSmallMode take effect; the panel sits
	 * at (45, 32), 180 by 70.
	 */
	void intialize(VDevicePagerDocument document) {
		this.document = document;
		setBounds(new Rectangle(TEXT_AREA_X, TEXT_AREA_Y, TEXT_AREA_WIDTH,
				TEXT_AREA_HEIGHT));
		setOpaque(false);
		setBackground(TRANSPARENT_COLOR);
		setLayout(null);
	}

	/**
	 * Adds one listener per shown row, capped at four, each carrying its index and the uncapped
	 * total used for wrapping; for 6 fields, rows 0 to 3 get listeners with total 6.
	 */
	protected void addMouseListener(int totalFiledNum) {
		
		int filedNum = (totalFiledNum < MAX_TEXT_LINES) ? totalFiledNum
				: MAX_TEXT_LINES;
		for (int i = 0; i < filedNum; i++) {
			TextLabelMouseListener textLabelML = new TextLabelMouseListener(this);
			textLabelML.setTotalFileds(totalFiledNum);
			textLabelML.setFieldIndex(i);
			textLabelBackgroundPL[i].addMouseListener(textLabelML);
		}
	}

	protected int getSelectedLine() {
		return selectedLine;
	}

	/**
	 * Wraps out-of-range indexes instead of rejecting them: with filedNum 3, index 3 becomes 0 and
	 * -1 becomes 2.
	 */
	protected void setSelectedLine( int selectedLine , int filedNum) {
		if (selectedLine >= filedNum) {
			this.selectedLine = 0;
		} 
		else if(selectedLine < 0){
			this.selectedLine =  filedNum-1;
		}
		else{
		this.selectedLine = selectedLine;}
	}

	/**
	 * Only the selected row becomes opaque in the select colour; an index outside 0 to 3 leaves
	 * every row transparent.
	 */
	private void setSelectedColor() {
		for (int i = 0; i < MAX_TEXT_LINES; i++) {
			JPanel toggledLabel = getTextLabelBackgroundPL()[i];
			if (getSelectedLine() != i) {
				toggledLabel.setOpaque(false);
				toggledLabel.setBackground(TRANSPARENT_COLOR);
			}
			else{
				toggledLabel.setOpaque(true);
				toggledLabel.setBackground(VDevicePagerView.TEXT_LABEL_SELECT_COLOR);
			}
		}

		repaint();
	}

	/**
	 * From no selection it starts at the last field, otherwise it steps back with wraparound, e.g.
	 * with 3 fields row 0 goes to -1 and then 2.
	 */
	protected void setUpperBTClickLabelColor(int filedNum){
		if(getSelectedLine() == DEFAULT_NON_SELECTED_LINE){
			setSelectedLine(filedNum-1 , filedNum);
		}
		else{
			setSelectedLine(getSelectedLine()-1 , filedNum);
		}
		setSelectedColor();
	}
	/**
	 * From no selection it starts at row 0, otherwise it steps forward with wraparound, e.g. with
	 * 3 fields row 2 goes to 3 and then 0.
	 */
	protected void setLowerBTClickLabelColor(int filedNum){
		if(getSelectedLine() == DEFAULT_NON_SELECTED_LINE){
			setSelectedLine(0 , filedNum);
		}
		else{
			setSelectedLine(getSelectedLine()+1 , filedNum);
		}
		setSelectedColor();
	}
	protected void cleanSelectedLine(){
		this.selectedLine = DEFAULT_NON_SELECTED_LINE;
		setSelectedColor();
	}
	protected void setInitialLabelColor(){
		this.selectedLine = 0;
		setSelectedColor();
	}

	/**
	 * removeAll drops the previous rows, then up to four rows are configured and re-added, so rows
	 * past titles.length are not shown.
	 */
	protected void setSmallMode(String leftTitle,String[] titles,String rightTitle,int alignment) {
		removeAll();

		left = leftTitle;
		right = rightTitle;
		int maxSmFiledLines = (titles.length > MAX_TEXT_LINES) ? MAX_TEXT_LINES
				: titles.length;
		for (int i = 0; i < maxSmFiledLines; i++) {
			JPanel labelBackground = getTextLabelBackgroundPL()[i];
			labelBackground.setLayout(new BorderLayout());
			labelBackground.setBounds(new Rectangle(TEXT_PANEL_SMODE_X, TEXT_PANEL_SMODE_Y[i], TEXT_PANEL_SMODE_WIDTH, TEXT_PANEL_SMODE_HEIGH));
			labelBackground.setOpaque(false);
			labelBackground.setBackground(TRANSPARENT_COLOR);
		
			JLabel label = getText()[i];
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.CENTER);
			label.setHorizontalAlignment(alignment);		
			label.setFont(VDevicePagerView.TEXT_FONT);
			// A null title leaves the label's previous text in place, unlike setLabelText, which
			// clears it.
			if (titles[i] != null){
				label.setText(titles[i]);
			}
			
			//left text label set
			JLabel leftLabel = getLeftText()[i];
			leftLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			leftLabel.setVerticalTextPosition(SwingConstants.CENTER);
			leftLabel.setHorizontalAlignment(SwingConstants.CENTER);
			leftLabel.setFont(VDevicePagerView.TEXT_FONT);
			// Side labels get their titles only on rows whose title is non-blank; blank or null
			// rows get empty side labels.
			if (titles[i] != null && titles[i].trim().length() >0) {
				leftLabel.setText(leftTitle);
			}
			else{
				leftLabel.setText("");
			}
			
			//right text label set
			JLabel rightLabel = getRightText()[i];
			rightLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			rightLabel.setVerticalTextPosition(SwingConstants.CENTER);
			rightLabel.setHorizontalAlignment(SwingConstants.CENTER);
			rightLabel.setFont(VDevicePagerView.TEXT_FONT);
			if (titles[i] != null && titles[i].trim().length() >0) {
				rightLabel.setText(rightTitle);
			}
			else{
				rightLabel.setText("");
			}

			// STRINGS[0] to STRINGS[2] are the BorderLayout constraints of leftLabel, rightLabel
			// and label; index 0 puts each row first in the child order.
			labelBackground.add(leftLabel, STRINGS[0]);
			labelBackground.add(rightLabel, STRINGS[1]);
			labelBackground.add(label, STRINGS[2]);
			add(labelBackground, 0);	
		}
	}
	
	/**
	 * Touches only the center labels; rows past titles.length are cleared, e.g. two titles clear
	 * rows 2 and 3.
	 */
	protected void setLabelText(String[] titles) {
		int maxSmFiledLines = (titles.length > MAX_TEXT_LINES) ? MAX_TEXT_LINES
				: titles.length;
		for (int i = 0; i < maxSmFiledLines; i++) {
			JLabel label = getText()[i];
			if (titles[i] != null)
				label.setText(titles[i]);
			else
				label.setText("");
		}
		for (int i = maxSmFiledLines; i < MAX_TEXT_LINES; i++) {
			JLabel label = getText()[i];
			label.setText("");
		}
		repaint();
	}
	
	/**
	 * Unlike setSmallMode, rows within titles get the stored side texts even when their title is
	 * blank; rows past titles.length have all three labels cleared.
	 */
	protected void setLabelTextWithCheck(String[] titles) {
		int maxSmFiledLines = (titles.length > MAX_TEXT_LINES) ? MAX_TEXT_LINES
				: titles.length;
		for (int i = 0; i < maxSmFiledLines; i++) {
			JLabel label = getText()[i];
			if (titles[i] != null)
				label.setText(titles[i]);
			else
				label.setText("");
			//left label
			JLabel leftLabel = getLeftText()[i];
			leftLabel.setText(left);
			
			//right label
			JLabel rightLabel = getRightText()[i];
			rightLabel.setText(right);
		}
		for (int i = maxSmFiledLines; i < MAX_TEXT_LINES; i++) {
			JLabel label = getText()[i];
			label.setText("");
			
			JLabel leftLabel = getLeftText()[i];
			leftLabel.setText("");
			
			JLabel rightLabel = getRightText()[i];
			rightLabel.setText("");
		}
		repaint();
	}

	void newMessageCome() {

		Runnable animator = new Animator(this);
		this.blinker = new Thread(animator);
		blinker.start();
	}

	private void blink() {
		// Test-and-set: the first caller claims the blink and later callers return at once until
		// doBlink is restored below.
		synchronized (VDevicePagerView.this) {
			if (isDoBlink()) {
				setDoBlink(false);
			} else {
				return;
			}
		}
		int blinkCount = 0;
		try {
			// Four cycles of 200 ms highlighted and 300 ms transparent, about 2 seconds; the first
			// half recolours only unselected rows, so the selected row keeps its state.
			while (blinkCount < 4) {

				for (int i = 0; i < getTextLabelBackgroundPL().length; i++) {
					JPanel toggledLabel = getTextLabelBackgroundPL()[i];
					if (getSelectedLine() != i) {
						toggledLabel.setOpaque(true);
						toggledLabel.setBackground(TEXT_LABEL_REV_COLOR);
					}
				}
				setOpaque(true);
				setBackground(TEXT_LABEL_REV_COLOR);
				repaint();
				Thread.sleep(200);
				
				for (int i = 0; i < getTextLabelBackgroundPL().length; i++) {
					JPanel toggledLabel = getTextLabelBackgroundPL()[i];
					
					toggledLabel.setOpaque(false);
					toggledLabel.setBackground(TRANSPARENT_COLOR);					
				}
				setOpaque(false);
				setBackground(TRANSPARENT_COLOR);
				repaint();
				Thread.sleep(300);
				
				blinkCount++;				
			}
		} catch (Exception ex) {
			// An interrupted sleep or other exception ends the cycles early; it is logged and the
			// code below still runs, so doBlink is reset.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
		}
		synchronized (VDevicePagerView.this) {
			setDoBlink(true);
		}
		// The last half-cycle left every row transparent, so the selection highlight is redrawn.
		setSelectedColor();
	}
	/**
	 * Called by the row listener after the selection and its colour are updated; empty by default.
	 */
	protected void onMouseClicked(MouseEvent evt){
		
	}
	abstract VDevicePagerView upperClicked(ActionEvent evt);
	abstract VDevicePagerView lowerClicked(ActionEvent evt);
	abstract VDevicePagerView enterClicked(ActionEvent evt);
	abstract VDevicePagerView mainClicked(ActionEvent evt);
	abstract VDevicePagerView mainLeftClicked(ActionEvent evt);
	abstract VDevicePagerView mainRightClicked(ActionEvent evt);
	abstract VDevicePagerView checkClicked(ActionEvent evt);
	abstract void newMessage();
	abstract void showData();
	

	private JLabel[] getText() {
		return text;
	}

	private JPanel[] getTextLabelBackgroundPL() {
		return textLabelBackgroundPL;
	}
	private JLabel[] getLeftText() {
		return leftText;
	}
	private JLabel[] getRightText() {
		return rightText;
	}

	protected VDevicePagerDocument getDocument() {
		return document;
	}

	private boolean isDoBlink() {
		return doBlink;
	}

	private void setDoBlink(boolean doBlink) {
		this.doBlink = doBlink;
	}

	
	public VDevicePager getPager() {
		return pager;
	}

	public void setPager(VDevicePager pager) {
		this.pager = pager;
	}

	// Let the mouse listener and the blink runnable reach the private helpers.
	static void applySelectedColor(VDevicePagerView view) {
		view.setSelectedColor();
	}

	static void runBlink(VDevicePagerView view) {
		view.blink();
	}

	/**
	 * A one-character input has its character XORed with 0x31 first; other input passes through
	 * unchanged.
	 */
	private static char[] toCipherChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x31;
		}
		return chars;
	}

	/**
	 * XORs each character with one of five keys chosen by index mod 5, e.g. index 6 uses key 41,
	 * and returns the interned result.
	 */
	private static String decipher(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 17;
				break;
			case 1:
				key = 41;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The unchecked cast lets a checked Throwable escape without wrapping; the return type only
	 * lets callers write throw at the call site.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	

/**
 * Thread body started by newMessageCome: calls newMessage, then blink, and logs and prints any
 * Exception from either.
 */
static final class Animator implements Runnable {
	final VDevicePagerView view;

	// String constants are kept scrambled and decoded once at class load.
	private static final String[] STRINGS = {
			decipher(toCipherChars("")),
			decipher(toCipherChars(""))
	};

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	Animator(VDevicePagerView view) {
		super();
		this.view = view;
	}

	public void run() {
		try {
			view.newMessage();
			VDevicePagerView.runBlink(view);
		} catch (Exception ex) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
			ex.printStackTrace();
		}
	}

	static {
		try {
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
			ajc$tjp_0 = factory.makeESJP(decipher(toCipherChars("")),
					factory.makeMethodSig("", decipher(toCipherChars("")), STRINGS[0], "", "", "",
							decipher(toCipherChars(""))), 299);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static char[] toCipherChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x19;
		}
		return chars;
	}

	/**
	 * Same scheme with this class's keys, e.g. index 8 gives 8 mod 5 = 3 and key 45.
	 */
	private static String decipher(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 45;
				break;
			default:
				key = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

static class TextLabelMouseListener extends MouseAdapter {
	private int fieldIndex = 0;
	private int totalFileds =4;
	final VDevicePagerView view;
	TextLabelMouseListener(VDevicePagerView view) {
		super();
		this.view = view;
	}
	/**
	 * Updates the selection before calling onMouseClicked, so the hook sees the new row and its
	 * highlight.
	 */
	public void mouseClicked(MouseEvent evt) {
		view.setSelectedLine(getFieldIndex(),getTotalFileds());
		VDevicePagerView.applySelectedColor(view);
		view.onMouseClicked(evt);
		
	}
	
	private int getFieldIndex() {
		return fieldIndex;
	}

	void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
	
	private int getTotalFileds() {
		return totalFileds;
	}
	void setTotalFileds(int totalFileds) {
		this.totalFileds = totalFileds;
	}
	
}
}
