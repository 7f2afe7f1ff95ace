/*
 * Shows a modal dialog for browsing the script database and acting on one node. A tree sits on the
 * left and an info pane on the right. Selecting a node makes the tree listener store it in
 * selItem, put the matching info pane in the right-hand viewport, and enable or disable the
 * check-out and delete buttons. Those buttons pass the stored selItem to DatabaseController and
 * then hide the dialog. setModel must supply a tree model before there is anything to select.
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

/**
 * The Class CheckOutDialog.
 */
class CheckOutDialog extends JDialog {
  
  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 4459344217539066273L;
  
  /** The db ctrl. */
  private DatabaseController dbCtrl;
  
  /** The split pane. */
  private JSplitPane splitPane;
  
  /** The tree view. */
  private DatabaseTreeView treeView;
  
  /** The info view. */
  private JScrollPane infoView;
  
  /** The root pane. */
  private RootInfoPane rootPane;
  
  /** The org pane. */
  private OrganizationInfoPane orgPane;
  
  /** The pkg pane. */
  private PackageInfoPane pkgPane;
  
  /** The version pane. */
  private VersionInfoPane versionPane;
  
  /** The script pane. */
  private ScriptInfoPane scriptPane;
  
  /** The close button. */
  private JButton closeButton;
  
  /** The check out button. */
  private JButton checkOutButton;
  
  /** The delete button. */
  private JButton deleteButton;
  
  /** The sel item. */
  private DBItem selItem;
  
  /**
   * Instantiates a new check out dialog.
   *
   * @param dbCtrl
   *          the db ctrl
   * @param component
   *          the component
   */
  public CheckOutDialog(DatabaseController dbCtrl, Component component) {
    // The owner is the frame that contains the given component, and true makes the dialog modal,
    // so showing it blocks until it is hidden.
    super(JOptionPane.getFrameForComponent(component), true);
    Validator.nonnull(dbCtrl);
    Validator.nonnull(component);
    
    // Panels
    this.dbCtrl = dbCtrl;
    treeView = new DatabaseTreeView();
    rootPane = new RootInfoPane();
    orgPane = new OrganizationInfoPane();
    pkgPane = new PackageInfoPane();
    versionPane = new VersionInfoPane();
    scriptPane = new ScriptInfoPane();
    infoView = new JScrollPane();
    
    // The right-hand scroll pane starts empty; the tree listener later swaps its viewport view for
    // each selection.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, infoView);
    splitPane.setOneTouchExpandable(true);
    
    // Buttons
    closeButton = new JButton(Localization.getLabel(strings[1]));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hides rather than disposes, so the same dialog and its panes can be shown again.
        setVisible(false);
      }
    });
    
    checkOutButton = new JButton(Localization.getLabel(strings[5]));
    checkOutButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Acts on whatever node was last selected, and the dialog closes whether or not the
        // controller call succeeds.
        checkOut();
        setVisible(false);
      }
    });
    
    deleteButton = new JButton(Localization.getLabel(strings[4]));
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delete();
        setVisible(false);
      }
    });
    
    // Button panel
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(closeButton);
    buttonPanel.add(checkOutButton);
    buttonPanel.add(deleteButton);
    
    // Layout
    setLayout(new BorderLayout());
    // Entries of the strings table serve here as BorderLayout constraints and elsewhere as
    // localization keys for labels.
    add(splitPane, strings[0]);
    add(buttonPanel, strings[3]);
    setTitle(Localization.getLabel(strings[2]));
    // Pack first so the dialog has its final size before it is centred on the component.
    this.pack();
    setLocationRelativeTo(component);
    
    // Registered only after every pane and button exists, because valueChanged uses all of them.
    treeView.addTreeSelectionListener(new TreeListener());
  }
  
  /**
   * Sets the model.
   *
   * @param model
   *          the new model
   */
  public void setModel(TreeModel model) {
    // Revalidates the dialog so the layout follows the new tree contents.
    Validator.nonnull(model);
    treeView.setModel(model);
    validate();
  }
  
  /**
   * Check out.
   */
  private void checkOut() {
    // Which node types can reach this call depends on the button states set by the tree listener.
    dbCtrl.checkOut(selItem);
  }
  
  /**
   * Delete.
   */
  private void delete() {
    // Only packages and package versions are deleted. Any other selection skips both branches, but
    // the model is still rebuilt.
    if (selItem instanceof DBScriptPackage) {
      dbCtrl.delete((DBScriptPackage) selItem);
    }
    if (selItem instanceof DBPackageVersion)
      dbCtrl.delete((DBPackageVersion) selItem);
    // Rebuilds the controller's model so the tree stops showing the removed item.
    dbCtrl.rebuildModel();
  }
  
  /**
   * A tree selection listener.
   */
  private class TreeListener implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent evt) {
      TreePath treePath = evt.getPath();
      // A null path means there is no selection to show, so the current pane and button states
      // stay as they are.
      if (treePath == null) {
        return;
      }
      
      // The cast assumes every tree node is a DBItem.
      selItem = (DBItem) treePath.getLastPathComponent();
      JPanel newPanel = null;
      // The label is reset on each selection because the package branch may relabel the button.
      deleteButton.setText(Localization.getLabel(listenerStrings[0]));
      if (selItem instanceof DBRoot) {
        rootPane.setRoot((DBRoot) selItem);
        newPanel = rootPane;
        checkOutButton.setEnabled(true); 
        deleteButton.setEnabled(false);
      } else if (selItem instanceof DBOrganization) {
        orgPane.setOrganization((DBOrganization) selItem);
        newPanel = orgPane;
        checkOutButton.setEnabled(true);
        deleteButton.setEnabled(false);
      } else if (selItem instanceof DBScriptPackage) {
        pkgPane.setPackage((DBScriptPackage) selItem);
        newPanel = pkgPane;
        checkOutButton.setEnabled(true);
        
        // A package can be deleted only when at least one of its versions has ARCHIVE status.
        if (existsArchiveChildren((DBScriptPackage) selItem)) {
          deleteButton.setText(Localization.getLabel(listenerStrings[1]));
          deleteButton.setEnabled(true); // package
        } else {
          deleteButton.setEnabled(false);
        }
      } else if (selItem instanceof DBPackageVersion) {
        versionPane.setVersion((DBPackageVersion) selItem);
        newPanel = versionPane;
        checkOutButton.setEnabled(true);
        // A version can be deleted only when its own status is ARCHIVE.
        deleteButton.setEnabled(((DBPackageVersion) selItem).getStatus() == ScriptPackageVersionStatus.ARCHIVE);
      } else if (selItem instanceof DBScriptType) {
        // A script-type node shows its parent's version details, so its parent must be a
        // DBPackageVersion.
        versionPane.setVersion((DBPackageVersion) selItem.getParent());
        newPanel = versionPane;
        checkOutButton.setEnabled(false);
        deleteButton.setEnabled(false);
      } else if (selItem instanceof DBScript) {
        scriptPane.setScript((DBScript) selItem);
        newPanel = scriptPane;
        checkOutButton.setEnabled(false);
        deleteButton.setEnabled(false);
      } else
        throw StandardExceptions.newInstance(RuntimeException.class, listenerStrings[2], selItem.getClass()
            .toString());
      
      // The chosen pane replaces the previous one in the scroll pane.
      infoView.setViewportView(newPanel);
    }
    
    /**
     * Walks the package's children, casting each one to DBPackageVersion. It returns true at the
     * first child with ARCHIVE status, and false when there are no children or none is archived.
     */
    private boolean existsArchiveChildren(DBScriptPackage dbsp) {
      boolean result = false;
      Enumeration e = dbsp.children();
      for (result = e.hasMoreElements(); result; result = e.hasMoreElements()) {
        if (((DBPackageVersion) e.nextElement()).getStatus() == ScriptPackageVersionStatus.ARCHIVE)
          return true;
      }
      
      return false;
    }
  }
  
  /**
   * Labels and layout constraints for the dialog, built once when the class loads.
   */
  private static final String[] strings;
  static {
    // XOR-decodes the string table of the dialog
    String[] _ss = new String[6];
    String[] _encoded = { "", "", "", "", "", "" };
    // Each character is XORed with one of five key values chosen by its index modulo 5. For
    // example, index 7 gives 7 % 5 = 2, so the key is 0x2a. Each result is interned.
    for (int n = 0; n < _ss.length; n++) {
      char[] _cs = _encoded[n].toCharArray();
      for (int i = 0, _cslen = _cs.length; i < _cslen; i++)
        _cs[i] ^= (i % 5 == 3 ? 0x33 : (i % 5 == 2 ? 0x2a : (i % 5 == 1 ? 0x36 : (i % 5 == 0 ? 0x72 : 0x51))));
      _ss[n] = new String(_cs).intern();
    }
    strings = _ss;
  }
  
  /**
   * Label keys and the message text used by the tree listener. This table uses its own five-value
   * key cycle.
   */
  private static final String[] listenerStrings;
  static {
    // XOR-decodes the string table of the tree listener
    String[] _ss = new String[3];
    String[] _encoded = { "", "", "" };
    for (int n = 0; n < _ss.length; n++) {
      char[] _cs = _encoded[n].toCharArray();
      // Index 6 gives 6 % 5 = 1, so it takes key 0x3f.
      for (int i = 0, _cslen = _cs.length; i < _cslen; i++)
        _cs[i] ^= (i % 5 == 3 ? 0x66 : (i % 5 == 2 ? 0x1a : (i % 5 == 1 ? 0x3f : (i % 5 == 0 ? 0x09 : 0x13))));
      _ss[n] = new String(_cs).intern();
    }
    listenerStrings = _ss;
  }
}
