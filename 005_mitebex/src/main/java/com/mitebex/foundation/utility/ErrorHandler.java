package com.mitebex.foundation.utility;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A static class to display information contained within an exception.
 */
public class ErrorHandler
{
    /**
     * The title to show for non-fatal exceptions.
     */
    private static String NON_FATAL_TITLE;

    /**
     * The first message to display for non-fatal exceptions.
     */
    private static String NON_FATAL_HEADER;

    /**
     * The second message to display for non-fatal exceptions.
     */
    private static String NON_FATAL_FOOTER;

    /**
     * The title to show for exceptions that cause the app to exit.
     */
    private static String FATAL_TITLE;

    /**
     * The first message to display for exceptions that cause the app to exit.
     */
    private static String FATAL_HEADER;

    /**
     * The second message to display for exceptions that cause the app to exit.
     */
    private static String FATAL_FOOTER;

    /**
     * The default label for the 'Ok' button.
     */
    static String OK;

    /**
     * The default label for the 'Details' button.
     */
    static String DETAILS;

    /**
     * The default label for the 'Hide' button.
     */
    static String HIDE;

    /**
     * The list of resources to load.
     */
    private static String[] RESOURCES;

    /**
     * Displays a non-fatal error to the user.
     * The specified parent component will take focus
     * when this dialog is shown.
     *
     * @param parent    The component that will take focus.
     * @param throwable The throwable to display to the user.
     */
    public static void nonfatalInform(Component parent, Throwable throwable)
    {

        ErrorDialog dialog = new ErrorDialog(parent,
                                             NON_FATAL_TITLE,
                                             NON_FATAL_HEADER,
                                             NON_FATAL_FOOTER);

        dialog.setException(throwable);

        dialog.setVisible(true);
    }


    /**
     * Displays a fatal 'killer' error to the user.
     * The specified component will take focus when this dialog is shown.
     * After the error is shown, it is logged to a file and then
     * the system is exited with a return code of -1.
     *
     * @param parent    The component that will take focus.
     * @param throwable The throwable to display to the user.
     */
    public static void fatal(Component parent, Throwable throwable)
    {

        ErrorDialog dialog = new ErrorDialog(parent,
                                             FATAL_TITLE,
                                             FATAL_HEADER,
                                             FATAL_FOOTER);

        dialog.setException(throwable);

        dialog.setVisible(true);

        log(throwable);

        System.exit(-1);
    }

    private static final JoinPoint.EnclosingStaticPart initializeJoinPoint;
    private static final JoinPoint.EnclosingStaticPart logJoinPoint;

    private static void initialize()
    {
        try
        {
            Resources resources = new Resources(RESOURCES);

            NON_FATAL_TITLE = resources.getString(strings[9]);
            NON_FATAL_HEADER = resources.getString(strings[5]);
            NON_FATAL_FOOTER = resources.getString(strings[10]);
            FATAL_TITLE = resources.getString(strings[8]);
            FATAL_HEADER = resources.getString(strings[6]);
            FATAL_FOOTER = resources.getString(strings[2]);
            OK = resources.getString(strings[4]);
            DETAILS = resources.getString(strings[3]);
            HIDE = resources.getString(strings[7]);
        }
        catch (Throwable t)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(t, initializeJoinPoint);
        }
    }

    /**
     * Encodes the stack trace for a Throwable as a string.
     * @param aThrowable The exception to grab the stack trace from.
     * @return The stack trace, encoded as a string.
     */
    public static String getStackTrace(Throwable aThrowable)
    {
        String results;
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);

        aThrowable.printStackTrace(printer);
        printer.flush();
        results = writer.toString();
        printer.close();
        return results;
    }

    /**
     * Log the exception to a file for later viewing.
     *
     * @param throwable The exception to write into the log.
     */
    private static void log(Throwable throwable)
    {

        throwable.printStackTrace(System.out);

        PrintWriter writer = null;

        try
        {
            writer = new PrintWriter(new FileOutputStream(strings[1], true));
            writer.println(strings[0]);
            writer.println();
            writer.println(new Date());
            writer.println();
            writer.println(throwable.getMessage());
            writer.println();
            throwable.printStackTrace(writer);
            writer.println();
        }
        catch (Throwable e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, logJoinPoint);
            //Non-fatal will not write to the log file.
            nonfatalInform(null, e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /*
     * Storage for encrypted strings.
     */
    private static final String[] strings;

    static
    {
        String[] t = new String[13];
        t[0] = decode("");
        t[1] = decode("");
        t[2] = decode("");
        t[3] = decode("");
        t[4] = decode("");
        t[5] = decode("");
        t[6] = decode("");
        t[7] = decode("");
        t[8] = decode("");
        t[9] = decode("");
        t[10] = decode("");
        t[11] = decode("");
        t[12] = decode("");
        strings = t;

        Factory factory;
        try
        {
            factory = new Factory(strings[11], Class.forName(strings[12]));
        }
        catch (ClassNotFoundException e)
        {
            throw new ExceptionInInitializerError(e);
        }

        initializeJoinPoint = factory.makeESJP(decode(""),
                factory.makeMethodSig("", decode(""), strings[12], "", "", "", decode("")), 83);
        logJoinPoint = factory.makeESJP(decode(""),
                factory.makeMethodSig("", decode(""), strings[12], decode(""), decode(""), "", decode("")), 183);

        // Default texts, replaced by the resource values in initialize()
        NON_FATAL_TITLE = decode("");
        NON_FATAL_HEADER = decode("");
        NON_FATAL_FOOTER = decode("");
        FATAL_TITLE = decode("");
        FATAL_HEADER = decode("");
        FATAL_FOOTER = decode("");
        OK = strings[4];
        DETAILS = decode("");
        HIDE = decode("");
        RESOURCES = new String[]{decode("")};

        initialize();
    }

    /**
     * Decodes an encrypted string by masking each character with a rotating key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Single characters get an extra mask
        if (chars.length == 1)
        {
            chars[0] ^= 0xd;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
