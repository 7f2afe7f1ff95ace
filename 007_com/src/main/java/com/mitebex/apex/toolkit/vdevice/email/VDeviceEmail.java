/*
 * Builds and runs the Swing window of a virtual email device: a status bar, a toolbar of three
 * icon buttons, the email list and a lower pane with a read-only message area. initialize must run
 * first; it stores the document, builds a VDeviceEmailList over it, links the list back to this
 * frame, lays out the content pane and shows the window. The toolbar buttons call the list's reply
 * and delete operations, and the delete buttons then clear the message area and redraw. Resizes
 * refit the list below the toolbar, and newMessageArrived queues a redraw on the Swing event
 * thread.
 */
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * VDeviceEmail is a virtual device used as tool to show an email client view
 * of all notification send to a client console.
 */

@SuppressWarnings("serial")
public class VDeviceEmail extends AbstractVirtualDevice {

	private static final long serialVersionUID = 985201316420954669L;
        
        /**
         * Height in pixels of the toolbar strip; the email list is placed at this y offset and
         * made this much shorter, both in initialize and on every resize.
         */
        private static final int TOOLBAR_HIGH = 39;        
        /**
         * Width of one toolbar slot; addButton2ToolBar places buttons side by side at multiples of
         * this width.
         */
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
        /**
         * Stays null until initialize creates it, so every method that reaches the list through
         * getEmailList assumes initialize has already run.
         */
        private VDeviceEmailList emailList;
        private JTextArea messageTA = new JTextArea();
        /**
         * Fixed width of the lower pane, also subtracted from the frame width when the list's
         * first size is computed.
         */
        private static final int DEFAULT_RIGHT_PANEL_WITH = 200;
        
        /**
         * Index of the next free toolbar slot, raised by one for each button added, so buttons
         * appear in the order they are added.
         */
        private int toolbarButtonIndex = 0;                

        private ImageIcon replyIM = new ImageIcon(VDeviceMain.class.getResource(strings[5]));//$NON-NLS-1$
        private ImageIcon deleteIM = new ImageIcon(VDeviceMain.class.getResource(strings[6]));//$NON-NLS-1$
        private ImageIcon deleteAllIM = new ImageIcon(VDeviceMain.class.getResource(strings[7]));//$NON-NLS-1$

        public static boolean z;

    /**
     * setDocument has to come before getEmailListDocument, because that getter casts whatever
     * document is stored; the list gets the document twice, once in its constructor and again
     * through setDocument further down.
     */
    public void initialize(VDeviceDocument doc) 
    {
        setDocument(doc);             
        setEmailList(new VDeviceEmailList(getEmailListDocument()));           
        getEmailList().setEmail(this);
        getContentPane().setLayout(getLayoutMain());
        setSize(new Dimension(872, 520));
        
        setTitle(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_TITLE,new Object[]{}));//$NON-NLS-1$
        
        getStatusBar().setRequestFocusEnabled(false);
        getStatusBar().setMinimumSize(new Dimension(230, 16));
        getStatusBar().setPreferredSize(new Dimension(120, 20));
        getStatusBar().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.STATUS,new Object[]{}));//$NON-NLS-1$
        getStatusBar().setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
        
        getLowPane().setRequestFocusEnabled(false);
        getLowPane().setMaximumSize(new Dimension(DEFAULT_RIGHT_PANEL_WITH,1024));
        getLowPane().setPreferredSize(new Dimension(DEFAULT_RIGHT_PANEL_WITH, 1024));
        getLowPane().setLayout(new BorderLayout());
        getShortCutBT().setFont(new Font(strings[4], 0, 12));//$NON-NLS-1$
        getShortCutBT().setFocusPainted(false);
        getShortCutBT().setEnabled(true);
        getShortCutBT().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_MESSAGE,new Object[]{}));//$NON-NLS-1$
                
        
        
        getLowPane().add(getShortCutBT(), strings[1]);//$NON-NLS-1$
        getMessageTA().setLineWrap(true);
        getMessageTA().setWrapStyleWord(true);
        getMessageTA().setEditable(false);
        getLowPane().add(getMessageTA(), strings[3]);//$NON-NLS-1$
        
        getToolBar().setPreferredSize(new Dimension(500, 39));
		// With no layout manager, the bounds that addButton2ToolBar sets on each button are its
		// final position and size.
		getToolBar().setLayout(null);
		getToolBar().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		

        getReplyBT().setIcon(replyIM);//$NON-NLS-1$
        getReplyBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_REPLY,new Object[]{}));//$NON-NLS-1$
        getReplyBT().setBorderPainted(false);
        getReplyBT().addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent actionEvent) {
                replyBTActionPerformed(actionEvent);
            }
        });
        addButton2ToolBar(getReplyBT());

        getDeleteBT().setIcon(deleteIM);//$NON-NLS-1$
        getDeleteBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_DELETE,new Object[]{}));//$NON-NLS-1$
        getDeleteBT().setBorderPainted(false);
        getDeleteBT().addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent actionEvent) {
                deleteBTActionPerformed(actionEvent);
            }
        });
        addButton2ToolBar(getDeleteBT());

        getDeleteAllBT().setIcon(deleteAllIM);//$NON-NLS-1$
        getDeleteAllBT().setToolTipText(VDeviceLogDispatcher.getInstance().logString(LogMessages.VEMAIL_DELETE_ALL,new Object[]{}));//$NON-NLS-1$
        getDeleteAllBT().setBorderPainted(false);
        getDeleteAllBT().addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent actionEvent) {
                deleteAllBTActionPerformed(actionEvent);
            }
        });
        addButton2ToolBar(getDeleteAllBT());

        // getSize returns a new Dimension, so changing it leaves the frame alone; with the 872 by
        // 520 frame set above, the list gets 872 - 200 - 8 = 664 wide and 520 - 39 = 481 high.
        Dimension dim = getSize();        
        dim.width = dim.width - DEFAULT_RIGHT_PANEL_WITH - 8;
        dim.height -= TOOLBAR_HIGH;        
        getEmailList().setLocation(0,TOOLBAR_HIGH);
        getEmailList().setSize(dim);
        getEmailList().setVisible(true);
        getEmailList().setDocument(getEmailListDocument());
        getEmailList().setEmailMainFrame(this);
        
        setIconImage(getFrameIcon().getImage());
        
        getContentPane().add(getStatusBar(), strings[0]);//$NON-NLS-1$
        getContentPane().add(getEmailList(), strings[3]);//$NON-NLS-1$
        getContentPane().add(getLowPane(), strings[2]);//$NON-NLS-1$
        getContentPane().add(getToolBar(), strings[1]);//$NON-NLS-1$
        
        getDeskTopPN().setFont(new Font(strings[4], 0, 11));//$NON-NLS-1$
        getDeskTopPN().setAutoscrolls(true);
        
        getContentPane().add(getDeskTopPN(), strings[3]);//$NON-NLS-1$
        
        getDeskTopPN().setDragMode(javax.swing.JDesktopPane.OUTLINE_DRAG_MODE);        
        
        getLowPane().setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
        
        // Every resize of the frame refits the desktop children and the email list through
        // frameResizedPerformed.
        addComponentListener(new ComponentAdapter() 
        {
            public void componentResized(ComponentEvent componentEvent) {
                frameResizedPerformed(componentEvent);
            }
        });

        // Closing the window only removes the document here; disposing the frame is left to close.
        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent windowEvent) {
                windowClosePerformed(windowEvent);
            }
        });
        setNewLocation(200,300);

        setVisible(true);
        if(z)
		 	AbstractVirtualDevice.z++;
    }
    /**
     * Turns off the focus ring, adds a hover listener that paints the button border only while the
     * pointer is over an enabled button, then puts the button in the next free toolbar slot.
     */
    private void addButton2ToolBar(final JButton button)
    {
        button.setFocusPainted(false);
        button.addMouseListener(new MouseAdapter() 
        {
            public void mouseEntered(MouseEvent mouseEvent) {
                if (button.isEnabled()){
                    button.setBorderPainted(true);                    
                    if(!VDeviceEmail.z) return;
                }
                button.setBorderPainted(false);
            }
                    public void mouseExited(MouseEvent mouseEvent) {
                            button.setBorderPainted(false);
                    }
            });
        // Slot example: the first button goes at x 0, the second at x 35 and the third at x 70,
        // each 2 pixels from the top and 35 by 39 pixels in size.
        button.setBounds((toolbarButtonIndex++) * TOOLBAR_BUTTON_WIDTH, 2, TOOLBAR_BUTTON_WIDTH, TOOLBAR_HIGH);
        getToolBar().add(button);
        button.setVisible(true);
    }
    public void close()
	{
	    dispose();
	}
    void setStatus(String message)
    {
        getStatusBar().setText(strings[8] + message);//$NON-NLS-1$//$NON-NLS-2$
    }
    
    /**
     * Compares by identity and only removes a component that is a direct child of the desktop
     * pane; anything else leaves the pane unchanged.
     */
    void removeComponentFromDesktop(Component comp)
    {
        Component[] vList = getDeskTopPN().getComponents();
        
        for(int i=0;i<vList.length;i++)
        {
            if (vList[i] == comp)
            {
                getDeskTopPN().remove(comp);
            }
        }
    }

    /**
     * Invalidating before validating makes the content pane lay itself out again even when no
     * child reported a change; the list then redraws itself as well.
     */
    void redraw()
    {
        getContentPane().invalidate();
        getContentPane().validate();
        getContentPane().repaint();
        getEmailList().redraw();
    }

    /**
     * Empties the message area and redraws, so no text from an email that was shown before stays
     * on screen.
     */
    void reset()
    {
    	getMessageTA().setText("");     //$NON-NLS-1$
        redraw();
    }
    
    void setMessage(String message)
    {
        getMessageTA().setText(message);
    }
        
    
    /**
     * Gives every JPanel inside the desktop pane the pane's full size, then places the email list
     * under the toolbar with the pane's width and its height minus the toolbar height.
     */
    void frameResizedPerformed(ComponentEvent componentEvent) 
    {
        // getSize returns a copy, so changing dim below never resizes the desktop pane itself.
        Dimension dim = getDeskTopPN().getSize();
        Component[] vList = getDeskTopPN().getComponents();
        
        for(int i=0;i<vList.length;i++)
        {
            if (vList[i] instanceof JPanel)
            {
                JPanel pnl = (JPanel)vList[i];
                pnl.setSize(dim);
                pnl.invalidate();
                pnl.validate();
                pnl.repaint();
            }
        }
        dim.width = dim.width;
        // Example: a desktop pane 664 by 481 pixels gives a list 664 by 442, starting 39 pixels
        // down.
        dim.height = dim.height - TOOLBAR_HIGH;
        getEmailList().setLocation(0,TOOLBAR_HIGH);
        getEmailList().setSize(dim);
        getEmailList().invalidate();
        getEmailList().validate();
        getEmailList().repaint(); 
    }

    /**
     * A frame without a document closes without touching any document.
     */
    private void windowClosePerformed(WindowEvent windowEvent) 
    {    	
    	if(getDocument() != null)
    		getDocument().remove();
    }

    /**
     * Passes this frame to the list, which carries out the reply for the selected email.
     */
    void replyBTActionPerformed(ActionEvent actionEvent) 
    {
       getEmailList().replySelectedEmail(this);
    }

    /**
     * The message area is cleared because the email whose text it showed may just have been
     * removed.
     */
    void deleteBTActionPerformed(ActionEvent actionEvent) 
    {
        getEmailList().deleteSelectedEmail();
        getMessageTA().setText(""); //$NON-NLS-1$
        redraw();
    }

    /**
     * Same clean-up as a single delete, after the list has removed every email.
     */
    void deleteAllBTActionPerformed(ActionEvent actionEvent) 
    {
        getEmailList().deleteAllEmail();
        getMessageTA().setText(""); //$NON-NLS-1$
        redraw();
    }

    public void refresh() {}

    /**
     * Can be called from any thread: the redraw is queued on the Swing event thread, and an
     * exception it throws is printed rather than passed back to the caller.
     */
    public void newMessageArrived() {
      
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
            	try {
            		redraw();
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
            }

        });
    }
    
    /**
     * Throws ClassCastException if the stored document is not a VDeviceEmailDocument, and returns
     * null if no document has been set.
     */
    public VDeviceEmailDocument getEmailListDocument() {
        return (VDeviceEmailDocument)getDocument();
    }
    
    private JDesktopPane getDeskTopPN()
    {
    	return deskTopPN;
    }

    private BorderLayout getLayoutMain()
    {
    	return layoutMain;
    }

    private JPanel getLowPane()
    {
    	return lowPane;
    }

    private JButton getShortCutBT()
    {
    	return shortCutBT;
    }

    private JLabel getStatusBar()
    {
    	return statusBar;
    }

    private VDeviceEmailList getEmailList()
    {
    	return emailList;
    }

    private void setEmailList(VDeviceEmailList LEmailList)
    {
    	emailList = LEmailList;
    }

	private JPanel getToolBar()
    {
    	return toolBar;
    }

    private JButton getDeleteBT()
    {
    	return deleteBT;
    }
    
    private JButton getReplyBT()
    {
    	return replyBT;
    }

    public JTextArea getMessageTA()
    {
    	return messageTA;
    }

    private JButton getDeleteAllBT()
    {
    	return deleteAllBT;
    }
	
	// Decodes the obfuscated string table
	private static final String[] strings;
	static {
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", ""};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 5) {
				case 0: key = 1; break;
				case 1: key = 62; break;
				case 2: key = 49; break;
				case 3: key = 116; break;
				default: key = 116; break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			strings[n] = new String(chars).intern();
		}
	}
	
}
