/*
 * Renders nodes in the database tree as text. The superclass call first sets the usual appearance,
 * and then a type check passes the node to a matching overload that only sets the label text.
 * Roots, organizations and scripts show their names, and script types show their type. Packages
 * show name, separator and type, and versions show revision prefix, revision, version or
 * placeholder, separator and status. Nodes of any other class keep the text set by the superclass.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.VersionStatusEnum;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Customizes how tree items appear. Every database node is shown as a
 * string built from its name and, where relevant, its type or version.
 */
class CellRenderer extends DefaultTreeCellRenderer {

    /**
     * Entry 0 separates a name or version from its type or status; entry 1 replaces the version
     * text of unlabelled versions.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode("")
    };

    @Override
    @SuppressWarnings("unused")
    public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // Must run first: it applies selection, focus and icon state and sets default text, which
        // the configure overloads then replace.
        super.getTreeCellRendererComponent(
                tree,
                value,
                sel,
                expanded,
                leaf,
                row,
                hasFocus);

        // Checks run in order and the first match wins, so a node matching several types gets the
        // earliest branch.
        if (value instanceof DBRoot)
            configure(tree, (DBRoot)value, sel, expanded, leaf, row, hasFocus);
        else if (value instanceof DBOrganization)
            configure(tree, (DBOrganization)value, sel, expanded, leaf, row, hasFocus);
        else if (value instanceof DBScriptPackage)
            configure(tree, ((DBScriptPackage)value), sel, expanded, leaf, row, hasFocus);
        else if (value instanceof DBPackageVersion)
            configure(tree, (DBPackageVersion)value, sel, expanded, leaf, row, hasFocus);
        else if (value instanceof DBScriptType)
            configure(tree, (DBScriptType)value, sel, expanded, leaf, row, hasFocus);
        else if (value instanceof DBScript)
            configure(tree, (DBScript)value, sel, expanded, leaf, row, hasFocus);

        // The same renderer instance is returned for every row, so each call must set the text
        // again; that is why every overload calls setText.
        return this;
    }

    private void configure(
            JTree tree,
            DBRoot dbs,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

        setText(dbs.getName());
    }


    private void configure(
            JTree tree,
            DBOrganization dbo,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

        setText(dbo.getName());
    }

    private void configure(
            JTree tree,
            DBScriptPackage dbsp,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

        setText(dbsp.getName() + STRINGS[0] + dbsp.getType().toString() + "");
    }

    private void configure(
            JTree tree,
            DBPackageVersion dbpv,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

    	// The revision is checked before its toString call below.
    	Validator.nonnull(dbpv.getRevision());
    	// Unlabelled versions show STRINGS[1] in place of getVersion().
    	String ver = !dbpv.isUnlabelled() ? dbpv.getVersion() : STRINGS[1];
    	
        // With revision 12 and version "2.0", the text is the revision prefix, then "12 2.0", then
        // STRINGS[0], then the status string from VersionStatusEnum.
        setText(Settings.getRevisionPrefix() + dbpv.getRevision().toString() + " " + ver + STRINGS[0] + VersionStatusEnum.getString(dbpv.getStatus()) + "");
    }

    private void configure(
            JTree tree,
            DBScriptType dbst,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

        // Only the type is shown; a script type node has no name part.
        setText(dbst.getType().toString());
    }


    private void configure(
            @SuppressWarnings("unused")JTree tree,
            DBScript dbs,
            @SuppressWarnings("unused")boolean sel,
            @SuppressWarnings("unused")boolean expanded,
            @SuppressWarnings("unused")boolean leaf,
            @SuppressWarnings("unused")int row,
            @SuppressWarnings("unused")boolean hasFocus) {

        setText(dbs.getName());
    }

    /** Reverses the XOR obfuscation applied to the string table entries. */
    private static String decode(String s) {
        // Each character is XORed with a key chosen by index mod 5, so the key pattern repeats
        // every five characters. Unlike the connection dialog's version, there is no extra step
        // for single-character input. Results are interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
