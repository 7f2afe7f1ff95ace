/*
 * Renders the nodes of a database tree in a JTree, choosing each row's text by the node's runtime
 * type. getTreeCellRendererComponent lets DefaultTreeCellRenderer set the icon, colours and
 * default text first. It then calls a configure overload that replaces the text for DBRoot,
 * DBOrganization, DBScriptPackage, DBPackageVersion, DBScriptType or DBScript nodes. Package and
 * version rows join their parts with the shared separator strings[0], and unlabelled versions show
 * strings[1] instead of a version.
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

//---------------------------------------------------------
/**
 * CellRenderer
 */
class CellRenderer
        extends DefaultTreeCellRenderer
{

    //-----------------------------------------------------

    @Override
    public Component getTreeCellRendererComponent(JTree tree, 
                                                  Object value, 
                                                  boolean selected, 
                                                  boolean expanded,
                                                  boolean leaf, 
                                                  int row, 
                                                  boolean hasFocus)
    {
        // The superclass call must come first because it sets the text from the value itself, and
        // configure then overwrites that text; in the reverse order the custom text would be lost.
        // Node types not listed below keep the superclass text.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        
        // The instanceof chain stops at the first match, so a value that is an instance of several
        // of these types takes the earliest branch.
        if (value instanceof DBRoot) {
            configure(tree,(DBRoot)value,selected,expanded,leaf,row,hasFocus);
        }
        else if (value instanceof DBOrganization) {
            configure(tree,(DBOrganization)value,selected,expanded,leaf,row,hasFocus);
        }
        else if (value instanceof DBScriptPackage) {
            configure(tree,(DBScriptPackage)value,selected,expanded,leaf,row,hasFocus);
        }
        else if (value instanceof DBPackageVersion) {
            configure(tree,(DBPackageVersion)value,selected,expanded,leaf,row,hasFocus);
        }
        else if (value instanceof DBScriptType) {
            configure(tree,(DBScriptType)value,selected,expanded,leaf,row,hasFocus);
        }
        else if (value instanceof DBScript) {
            configure(tree,(DBScript)value,selected,expanded,leaf,row,hasFocus);
        }

        // The renderer returns itself as the component, so one instance is reconfigured for every
        // painted row.
        return this;
    }
    
    //-----------------------------------------------------

    private void configure(JTree tree, DBRoot value, 
                           boolean selected, boolean expanded,
                           boolean leaf, int row, boolean hasFocus)
    {
        // Only the text is replaced, while the icon and colours stay as the superclass set them.
        setText(value.getName());
    }

    private void configure(JTree tree, DBOrganization value, 
                           boolean selected, boolean expanded,
                           boolean leaf, int row, boolean hasFocus)
    {
        setText(value.getName());
    }

    private void configure(JTree tree, 
                           DBScriptPackage dbsp, 
                           boolean selected, 
                           boolean expanded,
                           boolean leaf, 
                           int row, 
                           boolean hasFocus)
    {
        String  text;
        
        // The text is the package name, then the separator strings[0], then the package type's
        // toString, so a package named A of type T shows A, the separator and T.
        text = dbsp.getName() + 
               strings[0] + 
               dbsp.getType().toString() +
               "";
        setText(text);
    }

    private void configure(JTree tree, 
                           DBPackageVersion value, 
                           boolean selected, 
                           boolean expanded,
                           boolean leaf, 
                           int row, 
                           boolean hasFocus)
    {
        String  text;
        String  version;
        
        // The revision goes through Validator.nonnull before its toString is used below.
        Validator.nonnull(value.getRevision());
        // Unlabelled versions show strings[1] in place of getVersion().
        if (value.isUnlabelled()) {
            version = strings[1];
        }
        else {
            version = value.getVersion();
        }
        
        // The parts run in this order: revision prefix from Settings, revision, a space, version
        // text, separator, then the status text from VersionStatusEnum. Revision 12 with version
        // 1.4 thus reads as the prefix, then "12 1.4", the separator and the status.
        text = Settings.getRevisionPrefix() + 
               value.getRevision().toString() + 
               " " + 
               version +
               strings[0] + 
               VersionStatusEnum.getString(value.getStatus()) +
               "";
        setText(text);
    }

    private void configure(JTree tree,
                           DBScriptType value, 
                           boolean selected, 
                           boolean expanded,
                           boolean leaf, 
                           int row, 
                           boolean hasFocus)
    {
        // Script type nodes show only their type's toString, with no name.
        setText(value.getType().toString());
    }

    private void configure(JTree tree,
                           DBScript value, 
                           boolean selected, 
                           boolean expanded,
                           boolean leaf, 
                           int row, 
                           boolean hasFocus)
    {
        // Script leaves show just the script name.
        setText(value.getName());
    }
    

    // <editor-fold desc=" Data Members ">
    private static final String[]       strings = createStrings();
    // </editor-fold>

    
	// Builds the table of scrambled string constants
	static private String[] createStrings()
	{
		// There are two entries: index 0 is the separator used by package and version rows, and
		// index 1 is the text shown for unlabelled versions.
		String[]	sa = new String[2];
		int			i = 0;

		sa[i++] = unscramble("");
		sa[i++] = unscramble("");
		
		
		return sa;
	}

	// Reverses the per-character XOR scrambling of a string constant
	static private String unscramble(String s)
	{
		char[]	cs = s.toCharArray();

		// There is no special case for one-character input, and the masks cycle 47, 114, 92, 96,
		// 14 by index modulo 5, so index 6 uses 6 % 5 = 1 and mask 114.
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 114;
					break;
				case 2:
					mask = 92;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 14;
					break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		// Interned so that equal results share one String instance.
		return new String(cs).intern();
	}



}
