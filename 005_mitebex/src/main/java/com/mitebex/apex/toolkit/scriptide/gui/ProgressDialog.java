/*
 * A modal dialog that runs a Runnable on a new thread while it is shown. Until the task marks the
 * dialog complete, it shows a note and an indeterminate bar. The Cancel button and cancel() only
 * set a flag that the task reads through isCanceled. complete() fills the bar and swaps Cancel for
 * a Close button, which disposes the dialog.
 */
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

public class ProgressDialog extends JDialog
{

  private static final long serialVersionUID = 5332855028555907966L;
  
  /**
   * Holds the task, not a thread; setVisible(true) starts a new Thread on it each time it is
   * called.
   */
  private Runnable thread;
  /**
   * Both flags are written through this dialog and read by the running task through isCanceled and
   * isComplete.
   */
  private boolean canceled;
  private boolean complete;
  private JLabel noteLabel;
  private JProgressBar bar;
  private JOptionPane optionPane;
  private JButton cancelButton;
  private JButton closeButton;
  
  /* Encoded label keys and layout constraints. */
  private static final String[] strings;
  
  static
  {
    final String[] decoded = new String[5];
    decoded[0] = toText("".toCharArray());
    decoded[1] = toText("".toCharArray());
    decoded[2] = toText("".toCharArray());
    decoded[3] = toText("".toCharArray());
    decoded[4] = toText("".toCharArray());
    strings = decoded;
  }
  
  /**
   * Modal on the frame that owns component; Validator.nonnull rejects a missing target before any
   * widgets are built.
   */
  public ProgressDialog(String title, Component component, Runnable target) {
    super(JOptionPane.getFrameForComponent(component), title, true);

    Validator.nonnull(target);

    thread = target;

    noteLabel = new JLabel(Localization.getLabel(strings[4]));
    bar = new JProgressBar();
    bar.setIndeterminate(true);

    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(noteLabel, strings[2]);
    panel.add(bar, strings[3]);

    cancelButton = new JButton(Localization.getLabel(strings[1]));
    cancelButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Cancelling does not stop the worker thread; the task must poll isCanceled and finish on
        // its own.
        canceled = true;
      }

    });

    closeButton = new JButton(Localization.getLabel(strings[0]));
    closeButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ProgressDialog.this.dispose();
      }

    });

    /* Initialize the OptionPane */
    optionPane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE);
    optionPane.setOptions(new Object[] { cancelButton });
    setContentPane(optionPane);
    // The window close control is ignored, so the dialog leaves the screen only through Close
    // after complete() or through code.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    pack();
    setLocationRelativeTo(component);
  }

  @Override
  public void setVisible(boolean b) {
    /* Start execution of the thread. */
    if (b)
      new Thread(thread).start();
    super.setVisible(b);
  }

  public void setNote(String note) {
    noteLabel.setText(note);
    // pack resizes the dialog so a longer note is not cut off.
    pack();
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void cancel() {
    this.canceled = true;
  }

  public boolean isComplete() {
    return complete;
  }

  /**
   * Switches the bar from indeterminate to a fixed 0 to 100 range at its maximum, then repacks
   * because the button row changed.
   */
  public void complete() {
    complete = true;
    bar.setIndeterminate(false);
    bar.setMinimum(0);
    bar.setMaximum(100);
    bar.setValue(100);
    optionPane.setOptions(new Object[] { closeButton });
    pack();
  }

  /* Each character is xor-ed with a key cycling over five values. */
  private static String toText(final char[] value) {
    // Same in-place decoding as MainFrame's toText but with its own five keys, again picked by n %
    // 5.
    final int length = value.length;
    int n = 0;
    // The first character is decoded before the length is checked when the text is that short.
    boolean checkLength = length > 1;
    while (!checkLength || n < length) {
      int key;
      switch (n % 5) {
      case 0:
        key = 83;
        break;
      case 1:
        key = 62;
        break;
      case 2:
        key = 39;
        break;
      case 3:
        key = 59;
        break;
      default:
        key = 53;
        break;
      }
      value[n] ^= key;
      ++n;
      checkLength = true;
    }
    return new String(value).intern();
  }
}
