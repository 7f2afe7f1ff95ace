package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

//-----------------------------------------------------------------------------
//
// public class ProgressDialog
//
//-----------------------------------------------------------------------------
public class ProgressDialog
  extends JDialog {

  private static final long serialVersionUID = 5332855028555907966L;

  // encoded string table, decoded at class load
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode("")};

  // state
  private Runnable thread;
  private boolean canceled;
  private boolean complete;

  // GUI
  private JLabel noteLabel;
  private JProgressBar bar;
  private JOptionPane optionPane;
  private JButton cancelButton;
  private JButton closeButton;

  //-----------------------------------------------------------------------------
  //
  // public ProgressDialog(String title, Component owner, Runnable thread)
  //
  //-----------------------------------------------------------------------------
  /**
   * Creates a modal progress dialog.
   *
   * @param title
   *          the dialog title
   * @param owner
   *          the dialog's owner
   * @param thread
   *          the thread to track progress on when displayed
   */
  public ProgressDialog(String title, Component owner, Runnable thread) {

    // create dialog
    super(JOptionPane.getFrameForComponent(owner), title, true);
    Validator.nonnull(thread);
    this.thread = thread;

    // initialize GUI
    noteLabel = new JLabel(Localization.getLabel(STRINGS[4]));
    bar = new JProgressBar();
    bar.setIndeterminate(true);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(noteLabel, STRINGS[1]);
    panel.add(bar, STRINGS[2]);
    cancelButton = new JButton(Localization.getLabel(STRINGS[3]));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        canceled = true;
      }
    });
    closeButton = new JButton(Localization.getLabel(STRINGS[0]));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        ProgressDialog.this.setVisible(false);
      }
    });
    optionPane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE);
    optionPane.setOptions(new Object[] {cancelButton});
    setContentPane(optionPane);

    // place dialog
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    pack();
    setLocationRelativeTo(owner);
  }

  //-----------------------------------------------------------------------------
  //
  // public void setVisible(boolean visible)
  //
  //-----------------------------------------------------------------------------
  /**
   * Shows or hides the dialog.
   *
   * @param visible
   *          whether the dialog should be visible
   */
  public void setVisible(boolean visible) {

    // launch thread
    if (visible == true) {
      new Thread(thread).start();
    }

    // set visiblity
    super.setVisible(visible);
  }

  //-----------------------------------------------------------------------------
  //
  // public void setNote(String note)
  //
  //-----------------------------------------------------------------------------
  /**
   * Sets the progress note.
   *
   * @param note
   *          the progress note
   */
  public void
  setNote(String note) {
    noteLabel.setText(note);
    pack();
  }

  //-----------------------------------------------------------------------------
  //
  // public boolean isCanceled()
  //
  //-----------------------------------------------------------------------------
  /**
   * Returns whether the dialog was canceled.
   *
   * @return whether the dialog was canceled
   */
  public boolean
  isCanceled() {
    return canceled;
  }

  //-----------------------------------------------------------------------------
  //
  // public void cancel()
  //
  //-----------------------------------------------------------------------------
  /**
   * Cancels the dialog.
   */
  public void
  cancel() {
    canceled = true;
  }

  //-----------------------------------------------------------------------------
  //
  // public boolean isComplete()
  //
  //-----------------------------------------------------------------------------
  /**
   * Returns whether the dialog completed.
   *
   * @return whether the dialog completed
   */
  public boolean
  isComplete() {
    return complete;
  }

  //-----------------------------------------------------------------------------
  //
  // public void complete()
  //
  //-----------------------------------------------------------------------------
  /**
   * Completes the dialog.
   */
  public void
  complete() {
    complete = true;
    bar.setIndeterminate(false);
    bar.setMinimum(0);
    bar.setMaximum(100);
    bar.setValue(100);
    optionPane.setOptions(new Object[] {closeButton});
    pack();
  }

  //-----------------------------------------------------------------------------
  //
  // private static String decode(String encoded)
  //
  //-----------------------------------------------------------------------------
  /**
   * Decodes an entry of the string table.
   *
   * @param encoded
   *          the encoded string
   * @return the decoded, interned string
   */
  private static String
  decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 108;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 80;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 28;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
