package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog for showing validation errors.
 */
public class ValidationExceptionDialog extends JDialog {

  /**
   * Default serialization value.
   */
  private static final long serialVersionUID = 9203878292082319118L;
  /**
   * A label to inform the user of the location of the error.
   */
  private JLabel locationLabel;
  /**
   * A text area to show the exception trace.
   */
  private JTextArea exceptionArea;
  /**
   * This JOptionPane performs the dialog's error dialog function.
   */
  private JOptionPane optionPane;

  /**
   * The encoded string table, decoded once at class load.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode("")
  };

  /**
   * The option pane property whose changes close the dialog.
   */
  private static final String WATCHED_PROPERTY = decodeWatched("");

  /**
   * Creates a new ValidationExceptionDialog.
   *
   * @param parent The parent component for this dialog.
   *               Cannot be <code>null</code>.
   */
  public ValidationExceptionDialog(Component parent) {
    super(JOptionPane.getFrameForComponent(parent), true);

    JPanel panel = new JPanel(new BorderLayout());

    locationLabel = new JLabel(
        StandardMessages.newInstance(STRINGS[1],
            STRINGS[6], STRINGS[3],
            STRINGS[2], STRINGS[7]));
    panel.add(locationLabel, STRINGS[8]);

    exceptionArea = new JTextArea(
        Settings.getExceptionTraceSize().height,
        Settings.getExceptionTraceSize().width);
    exceptionArea.setEditable(false);
    panel.add(new JScrollPane(exceptionArea), STRINGS[5]);

    panel.add(new JLabel(
            StandardMessages.newInstance(STRINGS[9])),
        STRINGS[4]);

    optionPane = new JOptionPane(panel, JOptionPane.ERROR_MESSAGE,
        JOptionPane.YES_NO_OPTION);
    setContentPane(optionPane);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        optionPane.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
      }
    });

    optionPane.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        if (prop.equals(WATCHED_PROPERTY)
            && optionPane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
          setVisible(false);
        }
      }
    });

    setTitle(StandardMessages.newInstance(STRINGS[10]));

    pack();
    setLocationRelativeTo(parent);

  }

  // See Dialog.setVisible(boolean).
  @Override
  public void setVisible(boolean show) {
    if (show) {
      optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
    }

    super.setVisible(show);
  }

  /**
   * Checks the response to the dialog.
   *
   * @return The response to the dialog.  Cannot be <code>null</code>.
   */
  public Response getResponse() {
    Response response = null;

    Object value = optionPane.getValue();
    switch ((Integer) value) {
      case JOptionPane.YES_OPTION:
        response = Response.yes;
        break;
      case JOptionPane.NO_OPTION:
        response = Response.no;
        break;
      default:
        throw StandardExceptions.newInstance(IllegalStateException.class,
            STRINGS[0], value);
    }

    return response;
  }

  /**
   * Sets the script.
   *
   * @param script The ValidationException's script.
   *               Cannot be <code>null</code>.
   */
  public void setScript(WSScript script) {
    Validator.nonnull(script);

    WSScriptType type = (WSScriptType) script.getParent();
    if (type == null) {
      throw StandardExceptions.newInstance(IllegalArgumentException.class,
          STRINGS[11]);
    }

    WSPackageVersion pkgVers = (WSPackageVersion) type.getParent();
    if (pkgVers == null) {
      throw StandardExceptions.newInstance(IllegalArgumentException.class,
          STRINGS[11]);
    }

    WSScriptPackage pkg = (WSScriptPackage) pkgVers.getParent();
    if (pkg == null) {
      throw StandardExceptions.newInstance(IllegalArgumentException.class,
          STRINGS[11]);
    }

    locationLabel.setText(StandardMessages.newInstance(
        STRINGS[1], pkg.getName(),
        pkgVers.getVersion(), type.getType().toString(), script.getName()));

  }

  /**
   * Sets the exception.
   *
   * @param e The <code>Exception</code> thrown during validation.
   *          Cannot be <code>null</code>.
   */
  public void setException(Exception e) {
    Validator.nonnull(e);

    exceptionArea.setText(e.getMessage());
  }

  /**
   * Decodes an entry of the string table.
   *
   * @param encoded The encoded text.
   * @return The decoded, interned text.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 110;
          break;
        case 2:
          mask = 3;
          break;
        case 3:
          mask = 107;
          break;
        default:
          mask = 95;
          break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }

  /**
   * Decodes the name of the watched option pane property.
   *
   * @param encoded The encoded text.
   * @return The decoded, interned text.
   */
  private static String decodeWatched(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 58;
          break;
        case 1:
          mask = 31;
          break;
        case 2:
          mask = 102;
          break;
        case 3:
          mask = 12;
          break;
        default:
          mask = 81;
          break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }

  /**
   * Values for the user's response.
   */
  public enum Response {
    yes, no
  }

}
