/*
 * Listens to the workspace tree model and writes the whole workspace to disk after every change
 * event, whatever kind of change it was. The controller it was built with supplies the model to
 * save and the parent frame for error messages, through WorkspaceController's static accessors. An
 * IOException from saving is logged and shown to the user as a nonfatal error, and editing goes
 * on. At class load the strings table is filled first, and then the join point descriptor that the
 * logging call uses is built from it.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Saves the workspace whenever the tree changes.
 */
class WorkspaceController$TreeListener implements TreeModelListener
{
    /**
     * Controller whose model is saved and whose frame hosts the error message; set once in the
     * constructor and never replaced.
     */
    final WorkspaceController controller;

    WorkspaceController$TreeListener(WorkspaceController controller)
    {
        this.controller = controller;
    }

    /**
     * All four callbacks ignore the event and save the whole workspace, so a run of edits causes
     * one full save per event.
     */
    public void treeNodesChanged(TreeModelEvent e)
    {
        save();
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
        save();
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
        save();
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
        save();
    }

    /**
     * Saves the workspace.
     */
    private void save()
    {
        try
        {
            // The file and encoding are read from Settings on every call, so a settings change
            // applies to the next save.
            WorkspaceController.workspaceOf(controller).save(Settings.getWorkspaceFile(), Settings.getWorkspaceEncoding());
        }
        catch (IOException e)
        {
            // The exception and this class's descriptor go to the logging aspect's before advice,
            // then to the user as nonfatal; nothing is rethrown.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(WorkspaceController.parentOf(controller), e);
        }
    }

    /**
     * Filled by the next static block, which runs before the join point block below because static
     * initializers run in textual order.
     */
    private final static String[] strings = new String[2];

    static
    {
        strings[0] = unscramble(scramble(""));
        strings[1] = unscramble(scramble(""));
    }

    // AspectJ join point
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    /**
     * Changes the input only when it has exactly one character, XORing that character; any other
     * length keeps its characters as they are.
     */
    private static char[] scramble(final String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2 && dst.length != 0) {
            dst[0] ^= 125;
        }
        return dst;
    }

    /**
     * XORs each character in place with a mask chosen by index modulo 5, so index 5 reuses the
     * mask of index 0; the passed array is changed.
     */
    private static String unscramble(final char[] src) {
        char[] dst = src;
        for (int b = 0; b < dst.length; ++b) {
            int mask;
            switch (b % 5) {
                case 0: {
                    mask = 51;
                    break;
                }
                case 1: {
                    mask = 82;
                    break;
                }
                case 2: {
                    mask = 21;
                    break;
                }
                case 3: {
                    mask = 104;
                    break;
                }
                default: {
                    mask = 125;
                    break;
                }
            }
            dst[b] ^= (char)mask;
        }
        return new String(dst).intern();
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is unchecked; it never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    static
    {
        try {
            // Class.forName fails if the name in strings[1] cannot be loaded, and the rethrow then
            // makes initialization of this class fail.
            Factory factory = new Factory(strings[0], Class.forName(strings[1]));
            ajc$tjp_0 = factory.makeESJP(unscramble(scramble("")), factory.makeMethodSig("", unscramble(scramble("")), strings[1], "", "", "", unscramble(scramble(""))), 463);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
}
