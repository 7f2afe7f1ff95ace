/*
 * Modal dialog that lets the user pick one organization from a combo box. The constructor lays out
 * labels and an empty combo, then buildGUI wraps them in an OK/Cancel option pane. The caller must
 * call setOrganizations to fill the combo and supply the model before showing the dialog, and then
 * read getSelection after it closes. A property-change listener on the pane hides the dialog on
 * cancel, or on OK once updateFromDialog returns, and closing the window is turned into a cancel.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class OrganizationDialog extends JDialog {

    private static final long serialVersionUID = -5392038129791839997L;
    private Component parent;
    private JOptionPane optionPane;
    private JComboBox statusCombo;
    private WorkspaceModel ws;
    private Set<String> organizations;

    public OrganizationDialog(Component parent) {
        // The owner is the frame containing parent, and true makes the dialog modal, so
        // setVisible(true) blocks until the listener hides it.
        super(JOptionPane.getFrameForComponent(parent), true);
        this.parent = parent;

        GridBagLayout gUtil = new GridBagLayout();
        JPanel c = new JPanel(gUtil);

        // One constraint object is reused; only gridy changes, so the components stack in a single
        // column, rows 0 to 4.
        GridBagConstraints gBag = new GridBagConstraints();
        gBag.gridx = 0;
        gBag.gridy = 0;
        gBag.gridwidth = 1;
        gBag.gridheight = 1;
        gBag.fill = GridBagConstraints.CENTER;
        gBag.ipadx = 0;
        gBag.ipady = 0;
        gBag.anchor = GridBagConstraints.CENTER;
        gBag.weightx = 0.0;
        gBag.weighty = 0.0;

        JLabel lbl0 = new JLabel(Localization.getLabel(strings[2]), JLabel.CENTER);
        gUtil.setConstraints(lbl0, gBag);
        c.add(lbl0);

        gBag.gridy = 1;
        JLabel lbl1 = new JLabel(Localization.getLabel(strings[4]), JLabel.CENTER);
        gUtil.setConstraints(lbl1, gBag);
        c.add(lbl1);

        gBag.gridy = 2;
        // Blank label acting as a spacer row between the labels and the combo.
        JLabel lbl2 = new JLabel(" ", JLabel.CENTER);
        gUtil.setConstraints(lbl2, gBag);
        c.add(lbl2);

        gBag.gridy = 3;

        // Organization choices
        statusCombo = new JComboBox();
        gUtil.setConstraints(statusCombo, gBag);
        c.add(statusCombo);

        // Spacer
        gBag.gridy = 4;

        JLabel lbl3 = new JLabel(" ", JLabel.CENTER);
        gUtil.setConstraints(lbl3, gBag);
        c.add(lbl3);

        // The title and label texts are Localization lookups keyed by entries of strings.
        buildGUI(Localization.getLabel(strings[3]), c);
    }

    protected void buildGUI(String title, JComponent jc) {

        // Layout
        optionPane = new JOptionPane(jc, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        setContentPane(optionPane);

        // Bind for success
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {

            // Fires for every pane property change; only events whose name equals strings[0] are
            // handled.
            public void propertyChange(PropertyChangeEvent ev) {
                if (ev.getPropertyName().equals(strings[0])) {
                    Object obj = optionPane.getValue();
                    // After a failed OK the value is reset to this marker, which fires the
                    // listener again; returning here keeps the dialog open.
                    if (obj == JOptionPane.UNINITIALIZED_VALUE) {
                        return;
                    }

                    // Any other value is cast to Integer; CANCEL or any non-OK option falls
                    // through and hides the dialog.
                    int value = ((Integer) optionPane.getValue()).intValue();
                    if (value == JOptionPane.OK_OPTION) {
                        try {
                            updateFromDialog();
                            OrganizationDialog.this.setVisible(false);
                            return;
                        } catch (InvalidPropertiesException e) {
                            // Resetting the value matters because PropertyChangeSupport fires no
                            // event when an equal non-null value is set again, so without it a
                            // second OK press would do nothing.
                            ErrorHandler.nonfatalInform(OrganizationDialog.this.getParent(), e);
                            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                            return;
                        }
                    }

                    // make invisible
                    OrganizationDialog.this.setVisible(false);
                }
            }
        });

        // Paired with DO_NOTHING_ON_CLOSE below, so the close box goes through the option pane
        // path and getSelection then returns null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                optionPane.setValue(new Integer(
                        JOptionPane.CANCEL_OPTION));
            }
        });

         // Prep
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle(title);
        // Sizes the dialog to its contents before centring it on parent.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Runs only on OK and requires setOrganizations to have been called; each missing field yields
     * an IllegalStateException built by StandardExceptions with a message key from strings.
     */
    protected void updateFromDialog() throws InvalidPropertiesException {
        if (organizations == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, strings[0]);
        }

        if (ws == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, strings[1]);
        }
    }

    /**
     * Both arguments must be non-null per Validator; names are appended in the set's iteration
     * order, and because the combo is never cleared, a second call appends them again.
     */
    public void setOrganizations(Set<String> organizations, WorkspaceModel ws) {
        Validator.nonnull(organizations);
        Validator.nonnull(ws);
        this.organizations = organizations;
        this.ws = ws;

        Iterator<String> orgs = organizations.iterator();
        while (orgs.hasNext()) {
            statusCombo.addItem(orgs.next());
        }
    }

    public String getSelection() {
        // Returns the combo's selected string only when the pane's value is OK; a cancel, window
        // close or null value gives null.
        Object optionValue = optionPane.getValue();
        if ((optionValue != null) &&
                ((Integer) optionValue).intValue() == JOptionPane.OK_OPTION) {
            return (String) statusCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    /**
     * Keys for the title, labels and exception messages, indexed 0 to 4 in the code above.
     */
    private static final String[] strings = {"", "", "", "", ""};
}
