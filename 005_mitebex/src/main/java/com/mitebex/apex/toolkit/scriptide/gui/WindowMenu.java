/*
 * Builds a window menu whose fixed top holds three tiling actions and a separator, followed by one
 * radio-style item per desktop file. The file items are rebuilt from the desktop model:
 * removeFiles strips everything after the fixed top, and addFiles appends a fresh item for each
 * file, numbering the first ten and marking the selected one. Choosing an item passes its file to
 * the desktop controller. The static accessors let the nested listener classes reach these private
 * steps.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

/**
 * Menu with actions related to window (file) management.
 */
public class WindowMenu extends JMenu {
    private static final long serialVersionUID = 5638761258497796641L;

    /**
     * The three tiling actions and the separator occupy positions 0 to 3, so file items start at
     * 4. Changing the fixed entries means changing this value too.
     */
    private static final int FIRST_FILE_INDEX = 4;
    /**
     * Mnemonics for the first ten file items, in the same order as the displayed numbers 1 to 9
     * and then 0.
     */
    private static final int[] FILE_MNEMONICS = new int[] { KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5,
            KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0 };
    private DesktopModel dt;
    private DesktopController dtCtrl;
    private static final String WINDOW_MENU_KEY;

    static {
        // Decode the obfuscated resource key.
        char[] a = "".toCharArray();
        // Each character is XORed with a key chosen by its position modulo five; position 6 gives
        // 6 % 5 = 1, so key 53.
        for (int i = 0; i < a.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 86;
                    break;
            }
            a[i] = (char) (a[i] ^ key);
        }
        WINDOW_MENU_KEY = new String(a).intern();
    }

    public WindowMenu(DesktopModel d, DesktopController ctl, ActionController actions) {
        super(Localization.getLabel(WINDOW_MENU_KEY));

        Validator.nonnull(d);
        Validator.nonnull(ctl);
        Validator.nonnull(actions);

        this.dt = d;
        this.dtCtrl = ctl;

        setMnemonic(Localization.getMnemonic(WINDOW_MENU_KEY));
        add(actions.getTileAction());
        add(actions.getTileHorizontallyAction());
        add(actions.getTileVerticallyAction());
        addSeparator();
        addMenuListener(new WindowMenu$OpenListener(this, null));
    }

    private void removeFiles() {
        // Removing at the same index drains the tail, because later items shift down after each
        // removal.
        while (getMenuComponentCount() > FIRST_FILE_INDEX) {
            remove(FIRST_FILE_INDEX);
        }
    }

    private void addFiles() {
        int i = 0;
        // A new group for each rebuild keeps at most one file item selected at a time.
        ButtonGroup group = new ButtonGroup();
        // With no selection this stays null, so no item is marked below.
        DesktopFile selectedFile = dt.hasSelection() ? dt.getSelection() : null;
        Enumeration files = dt.getFiles();
        while (files.hasMoreElements()) {
            DesktopFile f = (DesktopFile) files.nextElement();
            final FileItem item = new FileItem(f);
            item.addActionListener(new WindowMenu$1(this, item));
            if (i < FILE_MNEMONICS.length) {
                // The number is prepended to the item's existing text. The tenth item (i = 9)
                // shows (9 + 1) % 10 = 0, matching VK_0, and items after the tenth get no number
                // or mnemonic.
                item.setText(((i + 1) % 10) + " " + item.getText());
                item.setMnemonic(FILE_MNEMONICS[i]);
            }
            // This compares object identity, so only the exact instance the model reports as
            // selected is marked.
            if (f == selectedFile) {
                item.setSelected(true);
            }
            group.add(item);
            // Items are appended after whatever is already in the menu, so removeFiles has to run
            // first or the file entries would repeat.
            add(item);
            i += 1;
        }
    }

    private void select(FileItem fi) {
        dtCtrl.select(fi.getFile());
    }

    // Accessors used by the menu and item listeners.
    static void _access$0(WindowMenu menu) {
        menu.removeFiles();
    }

    static void _access$1(WindowMenu menu) {
        menu.addFiles();
    }

    static void _access$2(WindowMenu menu, FileItem item) {
        menu.select(item);
    }
}
