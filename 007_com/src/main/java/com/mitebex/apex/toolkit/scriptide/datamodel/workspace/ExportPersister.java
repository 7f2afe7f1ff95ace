/*
 * Turns exported workspace XML into script nodes and writes scripts out in export form, building
 * on the save mapping it inherits. On load, newInstance takes a script element's inline code,
 * writes it to a new file in the workspace directory, and puts that file's path in the element
 * before the script node is built. On export, getChildren wraps each script under a script type
 * node in WSExportScriptNode. Every other tag and node goes to SavePersister unchanged.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ExportPersister extends SavePersister {

    // --- static ------------------------------------------------------------

    private static final String[] STRINGS = {
        decode(""), decode(""), decode("")
    };

    // --- instance ----------------------------------------------------------

    /**
     * @param workspaceModel the workspace model
     */
    ExportPersister(WorkspaceModel workspaceModel) {

        super(workspaceModel);
    }

    // -- override instance --------------------------------------------------

    /**
     * @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#newInstance(java.lang.String,
     *      java.lang.String, org.w3c.dom.Element)
     */
    public XMLable newInstance(String nodeName, String namespaceURI,
        Element properties) throws IOException {

        // The comparison uses the localized tag, so it matches only when STRINGS[2] goes through
        // Localization.getXMLTag the same way the saved file's tags did.
        if (nodeName.equals(Localization.getXMLTag(STRINGS[2]))) {

            // writes the inline code to a temporary file and replaces it with
            // the file's path
            org.w3c.dom.Node child = properties.getLastChild();
            if (child == null) {
                // no code attached
                throw StandardExceptions
                    .newInstance(IllegalStateException.class, STRINGS[1]);
            } else {
                // The prefix, suffix and directory are the same ones WorkspaceModel.createScript
                // uses when a new script has no file, so imported code sits beside other script
                // files.
                File tmpFile =
                    File.createTempFile(Settings.getScriptPrefix(), Settings
                        .getScriptSuffix(), Settings.getWorkspaceDir());
                FileOutputStream os = new FileOutputStream(tmpFile);
                // The finally block closes the underlying stream even if the write fails. The
                // writer itself is never closed, so the flush on the next lines is what pushes the
                // buffered characters into the file.
                try {
                    BufferedWriter writer =
                        new BufferedWriter(new OutputStreamWriter(os, Settings
                            .getExportEncoding()));
                    writer.write(child.getTextContent());
                    writer.flush();
                } finally {
                    os.close();
                }

                // The replacement element must be created by the same owner document, or it cannot
                // be inserted into properties.
                Document document = properties.getOwnerDocument();
                Element node =
                    document.createElement(Localization.getXMLTag(STRINGS[0]));
                CDATASection cdata =
                    document.createCDATASection(tmpFile.getAbsolutePath());
                node.appendChild(cdata);

                // Swaps the inline code node for the path element, so WSScriptNode is built from
                // properties that hold a file path instead of the code text.
                properties.replaceChild(node, child);
                return new WSScriptNode(properties);
            }
        }

        // Any tag other than the script tag is mapped by SavePersister.
        return super.newInstance(nodeName, namespaceURI, properties);
    }

    /**
     * Wraps the scripts of a script type for export.
     * @see com.mitebex.apex.toolkit.scriptide.util.PersistableTree#getChildren(com.mitebex.apex.toolkit.scriptide.util.XMLable)
     */
    public Enumeration<? extends XMLable> getChildren(XMLable node) {

        // Each child of a script type is cast to WSScriptNode, so a child of any other class would
        // throw ClassCastException here.
        if (node instanceof WSScriptTypeNode) {
            Vector vector = new Vector();
            for (Enumeration e =
                ((com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Node) node)
                    .children(); e.hasMoreElements();) {
                vector.add(new WSExportScriptNode((WSScriptNode) e
                    .nextElement()));
            }
            // The enumeration runs over a vector filled up front, so the wrappers exist before the
            // caller starts writing.
            return vector.elements();
        } else {
            return super.getChildren(node);
        }
    }

    /**
     * Restores an obfuscated string constant.
     */
    private static String decode(String encoded) {

        // XORs each character with one of five masks chosen by its index mod 5 (index 7 gives 7 %
        // 5 = 2, mask 28), then interns the result. XOR undoes itself, so the same masks turn the
        // output back into the input.
        char[] chars = encoded.toCharArray();
        for (int ndx = 0; ndx < chars.length; ++ndx) {
            int mask;
            switch (ndx % 5) {
                case 0: mask = 54; break;
                case 1: mask = 48; break;
                case 2: mask = 28; break;
                case 3: mask = 50; break;
                default: mask = 94; break;
            }
            chars[ndx] = (char) (chars[ndx] ^ mask);
        }
        return new String(chars).intern();
    }
}
