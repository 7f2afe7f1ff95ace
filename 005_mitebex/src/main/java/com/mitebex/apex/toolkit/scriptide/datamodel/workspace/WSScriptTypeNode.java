package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTypeNode;

import org.w3c.dom.Element;

/**
 * {@link Workspace Workspace}-specific implementation of {@link ScriptTypeNode
 * ScriptTypeNode}.
 * 
 */
class WSScriptTypeNode extends ScriptTypeNode implements WSScriptType {
    
    /** Serial version id. */
    private static final long serialVersionUID = -3349675648512645178L;

    private static final String TITLE_SUFFIX = decode("");
    
    /**
     * Constructor that takes the {@linkplain ScriptType script type} of this
     * {@link WSScriptType Workspace script type}.
     */
    public WSScriptTypeNode(ScriptType type) {
        super(type);
    }
    
    /**
     * Constructor that builds a {@linkplain WSScriptType Workspace script type}
     * from its XML element representation.
     */
    public WSScriptTypeNode(Element element) {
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
                    mask = 40;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }
}
