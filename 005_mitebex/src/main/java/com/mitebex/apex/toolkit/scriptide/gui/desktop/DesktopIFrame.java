/*
 * An abstract internal frame that shows one desktop file in an editor and titles itself from that
 * file. The constructor stores the file, passes it the configuration, asks the subclass's
 * createEditor for an editor over the file's document, fills the frame with that editor's
 * component and sets the title. updateTitle can be called again later to rebuild the title. Close
 * requests do not close the frame itself.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;
import com.mitebex.apex.toolkit.scriptide.gui.editor.SyntaxStyledDocument;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JInternalFrame;
import javax.swing.tree.TreeNode;

public abstract class DesktopIFrame extends JInternalFrame {

    private DesktopFile   file;
    private Editor        editor;

    /**
     * Stays null until setPosition is called; the frame only stores it for callers.
     */
    private Position      position;

    static private final String constraint = "";

    /**
     * Runs inside the superclass constructor, before a subclass's own field initializers, so
     * implementations cannot rely on their instance fields yet.
     */
    protected abstract Editor createEditor(SyntaxStyledDocument doc,
                                           ConfigModel configModel);

    public DesktopFile getFile() {
        return file;
    }

    public Editor getEditor() {
        return editor;
    }

    public void updateTitle() {
        if (file instanceof DesktopScriptFile){
            final DesktopScriptFile dsFile = (DesktopScriptFile) file;
            final StringBuffer path = new StringBuffer();
            // Walks from the script up to the root, prepending each WSItem title and skipping
            // other nodes, so root "A", folder "B" and script "C" give "ABC" with no separator.
            for (TreeNode node = dsFile.getScript(); node != null; node = node.getParent()) {
                if (node instanceof WSItem) {
                    path.insert(0, ((WSItem)node).getTitleString());
                }
            }

            if (file.isOutdated()) {
                setTitle(path.toString() + "");
            } else {
                setTitle(path.toString());
            }
        } else{
            String fileName = file.getName();
            if (file.isOutdated()) {
                setTitle(fileName + "");
            } else {
                setTitle(fileName);
            }
        }

    }

    protected DesktopIFrame(DesktopFile file, ConfigModel configModel) throws IOException {
        super("", true, true, true);

        Validator.nonnull(file);
        Validator.nonnull(configModel);
        this.file = file;
        this.file.setConfig(configModel);


        editor = createEditor(file.getDoc(), configModel);

        // iframe layout
        setLayout(new BorderLayout());
        add(editor.getComponent(), constraint);

        updateTitle();

        // the frame does not close itself
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}


    public Position getPosition() {
        return position;
    }

    public void setPosition(Position pos) {
        position = pos;
    }
}
