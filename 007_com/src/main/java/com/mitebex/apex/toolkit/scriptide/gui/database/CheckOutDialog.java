/*
 * A modal dialog for browsing a database tree and then checking out or deleting the selected item.
 * The DatabaseTreeView on the left of a split pane reports selections to the nested TreeListener.
 * The listener stores the chosen node in selItem, fills the matching info pane, shows it on the
 * right, and enables or relabels the check-out and delete buttons for that node type. The button
 * handlers then act on selItem through the DatabaseController, and every delete ends with
 * rebuildModel. Callers supply the tree content through setModel.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptType;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class CheckOutDialog extends JDialog {
    
    private static final long serialVersionUID = 4459344217539066273L;
    /**
     * Controller that runs check-out, delete and model rebuilds for whatever node is in selItem.
     */
    private DatabaseController dbCtrl;
    private JSplitPane splitPane;
    private DatabaseTreeView treeView;
    /**
     * Right side of the split pane; its viewport is replaced by one of the info panes below on
     * each tree selection.
     */
    private JScrollPane infoView;
    /**
     * Each info pane is created once in the constructor and reused, refilled with the newly
     * selected node on every selection.
     */
    private RootInfoPane rootPane;
    private OrganizationInfoPane orgPane;
    private PackageInfoPane pkgPane;
    private VersionInfoPane versionPane;
    private ScriptInfoPane scriptPane;
    private JButton closeButton;
    private JButton checkOutButton;
    private JButton deleteButton;
    /**
     * Node most recently selected in the tree, written by TreeListener and read by checkOut and
     * delete; it stays null until the first selection event.
     */
    private DBItem selItem;
    
    /**
     * Filled by the static block below. Entries 1, 2, 4 and 5 are passed to Localization.getLabel
     * for button text and the title, and entries 3 and 0 are passed to add as layout constraints
     * for the split pane and the button bar.
     */
    private static final String[] labels;
    // Decodes the XOR-masked strings.
    static {
        // Each of the six entries is built with the same steps: copy the source string to a char
        // array, transform every char in place, and intern the result.
        String[] tmpLabels = new String[6];
        String d = "";
        char[] charCache = d.toCharArray();
        char[] charArray = new char[charCache.length];
        // Both branches of the k update leave k equal to d_i on every pass, so each output char
        // lands at the same index as its input and the order is kept.
        boolean oddString = charCache.length > 1;
        int k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            // The key cycles through five constants by position modulo 5, so positions 0, 5 and 10
            // share one key, and position 7 takes the case 2 key.
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            // XOR with the same key is its own inverse, so applying this step twice with the same
            // cycle returns the input char.
            charArray[k] = (char) (d_i_char ^ key);
        }
        // Interning makes equal results share one String instance.
        tmpLabels[0] = new String(charArray).intern();
        d = "";
        charCache = d.toCharArray();
        charArray = new char[charCache.length];
        oddString = charCache.length > 1;
        k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            charArray[k] = (char) (d_i_char ^ key);
        }
        tmpLabels[1] = new String(charArray).intern();
        d = "";
        charCache = d.toCharArray();
        charArray = new char[charCache.length];
        oddString = charCache.length > 1;
        k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            charArray[k] = (char) (d_i_char ^ key);
        }
        tmpLabels[2] = new String(charArray).intern();
        d = "";
        charCache = d.toCharArray();
        charArray = new char[charCache.length];
        oddString = charCache.length > 1;
        k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            charArray[k] = (char) (d_i_char ^ key);
        }
        tmpLabels[3] = new String(charArray).intern();
        d = "";
        charCache = d.toCharArray();
        charArray = new char[charCache.length];
        oddString = charCache.length > 1;
        k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            charArray[k] = (char) (d_i_char ^ key);
        }
        tmpLabels[4] = new String(charArray).intern();
        d = "";
        charCache = d.toCharArray();
        charArray = new char[charCache.length];
        oddString = charCache.length > 1;
        k = -1;
        for (int d_i = 0; d_i < charCache.length; d_i++) {
            if (oddString)
                k++;
            else
                k = d_i;
            char d_i_char = charCache[d_i];
            char key = 0;
            switch (k % 5) {
                case 0:
                    key = 0x79;
                    break;
                case 1:
                    key = 0x5F;
                    break;
                case 2:
                    key = 0x04;
                    break;
                case 3:
                    key = 0x59;
                    break;
                default:
                    key = 0x31;
            }
            charArray[k] = (char) (d_i_char ^ key);
        }
        tmpLabels[5] = new String(charArray).intern();
        // The static field is assigned only after all six entries are built, so no code sees a
        // partly filled array.
        labels = tmpLabels;
    }
    
    /**
     * The dialog is modal and owned by the frame that contains parent. The null checks run after
     * the super call because that call must come first, so parent is already used before it is
     * checked.
     */
    public CheckOutDialog(DatabaseController dbCtrl, Component parent) {
        super(JOptionPane.getFrameForComponent(parent), true);
        Validator.nonnull(dbCtrl);
        Validator.nonnull(parent);
        this.dbCtrl = dbCtrl;
        
        treeView = new DatabaseTreeView();
        rootPane = new RootInfoPane();
        orgPane = new OrganizationInfoPane();
        pkgPane = new PackageInfoPane();
        versionPane = new VersionInfoPane();
        scriptPane = new ScriptInfoPane();
        infoView = new JScrollPane();
        // Tree on the left, info view on the right; one-touch expansion lets the user collapse
        // either side with a click.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, infoView);
        splitPane.setOneTouchExpandable(true);
        
        closeButton = new JButton(Localization.getLabel(labels[2]));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Close only hides the dialog, so its panes, tree and selItem keep their state if
                // it is shown again.
                setVisible(false);
            }
        });
        
        checkOutButton = new JButton(Localization.getLabel(labels[1]));
        checkOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkOut();
            }
        });
        
        deleteButton = new JButton(Localization.getLabel(labels[4]));
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delete();
            }
        });
        
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonBar.add(closeButton);
        buttonBar.add(checkOutButton);
        buttonBar.add(deleteButton);
        
        // BorderLayout takes the labels entries as region constraints for the two children added
        // below.
        setLayout(new BorderLayout());
        add(splitPane, labels[3]);
        add(buttonBar, labels[0]);
        setTitle(Localization.getLabel(labels[5]));
        // pack sizes the dialog while the info view is still empty, because no pane is shown until
        // the first selection.
        pack();
        setLocationRelativeTo(parent);
        
        // The listener is registered last, so only selections made after construction drive
        // selItem and the button states.
        treeView.addTreeSelectionListener(new TreeListener(this));
    }
    
    /**
     * Rejects a null model, swaps the tree content and re-lays out the dialog; this method does
     * not reset selItem itself.
     */
    public void setModel(TreeModel model) {
        Validator.nonnull(model);
        treeView.setModel(model);
        validate();
    }
    
    /**
     * Passes selItem as it stands; whether the button can be pressed for it is decided by the
     * listener's enable rules.
     */
    private void checkOut() {
        dbCtrl.checkOut(selItem);
    }
    
    /**
     * For a package, the package is deleted first; if DatabaseController.z is false, the model is
     * rebuilt and the method returns at once. Any other selection, including null, reaches the
     * final rebuild, and version deletion happens only for DBPackageVersion.
     */
    private void delete() {
        if (selItem instanceof DBScriptPackage) {
            dbCtrl.delete((DBScriptPackage) selItem);
            if (!DatabaseController.z) {
                dbCtrl.rebuildModel();
                return;
            }
        }
        // Reached for versions, and also after a package delete when DatabaseController.z is true.
        if (selItem instanceof DBPackageVersion) {
            dbCtrl.delete((DBPackageVersion) selItem);
        }
        // Every path through delete, for any selection, calls rebuildModel exactly once here or in
        // the early return above.
        dbCtrl.rebuildModel();
    }
    
    /**
     * Static nested listener holding a reference to its dialog; it reads and writes the dialog's
     * private fields directly, which works because it is nested in the same class.
     */
    private static class TreeListener implements TreeSelectionListener {
        
        private final CheckOutDialog dialog;
        
        /**
         * Entry 0 is the exception message for an unknown node type. Entries 1 and 2 are the
         * localization keys for the default and the package-specific delete button text.
         */
        private static final String[] labels;
        
        // Decodes the XOR-masked strings.
        static {
            // Same per-char transform as the outer static block, but with its own cycle of five
            // key constants.
            String[] tmpLabels = new String[3];
            String d = "";
            char[] charCache = d.toCharArray();
            char[] charArray = new char[charCache.length];
            boolean oddString = charCache.length > 1;
            int k = -1;
            for (int d_i = 0; d_i < charCache.length; d_i++) {
                if (oddString)
                    k++;
                else
                    k = d_i;
                char d_i_char = charCache[d_i];
                char key = 0;
                switch (k % 5) {
                    case 0:
                        key = 0x59;
                        break;
                    case 1:
                        key = 0x64;
                        break;
                    case 2:
                        key = 0x33;
                        break;
                    case 3:
                        key = 0x49;
                        break;
                    default:
                        key = 0x1A;
                }
                charArray[k] = (char) (d_i_char ^ key);
            }
            tmpLabels[0] = new String(charArray).intern();
            d = "";
            charCache = d.toCharArray();
            charArray = new char[charCache.length];
            oddString = charCache.length > 1;
            k = -1;
            for (int d_i = 0; d_i < charCache.length; d_i++) {
                if (oddString)
                    k++;
                else
                    k = d_i;
                char d_i_char = charCache[d_i];
                char key = 0;
                switch (k % 5) {
                    case 0:
                        key = 0x59;
                        break;
                    case 1:
                        key = 0x64;
                        break;
                    case 2:
                        key = 0x33;
                        break;
                    case 3:
                        key = 0x49;
                        break;
                    default:
                        key = 0x1A;
                }
                charArray[k] = (char) (d_i_char ^ key);
            }
            tmpLabels[1] = new String(charArray).intern();
            d = "";
            charCache = d.toCharArray();
            charArray = new char[charCache.length];
            oddString = charCache.length > 1;
            k = -1;
            for (int d_i = 0; d_i < charCache.length; d_i++) {
                if (oddString)
                    k++;
                else
                    k = d_i;
                char d_i_char = charCache[d_i];
                char key = 0;
                switch (k % 5) {
                    case 0:
                        key = 0x59;
                        break;
                    case 1:
                        key = 0x64;
                        break;
                    case 2:
                        key = 0x33;
                        break;
                    case 3:
                        key = 0x49;
                        break;
                    default:
                        key = 0x1A;
                }
                charArray[k] = (char) (d_i_char ^ key);
            }
            tmpLabels[2] = new String(charArray).intern();
            labels = tmpLabels;
        }
        
        private TreeListener(CheckOutDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void valueChanged(TreeSelectionEvent event) {
            // getPath returns the first path in the selection change; a null path ends the
            // handling with nothing changed.
            TreePath tp = event.getPath();
            if (tp == null) {
                return;
            }
            // The cast assumes every tree node is a DBItem; any other node type throws
            // ClassCastException here, before any pane changes.
            dialog.selItem = (DBItem) tp.getLastPathComponent();
            JPanel newView = null;
            // The label is reset on every selection so the package-specific text set below does
            // not stay on the button when another node type is chosen.
            dialog.deleteButton.setText(Localization.getLabel(labels[1]));
            if (dialog.selItem instanceof DBRoot) {
                dialog.rootPane.setRoot((DBRoot) dialog.selItem);
                newView = dialog.rootPane;
                dialog.checkOutButton.setEnabled(true);
                dialog.deleteButton.setEnabled(false);
            } else if (dialog.selItem instanceof DBOrganization) {
                dialog.orgPane.setOrganization((DBOrganization) dialog.selItem);
                newView = dialog.orgPane;
                dialog.checkOutButton.setEnabled(true);
                dialog.deleteButton.setEnabled(false);
            } else if (dialog.selItem instanceof DBScriptPackage) {
                dialog.pkgPane.setPackage((DBScriptPackage) dialog.selItem);
                newView = dialog.pkgPane;
                dialog.checkOutButton.setEnabled(true);
                // A package is deletable only when at least one of its versions is archived, and
                // even then the button stays disabled when DatabaseController.z is true.
                if (existsArchiveChildren((DBScriptPackage) dialog.selItem)) {
                    dialog.deleteButton.setText(Localization.getLabel(labels[2]));
                    dialog.deleteButton.setEnabled(true);
                    if (DatabaseController.z)
                        dialog.deleteButton.setEnabled(false);
                } else {
                    dialog.deleteButton.setEnabled(false);
                }
            } else if (dialog.selItem instanceof DBPackageVersion) {
                dialog.versionPane.setVersion((DBPackageVersion) dialog.selItem);
                newView = dialog.versionPane;
                dialog.checkOutButton.setEnabled(true);
                // A version can be deleted only when its status is ARCHIVE; check-out stays
                // enabled whatever the status.
                dialog.deleteButton.setEnabled(((DBPackageVersion) dialog.selItem).getStatus() == ScriptPackageVersionStatus.ARCHIVE);
            } else if (dialog.selItem instanceof DBScriptType) {
                // A script type has no pane of its own, so its parent version is shown instead;
                // the cast assumes that parent is a DBPackageVersion.
                DBPackageVersion version = (DBPackageVersion) dialog.selItem.getParent();
                dialog.versionPane.setVersion(version);
                newView = dialog.versionPane;
                dialog.checkOutButton.setEnabled(false);
                dialog.deleteButton.setEnabled(false);
            } else if (dialog.selItem instanceof DBScript) {
                dialog.scriptPane.setScript((DBScript) dialog.selItem);
                newView = dialog.scriptPane;
                dialog.checkOutButton.setEnabled(false);
                dialog.deleteButton.setEnabled(false);
            } else {
                // Any other DBItem subtype throws, with the class name as the argument. By then
                // selItem is already updated and the delete text reset, but the info view and
                // button enable states are unchanged.
                throw StandardExceptions.newInstance(RuntimeException.class, labels[0], dialog.selItem.getClass().toString());
            }
            // Exactly one pane reaches this line, because every branch above that does not throw
            // assigns newView.
            dialog.infoView.setViewportView(newView);
        }
        
        /**
         * Returns true as soon as one child version has status ARCHIVE, and false for a package
         * with no children. For example, with three children where the second is archived, only
         * two are read. Every child is cast to DBPackageVersion, so any other child type throws
         * ClassCastException.
         */
        private boolean existsArchiveChildren(DBScriptPackage dbsp) {
            Enumeration children = dbsp.children();
            boolean allNonArchive = true;
            boolean doesExistArchive = false;
            // allNonArchive only drives the loop; it turns false either at the end of the children
            // or at the first archived one, and only the second case sets doesExistArchive.
            while (allNonArchive) {
                if (!children.hasMoreElements()) {
                    allNonArchive = false;
                    break;
                }
                DBPackageVersion child = (DBPackageVersion) children.nextElement();
                if (child.getStatus() == ScriptPackageVersionStatus.ARCHIVE) {
                    allNonArchive = false;
                    doesExistArchive = true;
                }
            }
            return doesExistArchive;
        }
    }
}
