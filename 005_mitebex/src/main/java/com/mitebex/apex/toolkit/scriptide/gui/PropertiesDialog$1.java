/*
 * Listens for property changes on the dialog's option pane and turns a finished button choice into
 * an action. OK applies the entered properties and hides the dialog, and any other choice just
 * hides it. If the entered properties are rejected, the error is logged and shown, and the pane's
 * value is reset so the dialog stays open for another try. The static block builds the string
 * table and the join-point descriptor that the logging aspect receives.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Class to handle dialog window events.
 */
final class PropertiesDialog$1 implements PropertyChangeListener {
    /**
     * The dialog whose option pane is read and whose properties and visibility this listener
     * changes.
     */
    final PropertiesDialog owner;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] STRINGS;

    static {
        try {
            String[] strings = new String[3];
            strings[0] = decode(toChars(""));
            strings[1] = decode(toChars(""));
            strings[2] = decode(toChars(""));
            STRINGS = strings;
            Factory factory = new Factory(STRINGS[2], Class.forName(STRINGS[1]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")),
                    STRINGS[1],
                    decode(toChars("")), decode(toChars("")),
                    "", decode(toChars(""))), 143);
        } catch (Throwable t) {
            // Any failure while building the strings or join point leaves the initializer
            // unchecked, so the class fails to load rather than running with null static fields.
            throw rethrow(t);
        }
    }

    PropertiesDialog$1(PropertiesDialog dialog) {
        super();
        this.owner = dialog;
    }

    public void propertyChange(PropertyChangeEvent e) {
        boolean b = e.getPropertyName().equals(STRINGS[0]);
        // The unset marker means no button has been chosen yet, or the value was just reset by the
        // failure branch below, and both cases are ignored.
        if (b && PropertiesDialog._access$0(owner).getValue() != JOptionPane.UNINITIALIZED_VALUE) {
            int i = ((Integer) PropertiesDialog._access$0(owner).getValue()).intValue();
            if (i == JOptionPane.OK_OPTION) {
                try {
                    owner.updateFromDialog();
                    owner.setVisible(false);
                } catch (InvalidPropertiesException e0) {
                    InvalidPropertiesException e1 = e0;
                    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e1, ajc$tjp_0);
                    ErrorHandler.nonfatalInform(owner.getParent(), e1);
                    // Resetting the value lets the same button raise a change event again on its
                    // next press, since setting an equal value twice would not count as a change.
                    PropertiesDialog._access$0(owner).setValue(JOptionPane.UNINITIALIZED_VALUE);
                }
            } else {
                owner.setVisible(false);
            }
        }
    }

    // First decoding step: a single character gets an extra XOR.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // Second decoding step: XOR with a repeating five-value key.
    private static String decode(char[] chars) {
        // Each character is XORed with a key picked by its index modulo five; index 7 gives 7 % 5
        // = 2, so key 67.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so this cast lets a checked throwable leave the
        // method without a throws clause.
        throw (T) thrown;
    }
}
