/*
 * Builds the application's main window by loading the workspace, connection, config, desktop and
 * database models, creating controllers over them, and then building the tree view, desktop view,
 * menus and toolbar over those controllers. The order is fixed: models first, then controllers
 * that take models, then views and menus that take controllers. The desktop view is then handed
 * back to three of the controllers. If the workspace, connection or config file fails to load, an
 * error dialog offers a replacement, and declining it rethrows the error so the frame is never
 * built. exit() ends the process only after the desktop controller reports that closing all views
 * succeeded.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DatabaseModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.FileType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.connection.ConnectionController;
import com.mitebex.apex.toolkit.scriptide.gui.database.DatabaseController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopView;
import com.mitebex.apex.toolkit.scriptide.gui.findreplace.FindReplaceController;
import com.mitebex.apex.toolkit.scriptide.gui.help.HelpController;
import com.mitebex.apex.toolkit.scriptide.gui.workspace.WorkspaceController;
import com.mitebex.apex.toolkit.scriptide.gui.workspace.WorkspaceTreeView;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;

import java.io.IOException;
import java.io.InputStream;

import javax.help.HelpSetException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

//-----------------------------------------------------------------------------
//
// public class MainFrame
//
//-----------------------------------------------------------------------------
public class MainFrame extends JFrame {

  private static final long serialVersionUID = 6585606110913597426L;

  // encoded string table, decoded at class load
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")};

  // models
  private WorkspaceModel ws;
  private DesktopModel dt;
  private ConnectionModel cn;
  private DatabaseModel db;
  private ConfigModel cfg;

  // controllers
  private WorkspaceController wsCtrl;
  private DesktopController dtCtrl;
  private ConnectionController cnCtrl;
  private DatabaseController dbCtrl;
  private FindReplaceController frCtrl;
  private HelpController hpCtrl;
  /**
   * Receives every other controller and is shared by the toolbar, the tree view and all seven
   * menus.
   */
  private ActionController actCtrl;

  // views
  private WorkspaceTreeView wsTreeView;
  /**
   * Created in createViews and then attached to the desktop, action and find/replace controllers,
   * which exist before it.
   */
  private DesktopView dtView;

  // menu bar
  private JMenu fileMenu;
  private JMenu editMenu;
  private JMenu workspaceMenu;
  private JMenu connectionMenu;
  private JMenu databaseMenu;
  private JMenu windowMenu;
  private JMenu helpMenu;

  //-----------------------------------------------------------------------------
  //
  // public MainFrame()
  //
  //-----------------------------------------------------------------------------
  /**
   * Creates a main frame that initializes the GUI.
   *
   * @throws HelpSetException
   *           if the HelpSet cannot be found
   * @throws Exception
   *           if any error occurs
   */
  public MainFrame() throws HelpSetException, Exception {

    // create frame
    super(Localization.getLabel(STRINGS[6]));

    // Models must exist before createControllers, because each controller captures model
    // references when it is constructed.
    loadModels();
    createControllers();
    // An IllegalArgumentException here is treated as an unusable workspace that only shows up once
    // the views read it.
    try {
      createViews();
    }

    // prompt to reset workspace if workspace file is not valid
    catch (IllegalArgumentException exception) {
      // Replaces ws with a fresh, saved model. If the user declines, the exception is rethrown and
      // the constructor fails.
      cleanWorkspace(exception);
      // The controllers built earlier still hold the old workspace model, so they are rebuilt
      // against the new ws before the views are created again.
      createControllers();
      // The retry is not guarded, so a second IllegalArgumentException leaves the constructor.
      createViews();
    }

    // create menu bar
    JMenuBar bar = new JMenuBar();
    // The menus are created in createViews, so the bar can only be filled after it. The order of
    // these add calls is the left-to-right order on screen.
    bar.add(fileMenu);
    bar.add(editMenu);
    bar.add(workspaceMenu);
    bar.add(connectionMenu);
    bar.add(databaseMenu);
    bar.add(windowMenu);
    bar.add(helpMenu);
    setJMenuBar(bar);

    // create frame
    getContentPane().add(new MainToolbar(actCtrl), STRINGS[4]);
    // The workspace tree sits on the left and the desktop on the right. Both views must already
    // exist, which the earlier createViews call ensures.
    JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, wsTreeView, dtView);
    pane.setOneTouchExpandable(true);
    getContentPane().add(pane, STRINGS[5]);
  }

  //-----------------------------------------------------------------------------
  //
  // public void exit()
  //
  //-----------------------------------------------------------------------------
  /**
   *  Closes all views, cleans up the workspace, and exits.
   */
  public void
  exit() {
    // If closeAll returns false, nothing else happens and the application keeps running. Workspace
    // cleanup runs only once the views are closed, and before the JVM ends.
    if (dtCtrl.closeAll() == true) {
      wsCtrl.cleanup();
      System.exit(0);
    }
  }

  //-----------------------------------------------------------------------------
  //
  // private void loadModels()
  //
  //-----------------------------------------------------------------------------
  /**
   * Creates and loads the models.
   *
   * @throws Exception
   *           if any error occurs
   */
  private void loadModels() throws Exception {

    // create and load models
    try {
      // Any failure while reading the workspace file, not just a parse error, leads to the
      // replacement prompt below.
      ws = new WorkspaceModel(Settings.getWorkspaceFile(), FileType.save);
    }

    // prompt to reset workspace if invalid
    catch (Exception exception) {
      // showOptionDialog returns the index of the chosen button: 0 for the first label, 1 for the
      // second, and -1 if the dialog is closed. The second button is preselected.
      int option =
        JOptionPane.showOptionDialog(this,
          StandardMessages.newInstance(STRINGS[3], exception.getMessage()),
          StandardMessages.newInstance(STRINGS[1]),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null,
          new Object[] {
          Localization.getLabel(STRINGS[2]),
          Localization.getLabel(STRINGS[0])},
          Localization.getLabel(STRINGS[0]));
      // Only choosing the first button recovers. Both the second button (1) and closing the dialog
      // (-1) reach the default branch and rethrow.
      switch (option) {
        case 0:
          ws = new WorkspaceModel();
          // Writing the empty model at once means the next start reads a valid file instead of
          // prompting again.
          ws.save(Settings.getWorkspaceFile(), Settings.getWorkspaceEncoding());
          break;
        default:
          throw exception;
      }
    }
    try {
      cn = new ConnectionModel(Settings.getConnectionsFile());
    }

    // prompt to restore connections if invalid
    catch (Exception exception) {
      // This prompt follows the same pattern as the workspace one, with its own message and title
      // from the string table.
      int option =
        JOptionPane.showOptionDialog(this,
          StandardMessages.newInstance(STRINGS[7], exception.getMessage()),
          StandardMessages.newInstance(STRINGS[11]),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null,
          new Object[] {
          Localization.getLabel(STRINGS[2]),
          Localization.getLabel(STRINGS[0])},
          Localization.getLabel(STRINGS[0]));
      switch (option) {
        case 0:
          cn = new ConnectionModel();
          // The empty connection model is saved over the failing file so that later loads succeed.
          cn.save(Settings.getConnectionsFile(), Settings.getConnectionsEncoding());
          break;
        default:
          throw exception;
      }
    }
    try {
      cfg = new ConfigModel(Settings.getConfigFile());
    }

    // prompt to restore config if invalid
    catch (Exception exception) {
      int option =
        JOptionPane.showOptionDialog(this,
          StandardMessages.newInstance(STRINGS[8], exception.getMessage()),
          StandardMessages.newInstance(STRINGS[10]),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null,
          new Object[] {
          Localization.getLabel(STRINGS[2]),
          Localization.getLabel(STRINGS[0])},
          Localization.getLabel(STRINGS[0]));
      switch (option) {
        case 0:
          // Recovery copies a resource from the system class loader over the config file, rather
          // than building an empty model as the other two cases do.
          InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(STRINGS[9]);
          try {
            FileUtilities.copy(stream, Settings.getConfigFile());
          } finally {
            // The stream is closed in finally, even when the copy throws.
            stream.close();
          }
          // The config is reloaded from the copied file. A failure at this point propagates
          // without another prompt.
          cfg = new ConfigModel(Settings.getConfigFile());
          break;
        default:
          throw exception;
      }
    }
    // The desktop and database models are built without a file, so they have no recovery path.
    dt = new DesktopModel();
    db = new DatabaseModel();
  }

  //-----------------------------------------------------------------------------
  //
  // private void createControllers()
  //
  //-----------------------------------------------------------------------------
  /**
   * Creates the controllers.
   *
   * @throws HelpSetException
   *           if the HelpSet cannot be found
   */
  private void createControllers()
    throws HelpSetException {

    // create controllers
    dtCtrl = new DesktopController(dt, this);
    cnCtrl = new ConnectionController(cn, this);
    wsCtrl = new WorkspaceController(ws, dt, this);
    // wsCtrl must already exist because the database controller receives it. The same holds for
    // the action controller below, which takes all the others.
    dbCtrl = new DatabaseController(db, cn, ws, dt, wsCtrl, this);
    frCtrl = new FindReplaceController(ws, dt, this);
    hpCtrl = new HelpController(ws, dt, this);
    actCtrl =
      new ActionController(ws, dt, cn, wsCtrl, dtCtrl, cnCtrl, dbCtrl, frCtrl, hpCtrl, this);
    // This is called only after every controller it was given has been constructed.
    actCtrl.setActionResourcesAndUpdateActions();
  }

  //-----------------------------------------------------------------------------
  //
  // private void createViews()
  //
  //-----------------------------------------------------------------------------
  /**
   * Creates the views.
   *
   * @throws IOException
   *           if a view cannot be created
   */
  private void createViews()
    throws IOException {

    // create views
    wsTreeView = new WorkspaceTreeView(ws, dt, wsCtrl, dtCtrl, actCtrl);
    dtView = new DesktopView(dt, cfg, ws, dtCtrl, this);
    // Every menu receives actCtrl, and the connection and window menus also receive their own
    // model and controller.
    fileMenu = new FileMenu(actCtrl);
    editMenu = new EditMenu(actCtrl);
    workspaceMenu = new WorkspaceMenu(actCtrl);
    connectionMenu = new ConnectionMenu(cn, cnCtrl, actCtrl);
    databaseMenu = new DatabaseMenu(actCtrl);
    windowMenu = new WindowMenu(dt, dtCtrl, actCtrl);
    helpMenu = new HelpMenu(actCtrl);

    // attach desktop view to controllers
    dtCtrl.setView(dtView);
    // These controllers were created before the view existed, so they get it afterwards. This has
    // to be repeated whenever the views are rebuilt.
    actCtrl.setView(dtView);
    frCtrl.setView(dtView);
  }

  //-----------------------------------------------------------------------------
  //
  // private void cleanWorkspace(Exception exception)
  //
  //-----------------------------------------------------------------------------
  /**
   * Prompts to replace the invalid workspace with a new one and saves it.
   *
   * @param exception
   *          the error raised by the invalid workspace
   * @throws Exception
   *           if the user cancels or any error occurs
   */
  private void cleanWorkspace(Exception exception)
    throws Exception {

    // Unlike the prompts in loadModels, the exception text here has its HTML tags stripped before
    // it is shown.
    int option =
      JOptionPane.showOptionDialog(this,
        StandardMessages.newInstance(STRINGS[3], TextUtilities.removeHTMLTag(exception
          .getMessage())),
        StandardMessages.newInstance(STRINGS[1]),
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.ERROR_MESSAGE,
        null,
        new Object[] {Localization.getLabel(STRINGS[2]),
        Localization.getLabel(STRINGS[0])},
        Localization.getLabel(STRINGS[0]));
    switch (option) {
      case 0:
        // The old file is deleted before the new model is saved. The boolean result of delete is
        // ignored.
        Settings.getWorkspaceFile().delete();
        ws = new WorkspaceModel();
        ws.save(Settings.getWorkspaceFile(), Settings.getWorkspaceEncoding());
        break;
      default:
        throw exception;
    }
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
    // A one-character entry is masked twice: first with 0x72, then with the index-0 key in the
    // loop.
    if (chars.length == 1) {
      chars[0] ^= 0x72;
    }
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with period five, so for example characters at indexes 0, 5 and 10 all
      // share the first key.
      switch (i % 5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 114;
          break;
      }
      // XOR with the same key reverses itself, so applying this step twice restores the input.
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the canonical shared instance, so equal table entries are the same object.
    return new String(chars).intern();
  }
}
