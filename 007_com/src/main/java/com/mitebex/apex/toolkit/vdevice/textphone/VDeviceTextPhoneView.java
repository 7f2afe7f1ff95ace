package com.mitebex.apex.toolkit.vdevice.textphone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * <p>
 * Base screen panel of the virtual text phone. Subclasses define how the
 * screen reacts to the phone's buttons and how new messages are shown.
 * </p>
 */
public abstract class VDeviceTextPhoneView extends JPanel {

    // Strings are stored encoded and decoded when the class is loaded.
    private static final String[] STRINGS = {
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")) };

    public static final int MAX_TEXT_LINES = 4;
    public static final int MAX_TEXT_COLUMNS = 16;
    public static int z = 0;
    public static final int TEXT_AREA_WIDTH = 100;
    public static final int TEXT_AREA_HEIGHT = 72;
    public static final int TEXT_AREA_X = 28;
    public static final int TEXT_AREA_Y = 78;

    private static final int TEXT_MARGINE_X = 0;
    private static final int TEXT_MARGINE_Y = 0;

    private static final int TEXT_PANEL_SMODE_X = 0;
	private static final int[] TEXT_PANEL_SMODE_Y = new int[MAX_TEXT_LINES];
	    
    private static final int TEXT_PANEL_SMODE_WIDTH = 100;
    private static final int TEXT_PANEL_SMODE_HEIGH = 18;

    private static final int TEXT_AREA_HEIGH = (TEXT_PANEL_SMODE_HEIGH * 3);

    static {
        for (int i = 0, j = TEXT_MARGINE_Y; i < MAX_TEXT_LINES; j += TEXT_PANEL_SMODE_HEIGH, i++) {
            TEXT_PANEL_SMODE_Y[i] = j;
        }
    }

    private JLabel text[] = new JLabel[MAX_TEXT_LINES]; // Text label content

    private JLabel leftText[] = new JLabel[MAX_TEXT_LINES];

    private JLabel rightText[] = new JLabel[MAX_TEXT_LINES];

    private JPanel textLabelBackgroundPL[] = new JPanel[MAX_TEXT_LINES]; // Text label background content

    private JTextField textFields[] = new JTextField[MAX_TEXT_LINES];

    private JTextArea textArea = new JTextArea();

    private JLabel promptLabel[]; // left and right prompt labels
    
    private static final Color TEXT_LABEL_REV_COLOR = new Color(15308410);

    private static final Color TEXT_LABEL_SELECT_COLOR = new Color(12092939);

    public static final Color TRANSPARENT_COLOR = new Color(255, 255, 255, 100);

    public static final Font TEXT_FONT = new Font(STRINGS[4], Font.PLAIN, 10);

    public static final int DEFAULT_NON_SELECTED_LINE = -4;

    private int selectedLine = DEFAULT_NON_SELECTED_LINE;

    VDeviceTextPhoneDocument document;

    private Thread blinker;

    private boolean doBlink = true;
    /**
     * which phone this screen belongs to
     */
    private VDeviceTextPhone phone;
    /**
     * Initial all required vars.
     * 
     */
    VDeviceTextPhoneView() {
        for (int i = 0; i < MAX_TEXT_LINES; i++) {
            // initialize background panels.
            textLabelBackgroundPL[i] = new JPanel();
        }
        for (int i = 0; i < MAX_TEXT_LINES; i++) {
            // initialize Character label.
            text[i] = new JLabel();
            leftText[i] = new JLabel();
            rightText[i] = new JLabel();
            textFields[i] = new JTextField(MAX_TEXT_COLUMNS);
            textFields[i].setBorder(null);
            textFields[i].setBackground(TRANSPARENT_COLOR);
            textFields[i].setOpaque(false);
            textFields[i].setFont(TEXT_FONT);
        }
    }

    /**
     * Initial.
     * 
     * @param promptLabel
     */
    void intialize(VDeviceTextPhoneDocument document, JLabel promptLabel[]) {
        this.document = document;
        this.promptLabel = promptLabel;
        setBounds(new Rectangle(TEXT_AREA_X, TEXT_AREA_Y, TEXT_AREA_WIDTH,
                TEXT_AREA_HEIGHT));
        setOpaque(false);
        setLayout(null);
    }

    /**
     * Starts a thread that fills in the new message and then blinks the
     * screen.
     */
    void newMessageCome() {
        blinker = new Thread(new Runnable() {
            public void run() {
                try {
                    newMessage();
                    blink();
                } catch (Exception e) {
                    // logged by the ExceptionLogging aspect
                    e.printStackTrace();
                }
            }
        });
        blinker.start();
    }

    protected int getSelectedLine() {
        return selectedLine;
    }

    /**
     * set value for selectedLine. eg,upperBTClick will set value to
     * selectedLin so does the lowerBTClick
     * 
     * @param anInt
     *            value for selectedLine
     */
    protected void setSelectedLine(int anInt, int totalLines) {
        if (anInt >= totalLines)
            selectedLine = 0;
        else if (anInt < 0)
            selectedLine = totalLines - 1;
        else

            selectedLine = anInt;
    }

    /**
     * set cursor color for selectedLine.
     */
    private void setSelectedColor() {
        for (int i = 0; i < MAX_TEXT_LINES; i++) {
            JPanel label = getTextLabelBackgroundPL()[i];

            if (getSelectedLine() != i) {
                label.setOpaque(false);
                label.setBackground(TRANSPARENT_COLOR);

            } else {
                label.setOpaque(true);
                label.setBackground(TEXT_LABEL_SELECT_COLOR);

            }
        }
    }

    /**
     * action method of the upBT
     * 
     * @param totalLine --
     *            total number of lines on current screen
     */
    protected void setUpperBTClickLabelColor(int totalLine) {
        if (getSelectedLine() == DEFAULT_NON_SELECTED_LINE) {
            // set selectedLine value to the value of last field on current
            // screen
            setSelectedLine(totalLine - 1, totalLine);
        } else {
            setSelectedLine(getSelectedLine() - 1, totalLine);
        }
        setSelectedColor();
    }

    /**
     * action method of the lowerBT
     * 
     * @param totalLine --
     *            total number of lines on current screen
     */
    protected void setLowerBTClickLabelColor(int totalLine) {
        if (getSelectedLine() == DEFAULT_NON_SELECTED_LINE) {
            setSelectedLine(0, totalLine);
        } else {
            setSelectedLine(getSelectedLine() + 1, totalLine);
        }
        setSelectedColor();
    }

    protected void setInitialLabelColor() {
        selectedLine = 0;
        setSelectedColor();

    }

    protected void cleanSelectedLine() {
        selectedLine = DEFAULT_NON_SELECTED_LINE;
        setSelectedColor();
    }

    /**
     * add mouse click listener for all fields on current screen
     * 
     * @param totalLine --
     *            total number of lines on current screen
     */
    protected void addMouseListener(int totalLine) {
        int numOfFieldsToAddListener = totalLine < MAX_TEXT_LINES ? totalLine
                : MAX_TEXT_LINES;
        for (int i = 0; i < numOfFieldsToAddListener; i++) {
            TextLabelMouseListener mouseLitener = new TextLabelMouseListener();
            mouseLitener.setTotalFileds(totalLine);
            mouseLitener.setFieldIndex(i);
            textLabelBackgroundPL[i].addMouseListener(mouseLitener);
        }
    }

    /**
     * Small mode: up to four label rows, each with a left, a center and a
     * right text.
     *  
     */
    protected void setSmallMode(String leftText, String content[],
            String rightText, int alignment) {
        this.removeAll();

        int contentLength = content.length > MAX_TEXT_LINES ? MAX_TEXT_LINES
                : content.length;

        for (int i = 0; i < contentLength; i++) {

            JPanel tL = getTextLabelBackgroundPL()[i];

            tL.setLayout(new BorderLayout());
            tL.setBounds(new Rectangle(TEXT_PANEL_SMODE_X,
                    TEXT_PANEL_SMODE_Y[i], TEXT_PANEL_SMODE_WIDTH,
                    TEXT_PANEL_SMODE_HEIGH));
            tL.setOpaque(false);

            JLabel subTextLabel = getText()[i];
            subTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            subTextLabel.setVerticalTextPosition(SwingConstants.CENTER);
            subTextLabel.setHorizontalAlignment(alignment);
            subTextLabel.setFont(TEXT_FONT);
            if (content[i] != null) {
                subTextLabel.setText(content[i]);
            }

            JLabel leftTextLabel = getLeftText()[i];
            leftTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            leftTextLabel.setVerticalTextPosition(SwingConstants.CENTER);
            leftTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
            leftTextLabel.setFont(TEXT_FONT);
            leftTextLabel.setText(leftText);

            JLabel rightTextLabel = getRightText()[i];
            rightTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            rightTextLabel.setVerticalTextPosition(SwingConstants.CENTER);
            rightTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
            rightTextLabel.setFont(TEXT_FONT);
            rightTextLabel.setText(rightText);

            tL.add(leftTextLabel, STRINGS[1]);
            tL.add(rightTextLabel, STRINGS[2]);
            tL.add(subTextLabel, STRINGS[0]);

            add(tL, 0);
        }
    }

    /**
     * Text field mode: one text field per row; the first row is read-only.
     *  
     */
    protected void setTextFieldMode(String[] content, int alignment) {
        this.removeAll();
        int contentLength = content.length > MAX_TEXT_LINES ? MAX_TEXT_LINES
                : content.length;

        for (int i = 0; i < contentLength; i++) {

            JPanel panel = getTextLabelBackgroundPL()[i];

            panel.setLayout(new BorderLayout());
            panel.setBounds(new Rectangle(TEXT_PANEL_SMODE_X,
                    TEXT_PANEL_SMODE_Y[i], TEXT_PANEL_SMODE_WIDTH,
                    TEXT_PANEL_SMODE_HEIGH));
            panel.setOpaque(false);

            JTextField txtField = getTextFields()[i];
            if (i == 0) {
                txtField.setEditable(false);
            } else {
                txtField.setEditable(true);
            }
            txtField.setHorizontalAlignment(alignment);
            txtField.setFont(TEXT_FONT);
            txtField.setColumns(MAX_TEXT_COLUMNS);
            txtField.setAutoscrolls(false);

            if (content[i] != null) {
                txtField.setText(content[i]);
            }

            //add the field to current screen
            panel.add(txtField, STRINGS[0]);
            this.add(panel, 0);
        }
        getTextFields()[1].requestFocusInWindow();
    }

    /**
     * Display chat history before the input TextField displays
     * @param centralText The content of the first row
     * @param multiLineText The content of the following parts which display on a textArea
     */
    protected void setTextAreaMode(String centralText, String multiLineText) {
        this.removeAll();

        //display the centralText in the first row
        JPanel panel = getTextLabelBackgroundPL()[0];
        panel.setLayout(new BorderLayout());
        panel.setBounds(new Rectangle(TEXT_PANEL_SMODE_X,
                TEXT_PANEL_SMODE_Y[0], TEXT_PANEL_SMODE_WIDTH,
                TEXT_PANEL_SMODE_HEIGH));
        panel.setOpaque(false);

        JLabel subTextLabel = new JLabel();
        subTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        subTextLabel.setVerticalTextPosition(SwingConstants.CENTER);
        subTextLabel.setHorizontalAlignment(SwingConstants.LEADING);
        subTextLabel.setFont(TEXT_FONT);
        subTextLabel.setText(centralText);
        
        panel.add(subTextLabel);
        this.add(panel, 0);

        //display the multiLineText in a textArea.
        JTextArea txtArea = getTextArea();
        txtArea.setColumns(MAX_TEXT_COLUMNS);
        txtArea.setRows(MAX_TEXT_LINES - 1);
        txtArea.setAutoscrolls(true);
        txtArea.setBorder(null);
        txtArea.setBackground(TRANSPARENT_COLOR);
        txtArea.setOpaque(false);
        txtArea.setFont(TEXT_FONT);
        txtArea.setLineWrap(true);
        txtArea.setWrapStyleWord(true);

        JScrollPane pane = new JScrollPane(txtArea);
        pane.setBounds(new Rectangle(TEXT_PANEL_SMODE_X,
                TEXT_PANEL_SMODE_Y[1], TEXT_PANEL_SMODE_WIDTH,
                TEXT_AREA_HEIGH));
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(null);

        txtArea.setText(multiLineText);
        this.add(pane, 0);
    }

    /**
     * set content for jlabels of the current screen
     * @param content The content for the displayable row (label).
     */
    protected void setLabelText(String[] content) {
        int contentLength = content.length > MAX_TEXT_LINES ? MAX_TEXT_LINES
                : content.length;

        for (int i = 0; i < contentLength; i++) {
            JLabel subTextLabel = getText()[i];

            if (content[i] != null) {
                subTextLabel.setText(content[i]);
            } else {
                subTextLabel.setText("");
            }
        }

        //clear the contents of rows without data if exist in the current screen
        for (int i = contentLength; i < MAX_TEXT_LINES; i++) {
            JLabel subTextLabel = getText()[i];
            subTextLabel.setText("");
        }
    }

    /**
     * set content for jTextField of the current screen
     * @param content The content for the displayable row (label).
     */
    protected void setTextFieldText(String[] content) {
        int contentLength = content.length > MAX_TEXT_LINES ? MAX_TEXT_LINES
                : content.length;

        for (int i = 0; i < contentLength; i++) {
            JTextField subTextField = getTextFields()[i];

            if (content[i] != null) {
                subTextField.setText(content[i]);
            } else {
                subTextField.setText("");
            }
        }

        //clear the contents of rows without data if exist in the current screen
        for (int i = contentLength; i < MAX_TEXT_LINES; i++) {
            JTextField subTextField = getTextFields()[i];
            subTextField.setText("");
        }
    }

    /**
     * 
     * @param content The content for the displayable row (label).
     */
    protected void setTextAreaText(String[] content) {
        int contentLength = content.length > MAX_TEXT_LINES ? MAX_TEXT_LINES
                : content.length;

        JTextArea textArea = getTextArea();
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < contentLength; i++) {
            if (content[i] != null) {
                strBuf.append(content[i]);
            } else {
                strBuf.append("");
            }
        }
        textArea.setText(strBuf.toString());
    }

    /**
     * Blinks the screen three times to show a new message.
     *  
     */
    private void blink() {

        synchronized (this) {
            if (isDoBlink())
                setDoBlink(false);
            else
                return;
        }

        try {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < getTextLabelBackgroundPL().length; j++) {
                    JPanel tL = getTextLabelBackgroundPL()[j];
                    tL.setOpaque(true);
                    tL.setBackground(TEXT_LABEL_REV_COLOR);
                }

                setOpaque(true);
                setBackground(TEXT_LABEL_REV_COLOR);
                Thread.sleep(200);
                for (int j = 0; j < getTextLabelBackgroundPL().length; j++) {
                    JPanel tL = getTextLabelBackgroundPL()[j];
                    tL.setOpaque(false);
                    tL.setBackground(TRANSPARENT_COLOR);
                }
                setOpaque(false);
                setBackground(null);
                Thread.sleep(300);
            }
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
        }

        synchronized (this) {
            setDoBlink(true);
        }

        // after blinking : set current id to selected.
        setSelectedColor();
    }

    // ------------------
    // Listeners
    // ------------------

    /**
     * Selects the line whose background panel was clicked.
     *  
     */
    class TextLabelMouseListener extends MouseAdapter {

        private int fieldIndex = 0; //the index number of the JPanle

        private int totalFields = MAX_TEXT_LINES; //total number of the JPanels

        public void mouseClicked(MouseEvent e) {
            int index = getFieldIndex();
            //resume the selectedLine
            setSelectedLine(index, getTotalFileds());
            setSelectedColor();
            onMouseClicked(e);
        }

        private int getFieldIndex() {
            return fieldIndex;
        }

        void setFieldIndex(int fieldIndex) {
            this.fieldIndex = fieldIndex;
        }

        private int getTotalFileds() {
            return totalFields;
        }

        void setTotalFileds(int totalFields) {
            this.totalFields = totalFields;
        }
    }

    /**
     * Activate event for click at the message window.
     */
    protected void onMouseClicked(MouseEvent e) {
    }

    /**
     * Hook called after the view has been added; does nothing by default.
     */
    public void afterAdded() {
    }

    /**
     * Handles a click on the upper button.
     * 
     * @return VDeviceTextPhoneView
     */
    abstract VDeviceTextPhoneView upperClicked(ActionEvent e);

    abstract VDeviceTextPhoneView lowerClicked(ActionEvent e);

    abstract VDeviceTextPhoneView enterClicked(ActionEvent e);

    abstract VDeviceTextPhoneView mainClicked(ActionEvent e);

    abstract VDeviceTextPhoneView mainLeftClicked(ActionEvent e);

    abstract VDeviceTextPhoneView mainRightClicked(ActionEvent e);

    abstract VDeviceTextPhoneView checkClicked(ActionEvent e);

    /**
     * Fills in the display for a new message.
     *  
     */
    abstract void newMessage();

    abstract void showData();

    /**
     * @return Returns the document.
     */
    protected VDeviceTextPhoneDocument getDocument() {
        return document;
    }

    private JLabel[] getText() {
        return this.text;
    }

    private JPanel[] getTextLabelBackgroundPL() {
        return this.textLabelBackgroundPL;
    }

    private JLabel[] getLeftText() {
        return this.leftText;
    }

    private JLabel[] getRightText() {
        return this.rightText;
    }
    
    protected JTextField[] getTextFields() {
        return this.textFields;
    }

    protected JTextArea getTextArea() {
        return this.textArea;
    }

    private boolean isDoBlink() {
        return this.doBlink;
    }

    private void setDoBlink(boolean doBlink) {
        this.doBlink = doBlink;
    }

    /**
     * @return Returns the phone.
     */
    public VDeviceTextPhone getPhone() {
        return phone;
    }

    /**
     * @param phone
     *            The phone to set.
     */
    public void setPhone(VDeviceTextPhone phone) {
        this.phone = phone;
    }
    
    public void setLeftPromptText(String text) {
        if (promptLabel != null && promptLabel[0] != null) {
            promptLabel[0].setText(text);
        }
    }
    
    public void setRightPromptText(String text) {
        if (promptLabel != null && promptLabel[1] != null) {
            promptLabel[1].setText(text);
        }
    }

    // First step of decoding a stored string.
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    // Second step of decoding a stored string.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 118;
                break;
            case 1:
                key = 44;
                break;
            case 2:
                key = 58;
                break;
            case 3:
                key = 43;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
