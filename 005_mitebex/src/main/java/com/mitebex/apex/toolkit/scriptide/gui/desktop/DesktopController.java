package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PrintUtility;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.Component;
import java.io.IOException;
import java.util.Enumeration;

import javax.print.PrintException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The logical functions offered by the desktop, using the data model to
 * implement them, and providing high-level error handling.
 */
public class DesktopController {

    private DesktopModel  dt;

    private DesktopView   dtView;

    // Owner of the dialogs shown here and source of the focus owner kept on select
    private JFrame        parent;

    public DesktopController(DesktopModel model, JFrame parentFrame) {
        Validator.nonnull(model);
        Validator.nonnull(parentFrame);
        dt = model;
        parent = parentFrame;
    }

    public void setView(DesktopView v) {
        Validator.nonnull(v);
        dtView = v;
    }

    /**
     * Select a file within the desktop and make sure that keyboard focus
     * remains in the currently-active window. (Normally selecting a file
     * within the desktop will bring that document's internal frame to
     * the front, stealing keyboard focus. Ordinarily this is not considered
     * a problem, but in some cases the re-focus causes inappropriate actions
     * in the various components.)
     */
    public void select(DesktopFile f) {
        Validator.nonnull(f);

        final Component focus = parent.getFocusOwner();

        dt.select(f);

        if (focus != null) {
            focus.requestFocus();
        }
    }

    public void clearSelection() {
        dt.clearSelection();
    }

    public void open(WSScript script) {
        Validator.nonnull(script);

        final DesktopFile f = dt.add(script);
        dt.select(f);
    }

    public boolean save(DesktopFile f) {
        try {
            dt.save(f);
            return true;
        } catch (IOException e) {
        	ErrorHandler.nonfatalInform(parent, e);
            return false;
        }
    }

    public boolean saveAll() {
        boolean rval = true;
        DesktopFile file;

        for (Enumeration en = dt.getFiles(); en.hasMoreElements();) {
            file = (DesktopFile)en.nextElement();
            if (file.isOutdated()) {
                if (!save(file)) {
                    rval = false;
                }
            }
        }
        return rval;
    }

    /**
     * Close the given file, with the standard "do you want to save?"
     * prompt if the file is outdated. Choosing the third option of the
     * prompt cancels the close.
     */
    public boolean close(DesktopFile f) {
        if (f.isOutdated()) {
            final int rv;
            select(f);

            final String postponeText = Localization.getLabel(";/:$h");
            final String noText = Localization.getLabel(";5h");
            final String yesText = Localization.getLabel("; /");
            rv = JOptionPane.showOptionDialog(
            		parent,
            		StandardMessages.newInstance(
                    	";75$q8.m8>3% %8", f.getName()),
                    StandardMessages.newInstance(";85$i/)('"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[]{yesText, noText, postponeText},
                    yesText);
            
            switch(rv) {
                case JOptionPane.YES_OPTION:
                    if (!save(f)) {
                        return false;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                default:
                    return false;
            }
       }
        dt.remove(f);
        return true;
    }

    public boolean closeAll() {
        if (dt.containsOutdated()) {
            final int rv;

            final String postponeText = Localization.getLabel(";/:$h");
            final String noText = Localization.getLabel(";5h");
            final String yesText = Localization.getLabel("; /");
            rv = JOptionPane.showOptionDialog(
            		parent,
            		StandardMessages.newInstance(
                    	";6G8$.@:2(:,7!&!"),
                    StandardMessages.newInstance(";85$i/)('"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, new Object[]{yesText, noText, postponeText},
                    yesText);

            switch(rv) {
                case JOptionPane.YES_OPTION:
                    if (!saveAll()) {
                        return false;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                default:
                    return false;
            }
        }
        while (dt.getNumFiles() > 0) {
            dt.remove(dt.getFile(0));
        }
        return true;
    }

    /** Revert the given file to its saved version, by reloading its document
     */
    public boolean revert(DesktopFile f) {
        try {
            dt.revert(f);
            return true;
        } catch (IOException e) {
        	ErrorHandler.nonfatalInform(parent, e);
            return false;
        }
    }

    public void setOutdated(DesktopFile f, boolean b) {
        dt.setOutdated(f, b);
    }

    public boolean print(DesktopFile f) {
        try {
            new PrintUtility().print(dtView.getInternalFrame(dt.getSelection()).getTitle(), dt.getSelection());
            return true;
        } catch (PrintException e) {
            final JOptionPane msg = new JOptionPane(e.getMessage(), JOptionPane.ERROR_MESSAGE);
            msg.createDialog(parent, ";/3video").setVisible(true);
            return false;
        }
    }
}
