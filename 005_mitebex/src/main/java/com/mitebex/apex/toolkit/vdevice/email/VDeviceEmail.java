package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.AbstractVirtualDevice;
import com.mitebex.apex.toolkit.vdevice.VDeviceDocument;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.apex.toolkit.vdevice.VDeviceMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * <p>This class is the frame to show e-mail inbox. This frame shows e-mails received on the virtual device.</p>
 */
public class VDeviceEmail extends AbstractVirtualDevice {


    private static final long serialVersionUID = 985201316420954669L;
    private static final int TOOLBAR_HIGH = 39;
    private static final int TOOLBAR_BUTTON_WIDTH = 35;
    private JPanel lowPane = new JPanel();
    private JLabel statusBar = new JLabel();
    private BorderLayout layoutMain = new BorderLayout();
    private JDesktopPane deskTopPN = new JDesktopPane();
    private JButton shortCutBT = new JButton();
    private JButton replyBT = new JButton();
    private JButton deleteBT = new JButton();
    private JButton deleteAllBT = new JButton();
    private JPanel toolBar = new JPanel();
    private VDeviceEmailList emailList;
    private JTextArea messageTA = new JTextArea();
    private static final int DEFAULT_RIGHT_PANEL_WITH = 200;
    private int toolbarButtonIndex;
    private ImageIcon replyIM = new ImageIcon(VDeviceMain.class.getResource(strings[6]));
    private ImageIcon deleteIM = new ImageIcon(VDeviceMain.class.getResource(strings[8]));
    private ImageIcon deleteAllIM = new ImageIcon(VDeviceMain.class.getResource(strings[7]));

    public static boolean guardEnabled;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * <p>De-initialize this object and put its internal resources free.</p>
     */
    public void close() {
        dispose();
    }

    /**
     * <p>Used to set the status text into the status bar of this frame.</p>
     *
     * @param status the text to be set into the status bar.
     */
    void setStatus(String status) {
        getStatusBar().setText(strings[0] + status);
    }

    void removeComponentFromDesktop(Component com) {
        Component[] coms = getDeskTopPN().getComponents();
        for (int i = 0; i < coms.length; i++) {
            if (coms[i] == com) {
                getDeskTopPN().remove(com);
            }
        }
    }

    /**
     * <p>Used to redraw this frame.</p>
     */
    void redraw() {
        getContentPane().invalidate();
        getContentPane().validate();
        getContentPane().repaint();
        getEmailList().redraw();
    }

    /**
     * <p>Reset this frame.</p>
     */
    void reset() {
        getMessageTA().setText("");
        redraw();
    }

    /**
     * <p>Set current e-mail text into this frame.</p>
     *
     * @param text the text of e-mail to be showed on this frame.
     */
    void setMessage(String text) {
        getMessageTA().setText(text);
    }

    /**
     * <p>Be called when the frame has been resized.</p>
     *
     * @param evt the resize event.
     */
    void frameResizedPerformed(java.awt.event.ComponentEvent evt) {
        Dimension size = getDeskTopPN().getSize();
        Component[] coms = getDeskTopPN().getComponents();
        for (int i = 0; i < coms.length; i++) {
            if (coms[i] instanceof JPanel) {
                ((JPanel) coms[i]).setSize(size);
                ((JPanel) coms[i]).invalidate();
                ((JPanel) coms[i]).validate();
                ((JPanel) coms[i]).repaint();
            }
        }
        size.height -= TOOLBAR_HIGH;

        getEmailList().setLocation(0, TOOLBAR_HIGH);
        getEmailList().setSize(size);
        getEmailList().invalidate();
        getEmailList().validate();
        getEmailList().repaint();
    }

    // Called when the window closes; removes the document.
    private void windowClosePerformed(java.awt.event.WindowEvent evt) {
        if (getDocument() != null) {
            getDocument().remove();
        }
    }

    void replyBTActionPerformed(java.awt.event.ActionEvent evt) {
        getEmailList().replySelectedEmail(this);
    }

    void deleteBTActionPerformed(java.awt.event.ActionEvent evt) {
        getEmailList().deleteSelectedEmail();
        getMessageTA().setText("");
        redraw();
    }

    void deleteAllBTActionPerformed(java.awt.event.ActionEvent evt) {
        getEmailList().deleteAllEmail();
        getMessageTA().setText("");
        redraw();
    }

    /**
     * <p>Be called when this virtual device has been chosen to show.</p>
     */
    public void refresh() {
    }

    public void newMessageArrived() {
        SwingUtilities.invokeLater(new RedrawTask(this));
    }

    public void initialize(VDeviceDocument document) {
        setDocument(document);
        setEmailList(new VDeviceEmailList(getEmailListDocument()));
        getEmailList().setEmail(this);
        getContentPane().setLayout(getLayoutMain());
        setSize(new Dimension(872, 520));
        setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_TITLE));
        getStatusBar().setRequestFocusEnabled(false);
        getStatusBar().setMinimumSize(new Dimension(230, 16));
        getStatusBar().setPreferredSize(new Dimension(120, 20));
        getStatusBar().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.STATUS));
        getStatusBar().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        getLowPane().setRequestFocusEnabled(false);
        getLowPane().setMaximumSize(new Dimension(200, 1024));
        getLowPane().setPreferredSize(new Dimension(DEFAULT_RIGHT_PANEL_WITH, 1024));
        getLowPane().setLayout(new BorderLayout());
        getShortCutBT().setFont(new Font(strings[5], Font.PLAIN, 12));
        getShortCutBT().setFocusPainted(false);
        getShortCutBT().setEnabled(true);
        getShortCutBT().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_MESSAGE));
        getLowPane().add(getShortCutBT(), strings[3]);
        getMessageTA().setLineWrap(true);
        getMessageTA().setWrapStyleWord(true);
        getMessageTA().setEditable(false);
        getLowPane().add(getMessageTA(), strings[2]);
        getToolBar().setPreferredSize(new Dimension(DEFAULT_RIGHT_PANEL_WITH * 2 + 100, TOOLBAR_HIGH));
        getToolBar().setLayout(null);
        getToolBar().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        getReplyBT().setIcon(replyIM);
        getReplyBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_REPLY));
        getReplyBT().setBorderPainted(false);
        getReplyBT().addActionListener(new ReplyAction(this));
        addButton2ToolBar(getReplyBT());
        getDeleteBT().setIcon(deleteIM);
        getDeleteBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_DELETE));
        getDeleteBT().setBorderPainted(false);
        getDeleteBT().addActionListener(new DeleteAction(this));
        addButton2ToolBar(getDeleteBT());
        getDeleteAllBT().setIcon(deleteAllIM);
        getDeleteAllBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_DELETE_ALL));
        getDeleteAllBT().setBorderPainted(false);
        getDeleteAllBT().addActionListener(new DeleteAllAction(this));
        addButton2ToolBar(getDeleteAllBT());
        Dimension size = getSize();
        size.width -= DEFAULT_RIGHT_PANEL_WITH + 8;
        size.height -= TOOLBAR_HIGH;
        getEmailList().setLocation(0, TOOLBAR_HIGH);
        getEmailList().setSize(size);
        getEmailList().setVisible(true);
        getEmailList().setDocument(getEmailListDocument());
        getEmailList().setEmailMainFrame(this);
        setIconImage(getFrameIcon().getImage());
        getContentPane().add(getStatusBar(), strings[1]);
        getContentPane().add(getEmailList(), strings[2]);
        getContentPane().add(getLowPane(), strings[4]);
        getContentPane().add(getToolBar(), strings[3]);
        getDeskTopPN().setFont(new Font(strings[5], Font.PLAIN, 11));
        getDeskTopPN().setAutoscrolls(true);
        getContentPane().add(getDeskTopPN(), strings[2]);
        getDeskTopPN().setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
        getLowPane().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        this.addComponentListener(new ResizeListener(this));
        this.addWindowListener(new WindowCloseListener(this));
        setNewLocation(200, 300);
        setVisible(true);
    }

    // Method for data maintenance between document and view.
    public VDeviceEmailDocument getEmailListDocument() {
        return (VDeviceEmailDocument) getDocument();
    }

    // Adds a button to the next free slot of the toolbar.
    private void addButton2ToolBar(JButton button) {
        button.setFocusPainted(false);
        button.addMouseListener(new ToolbarButtonMouseListener(this, button));
        button.setBounds(toolbarButtonIndex++ * TOOLBAR_BUTTON_WIDTH, 2, TOOLBAR_BUTTON_WIDTH, TOOLBAR_HIGH);
        getToolBar().add(button);
        button.setVisible(true);
    }

    /**
     * Gets the field of desktop
     *
     * @return the desktop of this view.
     */
    private JDesktopPane getDeskTopPN() {
        return deskTopPN;
    }

    /**
     * Gets the field of main layout.
     *
     * @return the main layout of this frame.
     */
    private BorderLayout getLayoutMain() {
        return layoutMain;
    }

    /**
     * Gets the field of low panel.
     *
     * @return the low pane to show current operated e-mail.
     */
    private JPanel getLowPane() {
        return lowPane;
    }

    /**
     * Gets the field of shortcuts.
     *
     * @return the shortcut button.
     */
    private JButton getShortCutBT() {
        return shortCutBT;
    }

    /**
     * Gets the field of status bar.
     *
     * @return the status bar label.
     */
    private JLabel getStatusBar() {
        return statusBar;
    }

    /**
     * Gets the field of e-mail list.
     *
     * @return the panel showing e-mail list.
     */
    private VDeviceEmailList getEmailList() {
        return emailList;
    }

    /**
     * Sets the VDeviceEmailList object which is used to show e-mails.
     *
     * @param emailList the VDeviceEmailList object which is used to show e-mails.
     */
    private void setEmailList(VDeviceEmailList emailList) {
        this.emailList = emailList;
    }

    /**
     * Gets the field of tool bar.
     *
     * @return the tool bar panel.
     */
    private JPanel getToolBar() {
        return toolBar;
    }

    /**
     * Gets the button used to delete one e-mail.
     *
     * @return the delete button to delete one e-mail.
     */
    private JButton getDeleteBT() {
        return deleteBT;
    }

    /**
     * Gets the button used to reply current click e-mail.
     *
     * @return the reply button to reply current e-mail.
     */
    private JButton getReplyBT() {
        return replyBT;
    }

    /**
     * Gets the field of message text area.
     *
     * @return the text area to show e-mail message.
     */
    public JTextArea getMessageTA() {
        return messageTA;
    }

    /**
     * Gets the button to delete all e-mails.
     *
     * @return the delete button to delete all e-mails.
     */
    private JButton getDeleteAllBT() {
        return deleteAllBT;
    }

    // Lets the window listener reach the private close handler.
    static void callWindowClosePerformed(VDeviceEmail email, java.awt.event.WindowEvent evt) {
        email.windowClosePerformed(evt);
    }
}
