package com.mitebex.apex.toolkit.scriptide;

import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Provide access to application attributes.
 */
public class Settings {

    // encoded string table, decoded on class initialization...
    private static final String[] STRINGS = {
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };

    private static ResourceBundle settings;

    static {
        ResourceBundle cache = null;
        // in the event that the settings cannot be loaded...
        try {
            cache = ResourceBundle.getBundle(decode(prepare("")));
        } catch (Exception e) {
            try {
                // prompt for the ability to restore the settings file...
                final String yes = Localization.getLabel(decode(prepare("")));
                final String no = Localization.getLabel(decode(prepare("")));
                final String body = StandardMessages.newInstance(
                        decode(prepare("")),
                        e.getMessage());
                final int option = JOptionPane.showOptionDialog(
                        null,
                        body,
                        StandardMessages.newInstance(
                                decode(prepare(""))),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        new Object[]{
                                yes,
                                no
                        },
                        no);
                // take the according action...
                switch (option) {
                    case JOptionPane.YES_OPTION: // restore the settings file...
                        // obtain the bundled copy of the file...
                        final InputStream reference = ClassLoader.getSystemClassLoader().getResourceAsStream(decode(prepare("")));
                        try {
                            // copy the file...
                            FileUtilities.copy(
                                    reference,
                                    new File(STRINGS[25]));
                        } finally {
                            // close the reference...
                            reference.close();
                        }
                        System.exit(0);
                        break;
                    default:
                        throw e;
                }
            } catch (Exception f) {
                throw new ExceptionInInitializerError(f.getMessage());
            }
        }
        // assign result to resource bundle...
        settings = cache;
    }
    // application value cache...
    private static Dimension minTileSize;
    private static File configFile;
    private static File connectionsFile;
    private static File workspaceDir;
    private static File workspaceFile;
    private static Font workspaceTreeFont;
    private static Font workspaceTreeOutdatedFont;
    private static Color validatedColor;
    private static Color unvalidatedColor;
    private static DateFormat timestampFormat;
    private static DateFormat exportTimestampFormat;
    private static Dimension frameSize;
    private static Dimension desktopFrameDelta;
    private static Dimension desktopFrameSize;
    private static Dimension exceptionTraceSize;
    private static Integer textFieldSize;
    private static Dimension textAreaSize;
    private static String revisionPrefix;

    /**
     * Returns the minimum tile size for the workspace layout.
     *
     * @return the minimum tile size for the workspace layout.
     */
    public static Dimension getMinTileSize() {
        if (minTileSize == null) {
            minTileSize = TextUtilities.parseDimension(settings.getString(STRINGS[19]));
        }
        return minTileSize;
    }

    /**
     * Returns the name of the help set.
     *
     * @return the name of the help set.
     */
    public static String getHelpSet() {
        return settings.getString(STRINGS[6]);
    }

    /**
     * Returns the path to the configuration file.
     *
     * @return the path to the configuration file.
     */
    public static File getConfigFile() {
        if (configFile == null) {
            configFile = new File(settings.getString(STRINGS[13])).getAbsoluteFile();
        }
        return configFile;
    }

    /**
     * Returns the encoding for the configuration file.
     *
     * @return the encoding for the configuration file.
     */
    public static String getConfigEncoding() {
        return settings.getString(STRINGS[14]);
    }

    /**
     * Returns the path to the connections file.
     *
     * @return the path to the connections file.
     */
    public static File getConnectionsFile() {
        if (connectionsFile == null) {
            connectionsFile = new File(settings.getString(STRINGS[7])).getAbsoluteFile();
        }
        return connectionsFile;
    }

    /**
     * Returns the encoding for the connections file.
     *
     * @return the encoding for the connections file.
     */
    public static String getConnectionsEncoding() {
        return settings.getString(STRINGS[5]);
    }

    /**
     * Returns the location of the workspace directory.
     *
     * @return the location of the workspace directory.
     */
    public static File getWorkspaceDir() {
        if (workspaceDir == null) {
            workspaceDir = new File(settings.getString(STRINGS[16])).getAbsoluteFile();
        }
        return workspaceDir;
    }

    /**
     * Returns the path to the workspace file.
     *
     * @return the path to the workspace file.
     */
    public static File getWorkspaceFile() {
        if (workspaceFile == null) {
            workspaceFile = new File(settings.getString(STRINGS[2])).getAbsoluteFile();
        }
        return workspaceFile;
    }

    /**
     * Returns the encoding for the workspace file.
     *
     * @return the encoding for the workspace file.
     */
    public static String getWorkspaceEncoding() {
        return settings.getString(STRINGS[11]);
    }

    /**
     * Returns the prefix to use for scripts.
     *
     * @return the prefix to use for scripts.
     */
    public static String getScriptPrefix() {
        return settings.getString(STRINGS[1]);
    }

    /**
     * Returns the suffix to use for scripts.
     *
     * @return the suffix to use for scripts.
     */
    public static String getScriptSuffix() {
        return settings.getString(STRINGS[0]);
    }

    /**
     * Returns the format for timestamps.
     *
     * @return the format for timestamps.
     */
    public static DateFormat getTimestampFormat() {
        if (timestampFormat == null) {
            timestampFormat = new SimpleDateFormat(settings.getString(STRINGS[23]));
        }
        return timestampFormat;
    }

    /**
     * Returns the format for timestamps used in exports.
     *
     * @return the format for timestamps used in exports.
     */
    public static DateFormat getExportTimestampFormat() {
        if (exportTimestampFormat == null) {
            exportTimestampFormat = new SimpleDateFormat(settings.getString(STRINGS[9]));
        }
        return exportTimestampFormat;
    }

    /**
     * Returns the encoding to use for exports.
     *
     * @return the encoding to use for exports.
     */
    public static String getExportEncoding() {
        return settings.getString(STRINGS[3]);
    }

    /**
     * Returns the font to use for the workspace tree.
     *
     * @return the font to use for the workspace tree.
     */
    public static Font getWorkspaceTreeFont() {
        if (workspaceTreeFont == null) {
            workspaceTreeFont = new Font(STRINGS[8], Font.PLAIN, 12);
        }
        return workspaceTreeFont;
    }

    /**
     * Returns the font to use for the workspace tree when a node is marked outdated.
     *
     * @return the font to use for the workspace tree when a node is marked outdated.
     */
    public static Font getWorkspaceTreeOutdatedFont() {
        if (workspaceTreeOutdatedFont == null) {
            workspaceTreeOutdatedFont = new Font(STRINGS[8], Font.BOLD, 12);
        }
        return workspaceTreeOutdatedFont;
    }

    /**
     * Returns the color to use when a workspace node has been validated.
     *
     * @return the color to use when a workspace node has been validated.
     */
    public static Color getValidatedColor() {
        if (validatedColor == null) {
            validatedColor = TextUtilities.parseColor(settings.getString(STRINGS[20]));
        }
        return validatedColor;
    }

    /**
     * Returns the color to use when a workspace node is unvalidated.
     *
     * @return the color to use when a workspace node is unvalidated.
     */
    public static Color getUnvalidatedColor() {
        if (unvalidatedColor == null) {
            unvalidatedColor = TextUtilities.parseColor(settings.getString(STRINGS[18]));
        }
        return unvalidatedColor;
    }

    /**
     * Returns the size of the application frame.
     *
     * @return the size of the application frame.
     */
    public static Dimension getFrameSize() {
        if (frameSize == null) {
            frameSize = TextUtilities.parseDimension(settings.getString(STRINGS[17]));
        }
        return frameSize;
    }

    /**
     * Returns the size delta for desktop frames.
     *
     * @return the size delta for desktop frames.
     */
    public static Dimension getDesktopFrameDelta() {
        if (desktopFrameDelta == null) {
            desktopFrameDelta = TextUtilities.parseDimension(settings.getString(STRINGS[4]));
        }
        return desktopFrameDelta;
    }

    /**
     * Returns the size of the desktop frame.
     *
     * @return the size of the desktop frame.
     */
    public static Dimension getDesktopFrameSize() {
        if (desktopFrameSize == null) {
            desktopFrameSize = TextUtilities.parseDimension(settings.getString(STRINGS[21]));
        }
        return desktopFrameSize;
    }

    /**
     * Returns the size of the exception trace dialog.
     *
     * @return the size of the exception trace dialog.
     */
    public static Dimension getExceptionTraceSize() {
        if (exceptionTraceSize == null) {
            exceptionTraceSize = TextUtilities.parseDimension(settings.getString(STRINGS[15]));
        }
        return exceptionTraceSize;
    }

    /**
     * Returns the standard size of a text field.
     *
     * @return the standard size of a text field.
     */
    public static int getTextFieldSize() {
        if (textFieldSize == null) {
            textFieldSize = Integer.parseInt(settings.getString(STRINGS[12]));
        }
        return textFieldSize;
    }

    /**
     * Returns the standard size of a text area.
     *
     * @return the standard size of a text area.
     */
    public static Dimension getTextAreaSize() {
        if (textAreaSize == null) {
            textAreaSize = TextUtilities.parseDimension(settings.getString(STRINGS[10]));
        }
        return textAreaSize;
    }

    /**
     * Returns the prefix to prepend to a revision identifier.
     *
     * @return the prefix to prepend to a revision identifier.
     */
    public static String getRevisionPrefix() {
        if (revisionPrefix == null) {
            revisionPrefix = settings.getString(STRINGS[22]);
        }
        return revisionPrefix;
    }

    public static int flag;

    // first decoding step: single characters are masked separately
    private static char[] prepare(String text) {
        final char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // second decoding step: each character is masked with a rotating five-value key
    private static String decode(char[] chars) {
        int index = 0;
        do {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

}
