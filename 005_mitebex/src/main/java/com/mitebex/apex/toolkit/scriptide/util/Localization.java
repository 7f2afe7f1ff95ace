/*
 * Provides lookups for error messages, XML tag names, messages, labels and key mnemonics, each
 * from its own resource bundle. All bundles are loaded once in the static initializer for
 * Locale.US, whatever the default locale is. The initializer first builds the strings table, then
 * the ajc$tjp_0 static part used when getMnemonic logs a failure, and only then loads the bundles.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;

import org.aspectj.runtime.reflect.Factory;

public class Localization {

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key, and these
     * getters let it propagate.
     */
    public static String getErrorMessage(final String key) {
        return errorMessages.getString(key);
    }

    public static String getXMLTag(final String key) {
        return xmlTags.getString(key);
    }

    public static String getMessage(final String key) {
        return messages.getString(key);
    }

    public static String getLabel(final String key) {
        return labels.getString(key);
    }

    /**
     * Treats the bundle value as the name of a public static KeyEvent field and returns that
     * field's int. For example, "VK_F" gives KeyEvent.VK_F. A name with no such field is logged
     * and yields -1, while a missing key still throws MissingResourceException.
     */
    public static int getMnemonic(final String key) {
        try {
            final Field field =
                    KeyEvent.class.getField(mnemonics.getString(key));
            return field.getInt(null);
        } catch (NoSuchFieldException ex) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
        } catch (IllegalAccessException ex) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
        }

        return -1;
    }

    /**
     * getBundle throws MissingResourceException when the bundle cannot be found, which fails class
     * initialization.
     */
    private static ResourceBundle loadResource(final String resource) {
        return ResourceBundle.getBundle(resource, Locale.US);
    }

    // Restores a string literal that is stored in scrambled form.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();

        // A single character also gets XOR 0x2a, which combines with the index 0 key to a mask of
        // 42 ^ 87 = 125.
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }

        for (int i = 0; i < chars.length; i++) {
            final int key;

            // The keys repeat every five characters: 87, 124, 110, 6, 42.
            switch (i % 5) {
            case 0:
                key = 87;
                break;
            case 1:
                key = 124;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 6;
                break;
            default:
                key = 42;
                break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }

    private static final ResourceBundle xmlTags;
    private static final ResourceBundle messages;
    private static final ResourceBundle labels;
    private static final ResourceBundle mnemonics;

    private static final ResourceBundle errorMessages;

    public static boolean flag;

    private static final String[] strings;

    static {
        // These must exist before the Factory is created, because it reads both entries.
        strings = new String[] { decode(""), decode("") };

        try {
            final Factory factory = new Factory(strings[0],
                    Class.forName(strings[1]));
            ajc$tjp_0 = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), strings[1],
                            decode(""), decode(""), "", decode("")),
                    53);
        } catch (ClassNotFoundException ex) {
            throw new ExceptionInInitializerError(ex);
        }

        // The bundles load after the Factory, so a missing class fails initialization before any
        // bundle is requested.
        errorMessages = loadResource(decode(""));
        xmlTags = loadResource(decode(""));
        messages = loadResource(decode(""));
        labels = loadResource(decode(""));
        mnemonics = loadResource(decode(""));
    }

    private static final org.aspectj.lang.JoinPoint.EnclosingStaticPart ajc$tjp_0;

}
