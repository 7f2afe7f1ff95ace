/*
 * Runs the validation of one workspace item off the caller's code path, as the Runnable given to
 * the progress dialog. It passes the item to the controller through
 * WorkspaceController.validateItem. Any exception is logged, shown to the user as nonfatal, and
 * the progress dialog is hidden, so a failure still closes the dialog. At class load the strings
 * table is filled first, then the logging join point descriptor is built from it.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Worker thread to validate items.
 */
class WorkspaceController$ValidateThread implements Runnable
{
    /**
     * Item whose scripts are validated; fixed at construction.
     */
    private WSItem item;
    /**
     * Supplies the validation logic, the parent frame for errors and the progress dialog to hide
     * on failure.
     */
    final WorkspaceController controller;

    /**
     * Creates a new worker thread to validate items.
     *
     * @param controller the controller that validates
     * @param item item to validate
     */
    public WorkspaceController$ValidateThread(WorkspaceController controller, WSItem item)
    {
        this.controller = controller;
        this.item = item;
    }

    /**
     * Validates the item.
     */
    public void run()
    {
        try
        {
            // validateItem calls the controller's validate(WSItem), which reads the controller's
            // progress field, so that field must already be set.
            WorkspaceController.validateItem(controller, item);
        }
        catch (Exception e)
        {
            // Exceptions raised by validate(WSItem) outside its own per-script handling are logged
            // here with this class's join point descriptor.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(WorkspaceController.parentOf(controller), e);
            // validate(WSItem) hides the dialog only when its loop ends normally, so without this
            // line a failure would leave the dialog open.
            WorkspaceController.progressOf(controller).setVisible(false);
        }
    }

    /**
     * Both entries are set by the next static block, before the join point block reads them.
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
     * Only an input of exactly one character is changed, by XOR on its first character.
     */
    private static char[] scramble(final String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2 && dst.length != 0) {
            dst[0] ^= 60;
        }
        return dst;
    }

    /**
     * Each character is XORed in place with the mask for its index modulo 5; for a 7-character
     * array, indices 5 and 6 reuse the masks of 0 and 1.
     */
    private static String unscramble(final char[] src) {
        char[] dst = src;
        for (int b = 0; b < dst.length; ++b) {
            int mask;
            switch (b % 5) {
                case 0: {
                    mask = 80;
                    break;
                }
                case 1: {
                    mask = 32;
                    break;
                }
                case 2: {
                    mask = 1;
                    break;
                }
                case 3: {
                    mask = 46;
                    break;
                }
                default: {
                    mask = 60;
                    break;
                }
            }
            dst[b] ^= (char)mask;
        }
        return new String(dst).intern();
    }

    /**
     * Lets a checked Throwable escape unchanged through an unchecked cast to T; never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    static
    {
        try {
            // Here strings[1] is the first Factory argument and strings[0] the class name to load.
            Factory factory = new Factory(strings[1], Class.forName(strings[0]));
            ajc$tjp_0 = factory.makeESJP(unscramble(scramble("")), factory.makeMethodSig("", unscramble(scramble("")), strings[0], "", "", "", unscramble(scramble(""))), 478);
        } catch (Throwable ex) {
            // The throw keyword tells Java the block ends abruptly, which keeps the final field's
            // assignment rules satisfied.
            throw rethrow(ex);
        }
    }
}
