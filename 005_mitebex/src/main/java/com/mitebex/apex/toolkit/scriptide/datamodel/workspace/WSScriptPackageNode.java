package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackageNode;

import org.w3c.dom.Element;

/**
 * {@link Workspace Workspace}-specific implementation of {@link ScriptPackageNode
 * ScriptPackageNode}.
 * 
 */
class WSScriptPackageNode extends ScriptPackageNode implements WSScriptPackage {
    
    /** Serial version id. */
    private static final long serialVersionUID = 5265444869883279894L;
    
    private static final String TITLE_SUFFIX = decode("");
    
    /**
     * Constructor that takes values for the three defining traits of a {@linkplain
     * WSScriptPackage Workspace script package}: its name, type, and sequence in
     * relation to the node's siblings.
     */
    public WSScriptPackageNode(String packageName, ScriptPackageType packageType, 
            String sequence) {
        
        super(packageName, packageType, sequence);
    }
    
    /**
     * Constructor that builds a {@linkplain WSScriptPackage Workspace script package}
     * from its XML element representation.
     */
    public WSScriptPackageNode(Element element) {
        super(element);
    }
    
    @Override
    public String getTitleString() {
        return getName() + TITLE_SUFFIX;
    }

    /** Reverses the XOR masking of the string constants. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }
}
