package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.AuthenticationException;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.PermissionException;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.WebserviceException;
import com.mitebex.apex.toolkit.scriptide.gui.help.HelpController;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

public class ErrorHandler {
    
    private static final String[] texts = {
            decode(flipCase("")), decode(flipCase("")), decode(flipCase("")), decode(flipCase("")),
            decode(flipCase("")), decode(flipCase("")), decode(flipCase("")), decode(flipCase("")) };

    private static final Logger LOGGER = Logger.getLogger(ErrorHandler.class);

    
    private static String NON_FATAL_TITLE;
    
    private static String NON_FATAL_HEADER;
    
    private static String NON_FATAL_FOOTER;
    
    private static String FATAL_TITLE;
    
    private static String FATAL_HEADER;
    
    private static String FATAL_FOOTER;
    
    static String OK;
    
    static String DETAILS;
    
    static String HIDE;
    
    private static final ResourceBundle RESOURCE;

    
    // Built-in defaults first, then replaced by the localized texts from the bundle.
    static {
        NON_FATAL_TITLE = decode(flipCase(""));
        NON_FATAL_HEADER = decode(flipCase(""));
        NON_FATAL_FOOTER = decode(flipCase(""));
        FATAL_TITLE = decode(flipCase(""));
        FATAL_HEADER = decode(flipCase(""));
        FATAL_FOOTER = decode(flipCase(""));
        OK = decode(flipCase(""));
        DETAILS = decode(flipCase(""));
        HIDE = decode(flipCase(""));

        RESOURCE = ResourceBundle.getBundle(decode(flipCase("")));
        try {
            NON_FATAL_TITLE = RESOURCE.getString(decode(flipCase("")));
            NON_FATAL_HEADER = RESOURCE.getString(decode(flipCase("")));
            NON_FATAL_FOOTER = RESOURCE.getString(decode(flipCase("")));
            
            FATAL_TITLE = RESOURCE.getString(decode(flipCase("")));
            FATAL_HEADER = RESOURCE.getString(decode(flipCase("")));
            FATAL_FOOTER = RESOURCE.getString(decode(flipCase("")));
            
            OK = RESOURCE.getString(decode(flipCase("")));
            DETAILS = RESOURCE.getString(decode(flipCase("")));
            HIDE = RESOURCE.getString(decode(flipCase("")));
        }
        catch (Throwable t) {
            
             LOGGER.warn(decode(flipCase("")), t);
        }
    }
    
    public static void nonfatalInform(final Component parent, Throwable throwable) {
        JEditorPane dialogPane = null;
        if (throwable instanceof AuthenticationException) {
            dialogPane = new JEditorPane(texts[3], RESOURCE.getString(texts[2]));
        }
        else if (throwable instanceof PermissionException) {
            dialogPane = new JEditorPane(texts[3], RESOURCE.getString(texts[5]));
        }
        else if (throwable instanceof WebserviceException) {
            String code = ((WebserviceException) throwable).getStatus();
            String message = RESOURCE.getString(texts[1]).replace(texts[0], code);
            dialogPane = new JEditorPane(texts[3], message);
        }
        
        if (dialogPane != null) {
            dialogPane.setBackground(parent.getBackground());
            dialogPane.setEditable(false);
            dialogPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        new HelpController(parent).openUserSetupHelp();
                    }
                }
            });
            JOptionPane.showMessageDialog(parent, dialogPane, RESOURCE.getString(texts[4]), JOptionPane.ERROR_MESSAGE);
            if (ActionController.flag == 0) {
                return;
            }
        }
        ErrorDialog dialog = new ErrorDialog(parent, NON_FATAL_TITLE, NON_FATAL_HEADER, NON_FATAL_FOOTER);
        dialog.setException(throwable);
        dialog.setVisible(true);

    }

    public static void fatal(Component parent, Throwable throwable) {
        ErrorDialog dialog = new ErrorDialog(parent, FATAL_TITLE, FATAL_HEADER, FATAL_FOOTER);
        dialog.setException(throwable);
        dialog.setVisible(true);

        log(throwable);

        System.exit(-1);
    }

    private static void log(Throwable throwable) {
        throwable.printStackTrace(System.out);
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileOutputStream(texts[7], true));
            out.println(texts[6]);
            out.println();

            out.println(new Date());
            out.println();
            out.println(throwable.getMessage());
            out.println();
            throwable.printStackTrace(out);
            out.println();
        } catch (Throwable t) {
            nonfatalInform(null, t);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    // Toggles the case bit of the first character of a one-character string.
    private static char[] flipCase(final String str) {
        char[] value = str.toCharArray();
        if (value.length < 2) {
            value[0] ^= ' ';
        }
        return value;
    }
    
    // XOR-decodes the characters with a rotating five-value key.
    private static String decode(final char[] array) {
        int i = 0;
        do {
            final char c = array[i];
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = '\u007f';
                    break;
                }
                case 1: {
                    c2 = '\u0007';
                    break;
                }
                case 2: {
                    c2 = '7';
                    break;
                }
                case 3: {
                    c2 = 'j';
                    break;
                }
                default: {
                    c2 = ' ';
                    break;
                }
            }
            array[i] = (char)(c ^ c2);
            ++i;
        } while (i < array.length);
        return new String(array).intern();
    }

}
