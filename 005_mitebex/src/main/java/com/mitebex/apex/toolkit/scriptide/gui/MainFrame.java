/*
 * Builds the application's main window and the objects behind it. Workspace, connection and
 * configuration models are read from files named by Settings. If one cannot be read, the user may
 * recreate it or abort startup. Controllers are then built around those shared models, and the
 * tree view, desktop view and menus around the controllers. Last, everything is put into a menu
 * bar, a toolbar and a split pane. The order models, then controllers, then views is required,
 * because each stage takes the objects of the stage before it, and exit() shuts down only after
 * every desktop window agrees to close.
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
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.InputStream;

import javax.help.HelpSetException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The root frame of ScriptIDE.
 */
public class MainFrame extends JFrame
{
  private static final long serialVersionUID = 6585606110913597426L;
    /**
     * Static join point descriptors handed to the ExceptionLogging before-advice calls: the
     * constructor one is used when view creation fails, the load one for each failure in
     * loadModels.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$JoinPoint$constructor;
    private static final JoinPoint.EnclosingStaticPart ajc$JoinPoint$load;
    
    /**
     * Filled by loadModels and shared by reference among the controllers and views; cleanWorkspace
     * may replace ws, after which every controller holding the old workspace has to be rebuilt.
     */
    private WorkspaceModel ws;
    private DesktopModel dt;
    private ConnectionModel cn;
    private DatabaseModel db;
    private ConfigModel cfg;
    /**
     * Built by createControllers; actCtrl receives most of the others and so is created last.
     */
    private WorkspaceController wsCtrl;
    private DesktopController dtCtrl;
    private ConnectionController cnCtrl;
    private DatabaseController dbCtrl;
    private FindReplaceController frCtrl;
    private HelpController hpCtrl;
    private ActionController actCtrl;
    /**
     * Built by createViews together with the menu fields below, which the constructor then puts
     * into the menu bar.
     */
    private WorkspaceTreeView wsTreeView;
    private DesktopView dtView;
    private JMenu fileMenu;
    private JMenu editMenu;
    private JMenu workspaceMenu;
    private JMenu connectionMenu;
    private JMenu databaseMenu;
    private JMenu windowMenu;
    private JMenu helpMenu;
    
    /* Encoded message keys, layout constraints and join point names. */
    private static final String[] strings;
    
    static {
        // The decoded array is assigned to strings before the Factory is built, because the
        // Factory and both signatures read strings[12] and strings[13].
        try {
            final String[] decoded = new String[14];
            decoded[0] = toText(toChars(""));
            decoded[1] = toText(toChars(""));
            decoded[2] = toText(toChars(""));
            decoded[3] = toText(toChars(""));
            decoded[4] = toText(toChars(""));
            decoded[5] = toText(toChars(""));
            decoded[6] = toText(toChars(""));
            decoded[7] = toText(toChars(""));
            decoded[8] = toText(toChars(""));
            decoded[9] = toText(toChars(""));
            decoded[10] = toText(toChars(""));
            decoded[11] = toText(toChars(""));
            decoded[12] = toText(toChars(""));
            decoded[13] = toText(toChars(""));
            strings = decoded;
            final Factory factory = new Factory(MainFrame.strings[13], Class.forName(MainFrame.strings[12]));
            ajc$JoinPoint$constructor = factory.makeESJP(toText(toChars("")),
                    factory.makeConstructorSig("", MainFrame.strings[12], "", "", toText(toChars(""))), 60);
            ajc$JoinPoint$load = factory.makeESJP(toText(toChars("")),
                    factory.makeMethodSig("", toText(toChars("")), MainFrame.strings[12], "", "",
                            toText(toChars("")), toText(toChars(""))), 159);
        } catch (final Throwable thrown) {
            // rethrow lets a checked throwable leave the initializer without wrapping; as with any
            // exception from a static initializer, a non-Error surfaces to the caller as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Throws Exception because loadModels and cleanWorkspace rethrow the original failure when the
     * user declines recovery, so startup aborts instead of running without a model.
     */
    public MainFrame() throws HelpSetException, Exception {
        super(Localization.getLabel(MainFrame.strings[2]));

        /************************************************************
         * Step 1, load the models...
         ************************************************************/
        loadModels();
        /************************************************************
         * Step 2, initialize the controllers...
         ************************************************************/
        createControllers();
        /************************************************************
         * Step 3, initialize the views...
         ************************************************************/
        try {
            // An IllegalArgumentException here is handled as unusable workspace content: it is
            // logged, the user is asked to reset the workspace, and the controllers and views are
            // rebuilt; a second failure propagates out of the constructor.
            createViews();
        } catch (final IllegalArgumentException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$JoinPoint$constructor);
            cleanWorkspace(e);
            // Controllers are recreated because the ones from the first attempt still reference
            // the workspace that cleanWorkspace replaced.
            createControllers();
            createViews();
        }
        /************************************************************
         * Step 4, initialize menu bar and toolbar...
         ************************************************************/
        final JMenuBar menuBar = new JMenuBar(); /* MENU BAR */
        // The menu fields are only set by createViews, so this must follow step 3; menus appear
        // left to right in the order added.
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(workspaceMenu);
        menuBar.add(connectionMenu);
        menuBar.add(databaseMenu);
        menuBar.add(windowMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        // The toolbar drives the same ActionController as the menus, so both share one set of
        // actions.
        getContentPane().add(new MainToolbar(actCtrl), MainFrame.strings[1]); /* TOOLBAR */
        /************************************************************
         * Step 5, initialize the main layout...
         ************************************************************/
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, wsTreeView, dtView);
        splitPane.setOneTouchExpandable(true);
        getContentPane().add(splitPane, MainFrame.strings[0]);
    }

    public void exit() {
        // closeAll returning false (for example a window refusing to close) leaves the application
        // running with nothing cleaned up.
        if (dtCtrl.closeAll()) {
            // The workspace controller is cleaned up before System.exit, since nothing after that
            // call runs.
            wsCtrl.cleanup();
            System.exit(0);
        }
    }

    /**
     * Each of the three file-backed models follows the same pattern: try to load it, otherwise log
     * and ask. showOptionDialog returns the index of the chosen option, so yesLabel at index 0
     * matches YES_OPTION and noLabel at index 1 matches NO_OPTION; closing the dialog returns -1
     * and, like No, reaches the default branch and rethrows.
     */
    private void loadModels() throws Exception {
        try {
            ws = new WorkspaceModel(Settings.getWorkspaceFile(), FileType.save);
        } catch (Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$JoinPoint$load);
            final String yesLabel = Localization.getLabel(MainFrame.strings[4]);
            final String noLabel = Localization.getLabel(MainFrame.strings[6]);
            switch (JOptionPane.showOptionDialog(
                    this,
                    StandardMessages.newInstance(MainFrame.strings[5], e.getMessage()),
                    StandardMessages.newInstance(MainFrame.strings[3]),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    new Object[] { yesLabel, noLabel },
                    noLabel)) {
                case JOptionPane.YES_OPTION:
                    // A fresh empty workspace is saved at once so the next start finds a readable
                    // file; if the save throws, the exception leaves the constructor.
                    ws = new WorkspaceModel();
                    ws.save(Settings.getWorkspaceFile(),
                            Settings.getWorkspaceEncoding());
                    break;
                default:
                    throw e;
            }
        } try {
            // Same recovery as the workspace, with its own message keys and the connections file
            // and encoding.
            cn = new ConnectionModel(Settings.getConnectionsFile());
        } catch (Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$JoinPoint$load);
            final String yesLabel = Localization.getLabel(MainFrame.strings[4]);
            final String noLabel = Localization.getLabel(MainFrame.strings[6]);
            switch (JOptionPane.showOptionDialog(
                    this,
                    StandardMessages.newInstance(MainFrame.strings[10], e.getMessage()),
                    StandardMessages.newInstance(MainFrame.strings[9]),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    new Object[] { yesLabel, noLabel },
                    noLabel)) {
                case JOptionPane.YES_OPTION:
                    cn = new ConnectionModel();
                    cn.save(Settings.getConnectionsFile(),
                            Settings.getConnectionsEncoding());
                    break;
                default:
                    throw e;
            }
        } try {
            // The configuration is recovered differently: on Yes a bundled resource is copied over
            // the config file and then loaded again, so a failure of that second load propagates.
            cfg = new ConfigModel(Settings.getConfigFile());
        } catch (Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$JoinPoint$load);
            final String yesLabel = Localization.getLabel(MainFrame.strings[4]);
            final String noLabel = Localization.getLabel(MainFrame.strings[6]);
            switch (JOptionPane.showOptionDialog(
                    this,
                    StandardMessages.newInstance(MainFrame.strings[8], e.getMessage()),
                    StandardMessages.newInstance(MainFrame.strings[11]),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    new Object[] { yesLabel, noLabel },
                    noLabel)) {
                case JOptionPane.YES_OPTION:
                    final InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(MainFrame.strings[7]);
                    // The stream is closed in the finally block whether or not the copy succeeds.
                    try {
                        FileUtilities.copy(in, Settings.getConfigFile());
                    } finally {
                        in.close();
                    }
                    cfg = new ConfigModel(Settings.getConfigFile());
                    break;
                default:
                    throw e;
            }
        }
        // Desktop and database models have no backing file and always start empty.
        dt = new DesktopModel();
        db = new DatabaseModel();
    }

    /**
     * Throws HelpSetException, which can come from building the help controller; wsCtrl must exist
     * before dbCtrl and actCtrl, which take it as an argument.
     */
    private void createControllers() throws HelpSetException {
        dtCtrl = new DesktopController(dt, this);
        cnCtrl = new ConnectionController(cn, this);
        wsCtrl = new WorkspaceController(ws, dt, this);
        dbCtrl = new DatabaseController(db, cn, ws, dt, wsCtrl, this);
        frCtrl = new FindReplaceController(ws, dt, this);
        hpCtrl = new HelpController(ws, dt, this);
        actCtrl = new ActionController(ws, dt, cn, wsCtrl, dtCtrl, cnCtrl, dbCtrl, frCtrl, hpCtrl, this);

        /************************************************************
         * Set the action resources and update the actions...
         ************************************************************/
        actCtrl.setActionResourcesAndUpdateActions();
    }

    /**
     * Views take controllers in their constructors, while controllers receive their view
     * afterwards through setView, since the desktop view needs dtCtrl first.
     */
    private void createViews() throws IOException {
        wsTreeView = new WorkspaceTreeView(ws, dt, wsCtrl, dtCtrl, actCtrl);
        dtView = new DesktopView(dt, cfg, ws, dtCtrl, this);
        fileMenu = new FileMenu(actCtrl);
        editMenu = new EditMenu(actCtrl);
        workspaceMenu = new WorkspaceMenu(actCtrl);
        connectionMenu = new ConnectionMenu(cn, cnCtrl, actCtrl);
        databaseMenu = new DatabaseMenu(actCtrl);
        windowMenu = new WindowMenu(dt, dtCtrl, actCtrl);
        helpMenu = new HelpMenu(actCtrl);

        /************************************************************
         * Set the view on the controllers that need it...
         ************************************************************/
        dtCtrl.setView(dtView);
        actCtrl.setView(dtView);
        frCtrl.setView(dtView);
    }

    /**
     * Offers to reset the workspace after its content failed in view creation; HTML tags are
     * stripped from the message before display. On Yes the old file is deleted and an empty
     * workspace is saved in its place; any other choice rethrows e, the exception caught in the
     * constructor.
     */
    private void cleanWorkspace(final Exception e) throws Exception {
        final String yesLabel = Localization.getLabel(MainFrame.strings[4]);
        final String noLabel = Localization.getLabel(MainFrame.strings[6]);
        switch (JOptionPane.showOptionDialog(
                this,
                StandardMessages.newInstance(MainFrame.strings[5], TextUtilities.removeHTMLTag(e.getMessage())),
                StandardMessages.newInstance(MainFrame.strings[3]),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                new Object[] { yesLabel, noLabel },
                noLabel)) {
            case JOptionPane.YES_OPTION:
                Settings.getWorkspaceFile().delete();
                ws = new WorkspaceModel();
                ws.save(Settings.getWorkspaceFile(),
                        Settings.getWorkspaceEncoding());
                break;
            default:
                throw e;
        }
    }

    /* First decoding stage: strings shorter than two characters get their first character flipped. */
    private static char[] toChars(final String s) {
        // Works on the new array from toCharArray, so the argument string is never changed.
        final char[] charArray = s.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        charArray[0] ^= 0x40;
        return charArray;
    }

    /* Second decoding stage: each character is xor-ed with a key cycling over five values. */
    private static String toText(final char[] value) {
        // Decodes the array in place and returns an interned string, so equal decoded texts share
        // one instance; the key for position n is picked by n % 5, so position 7 uses the case 2
        // key.
        final int length = value.length;
        int n = 0;
        // The first character is decoded before the length is checked when the text is that short.
        boolean checkLength = length > 1;
        while (!checkLength || n < length) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 64;
                    break;
            }
            value[n] ^= key;
            ++n;
            checkLength = true;
        }
        return new String(value).intern();
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, is thrown unwrapped.
     * The RuntimeException return type exists only so callers can write throw rethrow(...), which
     * tells the compiler the block ends there, needed for the final static fields.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
