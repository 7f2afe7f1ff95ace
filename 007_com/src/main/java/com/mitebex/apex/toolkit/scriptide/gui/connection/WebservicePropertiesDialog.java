/*
 * Swing dialog that edits the name, URL, user, password and company of a web service connection.
 * The constructor lays out a two-column form with labels in column 0 and input fields in column 1,
 * rows 0 to 4, then hands the panel to the inherited buildGUI. setConnection must run before
 * updateFromDialog: it stores the target info and its ConnectionModel and fills the fields from
 * the info. updateFromDialog passes the five field texts to the model and turns the model's
 * IllegalArgumentException into an InvalidPropertiesException.
 */
package com.mitebex.apex.toolkit.scriptide.gui.connection;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.WebserviceConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A properties dialog for web service connections.
 */
public class WebservicePropertiesDialog extends PropertiesDialog
{

  private static final long serialVersionUID = 6932532902941048785L;

  /**
   * Each field sits in the same grid row as its label, with name in row 0 through company in row
   * 4.
   */
  private JTextField nameField;
  private JTextField urlField;
  private JTextField userField;
  private JTextField passwordField;
  private JTextField companyField;

  /**
   * Both stay null until setConnection runs, and updateFromDialog refuses to proceed while either
   * is null.
   */
  private WebserviceConnectionInfo info;
  private ConnectionModel cn;

  /**
   * Constructs a WebservicePropertiesDialog.
   * The dialog always updates a WebserviceConnectionInfo chosen through setConnection.
   * @param component
   *          the GUI component providing the parent frame for the dialog
   */
  public WebservicePropertiesDialog(Component component)
  {
    super(component);

    GridBagLayout layout = new GridBagLayout();
    JPanel panel = new JPanel(layout);

    // One constraints object serves every label, and only gridy changes between rows;
    // GridBagLayout.setConstraints stores a copy, so later changes do not move components already
    // placed.
    GridBagConstraints left = new GridBagConstraints();
    left.gridx = 0;
    left.gridy = 0;
    left.gridwidth = 1;
    left.gridheight = 1;
    left.fill = GridBagConstraints.NONE;
    left.ipadx = 0;
    left.ipady = 0;
    left.anchor = GridBagConstraints.NORTHWEST;
    // Zero weight keeps the label column at its preferred width, so the field column, with weightx
    // 1, takes all extra horizontal space.
    left.weightx = 0;
    left.weighty = 0;

    JLabel nameLabel = new JLabel(Localization.getLabel(name));
    layout.setConstraints(nameLabel, left);
    panel.add(nameLabel);

    left.gridy = 1;
    JLabel urlLabel = new JLabel(Localization.getLabel(url));
    layout.setConstraints(urlLabel, left);
    panel.add(urlLabel);

    left.gridy = 2;
    JLabel userLabel = new JLabel(Localization.getLabel(user));
    layout.setConstraints(userLabel, left);
    panel.add(userLabel);

    left.gridy = 3;
    JLabel passwordLabel = new JLabel(Localization.getLabel(password));
    layout.setConstraints(passwordLabel, left);
    panel.add(passwordLabel);

    left.gridy = 4;
    JLabel companyLabel = new JLabel(Localization.getLabel(company));
    layout.setConstraints(companyLabel, left);
    panel.add(companyLabel);

    GridBagConstraints right = new GridBagConstraints();
    right.gridx = 1;
    right.gridy = 0;
    right.gridwidth = 1;
    right.gridheight = 1;
    // HORIZONTAL fill stretches each field to the full column width as the dialog is resized.
    right.fill = GridBagConstraints.HORIZONTAL;
    right.ipadx = 0;
    right.ipady = 0;
    right.anchor = GridBagConstraints.NORTHWEST;
    right.weightx = 1;
    right.weighty = 0;

    nameField = new JTextField();
    layout.setConstraints(nameField, right);
    panel.add(nameField);

    right.gridy = 1;
    urlField = new JTextField();
    layout.setConstraints(urlField, right);
    panel.add(urlField);

    right.gridy = 2;
    userField = new JTextField();
    layout.setConstraints(userField, right);
    panel.add(userField);

    right.gridy = 3;
    // JPasswordField masks the typed characters, and because the field is declared as JTextField,
    // setConnection and updateFromDialog use the same setText and getText calls as the other
    // fields.
    passwordField = new JPasswordField();
    layout.setConstraints(passwordField, right);
    panel.add(passwordField);

    right.gridy = 4;
    companyField = new JTextField();
    layout.setConstraints(companyField, right);
    panel.add(companyField);

    // Runs last so that the panel holds all ten components before the inherited dialog frame is
    // built around it.
    buildGUI(Localization.getLabel(connectionPropertiesKey), panel);
  }

  /**
   * Chooses the WebserviceConnectionInfo shown in the dialog and updated when the user clicks OK.
   * @param info a WebService connection
   * @param cn the parent ConnectionModel containing the given ConnectionInfo
   */
  public void setConnection(WebserviceConnectionInfo info, ConnectionModel cn)
  {
    // Both arguments are checked before either one is stored or copied into the fields.
    Validator.nonnull(info);
    Validator.nonnull(cn);

    this.info = info;
    this.cn = cn;

    // The fields start from the connection's current values, so a user who changes nothing sends
    // those same values back to the model.
    nameField.setText(info.getName());
    urlField.setText(info.getURL());
    userField.setText(info.getUser());
    passwordField.setText(info.getPassword());
    companyField.setText(info.getCompany());
  }

  @Override
  protected void updateFromDialog() throws InvalidPropertiesException
  {
    // info is checked before cn, so when setConnection was never called the object-not-set message
    // is reported.
    if (info == null)
    {
      throw StandardExceptions.newInstance(IllegalStateException.class,
                                           DIALOG_OBJECT_NOT_SET);
    }

    if (cn == null)
    {
      throw StandardExceptions.newInstance(IllegalStateException.class,
                                           DIALOG_MODEL_NOT_SET);
    }

    // The model validates the new values; an IllegalArgumentException keeps only its message and
    // is rethrown as InvalidPropertiesException, the only checked exception this method declares.
    try
    {
      // The texts are passed in the order name, URL, user, password, company, which must match the
      // parameter order of updateConnection.
      cn.updateConnection(info,
                          nameField.getText(),
                          urlField.getText(),
                          userField.getText(),
                          passwordField.getText(),
                          companyField.getText());
    }
    catch (IllegalArgumentException wrapped)
    {
      // Wrap in InvalidPropertiesException.
      throw StandardExceptions.newInstance(InvalidPropertiesException.class,
                                           wrapped.getMessage());
    }
  }

  /*
   * Dialog labels.
   */

  private static final String connectionPropertiesKey = "";

  /**
   * Keys looked up through Localization.getLabel for the five row labels, in row order.
   */
  private static final String name = "";
  private static final String url = "";
  private static final String user = "";
  private static final String password = "";
  private static final String company = "";

  /**
   * Message keys for the IllegalStateException thrown by updateFromDialog when setConnection has
   * not supplied a model or an object.
   */
  private static final String DIALOG_MODEL_NOT_SET = "";
  private static final String DIALOG_OBJECT_NOT_SET = "";

}
