/*
 * Shows a Swing dialog that edits three settings of the owning VDeviceMain: the listen port,
 * auto-reply and no-GUI. The constructor builds the fixed-position controls and then fills them
 * with the values passed in. Save parses the port text and writes all three values back to the
 * main frame before closing. Cancel closes without writing anything.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * This class represents the configuration dialog for VDevice server.
 *
 */
public class VDeviceConfigDialog extends JDialog {

  private static final long serialVersionUID = 3058791276862458194L;

  private JButton saveBT = new JButton();
  private JButton cancelBT = new JButton();
  private JCheckBox autoCB = new JCheckBox();
  private JCheckBox noGuiCB = new JCheckBox();
  private JLabel jLabel1 = new JLabel();
  private JTextField listenPortTF = new JTextField();

  /**
   * Receives every saved value. The constructor sets it before any button can be pressed.
   */
  private VDeviceMain mainFrame;

  public VDeviceConfigDialog(VDeviceMain frame, String title, boolean modal, int listenPort, boolean isAutoReply, boolean isNoGui) {
    super(frame, title, modal);
    setMainFrame(frame);
    initialize();
    
    // The port is shown as decimal text so that Save can read it back with Integer.parseInt.
    listenPortTF.setText(new Integer( listenPort ).toString() );
    autoCB.setSelected(isAutoReply);
    noGuiCB.setSelected(isNoGui);
  }

  private void initialize() {
    this.setSize(new Dimension(354, 232));
    // With no layout manager, each setBounds call below fixes a component at absolute pixel
    // coordinates, so resizing the dialog will not reflow them.
    this.getContentPane().setLayout(null);
    saveBT.setText( VDeviceLogDispatcher.getInstance().logString( LogMessages.SAVE ));
    saveBT.setBounds(new Rectangle(145, 140, 73, 22));
    saveBT.setFont(new java.awt.Font("",0,11)); //$NON-NLS-1$
    cancelBT.setText( VDeviceLogDispatcher.getInstance().logString( LogMessages.CANCEL ));
    cancelBT.setBounds(new Rectangle(230, 140, 73, 22));
    cancelBT.setFont(new java.awt.Font("",0,11)); //$NON-NLS-1$
    autoCB.setText( VDeviceLogDispatcher.getInstance().logString( LogMessages.AUTO_REPLY ));
    autoCB.setBounds(new Rectangle(140, 85, 115, 20));
    autoCB.setFont(new java.awt.Font("",0,11)); //$NON-NLS-1$
    noGuiCB.setText( VDeviceLogDispatcher.getInstance().logString( LogMessages.NO_GUI ));
    noGuiCB.setBounds(new Rectangle(140, 112, 115, 20));
    noGuiCB.setFont(new java.awt.Font("",0,11)); //$NON-NLS-1$
    jLabel1.setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.LISTEN_PORT) );
    jLabel1.setBounds(new Rectangle(65, 58, 75, 15));
    jLabel1.setFont(new java.awt.Font("",0,11)); //$NON-NLS-1$
    listenPortTF.setBounds(new Rectangle(140, 55, 70, 20));
    this.getContentPane().add(listenPortTF, null);
    this.getContentPane().add(jLabel1, null);
    this.getContentPane().add(autoCB, null);
    this.getContentPane().add(noGuiCB, null);
    this.getContentPane().add(cancelBT, null);
    this.getContentPane().add(saveBT, null);

    saveBT.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveBTActionPerformed(e);
      }
    });

    cancelBT.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelBTActionPerformed(e);
      }
    });

    // center on screen.
    Dimension t = Toolkit.getDefaultToolkit().getScreenSize();
    // getSize returns the 354x232 set at the top, so centering must come after setSize. On a
    // 1920x1080 screen this places the dialog at (783, 424).
    Dimension v = getSize();
    setLocation((t.width - v.width) / 2, (t.height - v.height) / 2);
  }

  private void saveBTActionPerformed(ActionEvent e) {
    String listenPortStr = listenPortTF.getText();
    // Empty port text leaves the main frame's port unchanged, but the two check boxes are still
    // saved.
    if ( StringUtility.isEmptyString(listenPortStr) == false ) {
      try {
        getMainFrame().setListenPort(Integer.parseInt(listenPortStr));
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, VDeviceLogDispatcher.getInstance().logString(LogMessages.VCENTER_INVALID_PORT) + ex.getMessage(), "", //$NON-NLS-1$
        JOptionPane.ERROR_MESSAGE);
        // Returning here keeps the dialog open so the port can be corrected. Neither check box
        // value is written in this case.
        return;
      }
    }
    // update the boolean variable
    getMainFrame().setAutoReply(autoCB.isSelected());
    getMainFrame().setNoGui(noGuiCB.isSelected());
    this.dispose();
  }

  /**
   * No setter is called, so edits made in the dialog are discarded.
   */
  private void cancelBTActionPerformed(ActionEvent e) {
    this.dispose();
  }

  public VDeviceMain getMainFrame() {
    return mainFrame;
  }

  public void setMainFrame(VDeviceMain mainFrame) {
    this.mainFrame = mainFrame;
  }
}
