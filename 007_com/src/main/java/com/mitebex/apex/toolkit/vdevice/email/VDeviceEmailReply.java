/*
 * Shows a Swing window in which the user answers a received virtual-device notification message
 * and sends the answer back to its sender. The caller must call setMessage, and setEmail, before
 * calling initialize. initialize builds a grid with To and Subject fields and Reply and Cancel
 * buttons above a scrollable, word-wrapping text area, fills them from the message, centers the
 * frame and shows it. Reply builds a VDeviceReply, sends it through the document, deletes the
 * original message, resets the email and closes the window. If anything fails, the exception is
 * logged through the ExceptionLogging aspect and shown in a dialog, and the window stays open.
 */
package com.mitebex.apex.toolkit.vdevice.email;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;
import com.mitebex.apex.toolkit.LogMessages;
import com.mitebex.apex.toolkit.vdevice.VDeviceLogDispatcher;
import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * <code>VDeviceEmailReply</code> GUI implemention.
 */
public class VDeviceEmailReply extends javax.swing.JFrame {
  private static final long serialVersionUID = 5098711074965953049L;

  /** Join point of the exception handler in replyBTActionPerformed */
  private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

  /** Encoded string table */
  private static final String[] strings;

  static {
    // The table must be filled before the Factory below reads entries 2 and 3, and before
    // initialize reads entries 0 and 1 as layout constraints.
    String[] table = new String[4];
    table[0] = decode(unmask(""));
    table[1] = decode(unmask(""));
    table[2] = decode(unmask(""));
    table[3] = decode(unmask(""));
    strings = table;
    try {
      Factory factory = new Factory(strings[3], Class.forName(strings[2]));
      ajc$tjp_0 = factory.makeESJP(decode(unmask("")),
          factory.makeMethodSig("", decode(unmask("")), strings[2],
              decode(unmask("")), decode(unmask("")), "", decode(unmask(""))), 161);
    } catch (ClassNotFoundException e) {
      // A missing class turns into an ExceptionInInitializerError, so the class fails to load and
      // no reply window can be created.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Requires setMessage to have been called first, because a null message makes
   * getMessage().getSender() below throw a NullPointerException.
   */
  public void initialize(VDeviceEmailDocument document) {
    setDocument(document);

    getContentPane ( ).setLayout (new BorderLayout ( ));
    setSize (new Dimension (532, 389));

    JPanel jPanel = new JPanel ( );

    jPanel.setBounds (0, 0, 532, 200);
    jPanel.setLayout (new GridBagLayout ( ));

    getToLB ( ).setText(VDeviceLogDispatcher.getInstance ( ).logString(LogMessages.TO) + "");
    getSubjectLB ( ).setText(VDeviceLogDispatcher.getInstance ( ).logString(LogMessages.VEMAIL_SUBJECT) + "");


    // Column 0 holds the labels with weightx 0.5, column 1 holds the fields widened by ipadx 360,
    // and column 2 holds the buttons, with row 0 for To and row 1 for Subject.
    jPanel.add (getToLB ( ), new GridBagConstraints (0, 0, 1, 1, 0.5, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (2, 10, 2, 2),
        0, 0));
    jPanel.add (getToTF ( ), new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, -1, new Insets (2, 10, 0, 0),
        360, 0));
    jPanel.add (getReplyBT ( ), new GridBagConstraints (2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 10, 5, 5),
        20, 3));
    jPanel.add (getSubjectLB ( ), new GridBagConstraints (0, 1, 1, 1, 0.5, 0.0,
        GridBagConstraints.WEST, -1, new Insets (2, 10, 2, 2),
        0, 0));
    jPanel.add (getSubjectTF ( ), new GridBagConstraints (1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (2, 10, 0, 0),
        360, 0));
    jPanel.add (getCancelBT ( ), new GridBagConstraints (2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 10, 5, 5),
        12, 3));

    // give title to the button and make a border and add listener
    getReplyBT().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.REPLY));
    getReplyBT().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    getReplyBT().addActionListener (new ActionListener ( ) {
      public void actionPerformed(ActionEvent e) {
        replyBTActionPerformed(e);
      }
    });

    // give title to the button and make a border and add listener
    getCancelBT().setText(VDeviceLogDispatcher.getInstance().logString(LogMessages.CANCEL));
    getCancelBT().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    getCancelBT().addActionListener (new ActionListener ( ) {
      public void actionPerformed(ActionEvent e) {
        cancelBTActionPerformed(e);
      }
    });

    // make border
    getSubjectTF().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    getToTF().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    // setup the text area
    getEmailContentTA ( ).setLineWrap (true);
    getEmailContentTA ( ).setWrapStyleWord (true);

    // make border
    getEmailContentTA ( ).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    // display the original content from sender
    getToTF ( ).setText(getMessage().getSender());
    // The subject and body start as the received text, so the user edits the original content
    // rather than typing from an empty form.
    getSubjectTF ( ).setText(getMessage().getSubject());
    getEmailContentTA().setText(getMessage().getMessage());

    JScrollPane jScrollPane = new JScrollPane (getEmailContentTA ( ));
    // The border-layout positions of the panel and the scroll pane come from the string table
    // built in the static initializer.
    getContentPane ( ).add (jPanel, strings[1]);
    getContentPane ( ).add (jScrollPane, strings[0]);

    setTitle (VDeviceLogDispatcher.getInstance ( ).logString(LogMessages.VEMAIL_REPLY_TITLE));
    // Must run after setSize, because setNewLocation centers using getSize, and it then moves the
    // frame 50 pixels up and left of center.
    this.setNewLocation (-50, -50);
    setVisible (true);
  }

  /**
   * 
   * Centers the frame on the screen, shifted by the given offset
   * 
   * @param x x offset
   * @param y y offset
   * 
   */
  private void setNewLocation (int x, int y) {
    Dimension screenDimension = Toolkit.getDefaultToolkit ( ).getScreenSize ( );
    Dimension emailFrameDimension = getSize ( );
    // Example: on a 1920x1080 screen with the 532x389 frame, offsetX is (1920-532)/2 = 694 and
    // offsetY is 691/2 = 345 with integer division, so the frame lands at (644, 295) after the -50
    // shift.
    int offsetX = (screenDimension.width - emailFrameDimension.width) / 2, offsetY = (screenDimension.height - emailFrameDimension.height) / 2;

    this.setLocation (offsetX + x, offsetY + y);
  }

  /**
   * send the content out and remove from inbox
   */
  private void replyBTActionPerformed(ActionEvent event) {
    //retrieve information
    VDeviceNotificationMessage message = getMessage();

    VDeviceReply vDeviceReply = new VDeviceReply ( );

    // fill in the information
    vDeviceReply.setDeviceType(message.getDeviceType());
    vDeviceReply.setSubject(getSubjectTF().getText());
    vDeviceReply.setMessage(getEmailContentTA().getText());
    // The reply goes out from the document's server port, so the receiver can answer back to this
    // device.
    vDeviceReply.setSenderPort(getDocument().getServerPort());

    // receiver's information
    vDeviceReply.setReceiverIpAddress(message.getSenderIpAddress());
    vDeviceReply.setReceiverPort(message.getSenderPort());
    // The original message id is copied so the receiver can match the reply to the message it
    // answers.
    vDeviceReply.setId(message.getId());

    // try to send out the reply
    try {
      // send reply
      getDocument().sendReply(vDeviceReply);
      // remove the message out of the list
      getDocument().deleteMessage(message);
      // Runs only after sendReply and deleteMessage have both returned; if sending throws, the
      // message stays in the document and the frame stays open.
      getEmail().reset();
      // show confirm message
      JOptionPane.showMessageDialog (this, VDeviceLogDispatcher.getInstance ( ).logString(LogMessages.REPLY_SENT), "", JOptionPane.INFORMATION_MESSAGE);
      // close the gui
      dispose();
    } catch (Exception e) {

      // The caught exception is handed, together with the join point built in the static
      // initializer, to the ExceptionLogging aspect's before-advice so that it is logged before
      // the error dialog appears.
      ExceptionLogging.aspectOf()
          .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);

      // show error message
      JOptionPane.showMessageDialog (this, VDeviceLogDispatcher.getInstance ( ).logString(LogMessages.REPLY_REJECT) + " " + e.getMessage ( ), "",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Close the GUI without sending a reply
   */
  private void cancelBTActionPerformed(ActionEvent event) {
    // Closes the frame without sending anything or deleting the message, so the message stays in
    // the document.
    dispose();
  }

  /**
   * @return Returns the message.
   */
  private VDeviceNotificationMessage getMessage() {
    return message;
  }

  /**
   * @param message The message to set.
   */
  public void setMessage(VDeviceNotificationMessage message) {
    // Must be called before initialize and before Reply is pressed, since both read the message
    // through getMessage.
    this.message = message;
  }

  private JButton getCancelBT() {
    return cancelBT;
  }

  private JButton getReplyBT() {
    return replyBT;
  }

  private JTextArea getEmailContentTA() {
    return emailContentTA;
  }

  private JLabel getSubjectLB() {
    return subjectLB;
  }

  private JTextField getSubjectTF() {
    return subjectTF;
  }

  private JLabel getToLB() {
    return toLB;
  }

  private JTextField getToTF() {
    return toTF;
  }

  /**
   * @return Returns the document.
   */
  public VDeviceEmailDocument getDocument() {
    return document;
  }

  /**
   * @param document The document to set.
   */
  public void setDocument(VDeviceEmailDocument document) {
    // Also called by initialize with its argument, so that call replaces any document set earlier.
    this.document = document;
  }

  /**
   * @return Returns the email.
   */
  public VDeviceEmail getEmail() {
    return email;
  }

  /**
   * @param email The email to set.
   */
  public void setEmail(VDeviceEmail email) {
    // The email set here is reset after a successful reply, so it must be set before Reply is
    // pressed.
    this.email = email;
  }

  private static char[] unmask(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      // Only a single-character input has its character XORed with 0x3b here; longer input passes
      // through unchanged.
      chars[0] ^= 0x3b;
    }
    return chars;
  }

  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key is chosen by position modulo 5, so the same five keys repeat every five
      // characters; for example, index 7 uses the case 2 key because 7 % 5 = 2.
      switch (i % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 125;
          break;
        case 2:
          key = 78;
          break;
        case 3:
          key = 58;
          break;
        default:
          key = 59;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning means equal decoded strings share one instance.
    return new String(chars).intern();
  }

  // GUI components
  private JLabel toLB = new JLabel ( );

  private JTextField toTF = new JTextField ( );

  private JLabel subjectLB = new JLabel ( );

  private JTextField subjectTF = new JTextField ( );

  private JTextArea emailContentTA = new JTextArea ( );

  private JButton replyBT = new JButton ( );

  private JButton cancelBT = new JButton ( );

  /**
   * Holds the received message being answered; it is read both when the form is filled and when
   * the reply is built.
   */
  private VDeviceNotificationMessage message;

  private VDeviceEmailDocument document;

  private VDeviceEmail email;

}
