/*
 * Holds one workspace script's code file, charset encoding and last-validated time as string
 * properties on the underlying script node, under keys from Localization.getXMLTag. Setters
 * validate input, write the property, and cache the typed value in a field. A node rebuilt from an
 * XML element starts with empty caches, so the getters parse the stored strings on first use.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptNode;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * {@link Workspace Workspace}-specific implementation of {@link ScriptNode
 * ScriptNode}.
 * 
 */
class WSScriptNode extends ScriptNode implements WSScript {
    
    /** Serial version id. */
    private static final long serialVersionUID = 6964376570462169825L;

    /**
     * Each constant is run through Localization.getXMLTag to get a property key, except
     * PARSE_ERROR_MESSAGE, which is the exception message template.
     */
    private static final String CODE_PATH_TAG = decode("");
    private static final String LAST_VALIDATED_TAG = decode("");
    private static final String PARSE_ERROR_MESSAGE = decode("");
    private static final String ENCODING_TAG = decode("");
    
    /**
     * Caches for the typed values; both stay null after the Element constructor until a getter or
     * setter fills them.
     */
    private File path;
    private Date lastValidated;
    
    /**
     * Constructor that takes values for the defining traits of a {@linkplain
     * WSScript Workspace script}: its name, type, found code file, charset encoding,
     * and the time it was last validated.
     */
    public WSScriptNode(String scriptName, String scriptType, File foundPath,
            String charsetEncoding, Date lastValidated) {
        
        // The superclass must be built before the setters can call setProperty; each setter
        // rejects bad input through Validator before storing anything.
        super(scriptName, scriptType);
        setCodePath(foundPath);
        setEncoding(charsetEncoding);
        setLastValidated(lastValidated);
    }
    
    /**
     * Constructor that builds a {@linkplain WSScript Workspace script} from its XML element
     * representation.
     */
    public WSScriptNode(Element element) { super(element); }

    public void setCodePath(File foundPath) {
        Validator.filePath(foundPath);
        // The property keeps the absolute path, but the cached field keeps the File exactly as
        // passed.
        setProperty(Localization.getXMLTag(CODE_PATH_TAG), foundPath.getAbsolutePath());
        path = foundPath;
    } 
    
    public void setEncoding(String charsetEncoding) {
        Validator.nonempty(charsetEncoding);
        setProperty(Localization.getXMLTag(ENCODING_TAG), charsetEncoding);
    }
    
    public void setLastValidated(Date lastValidated) {
        Validator.nonnull(lastValidated);
        // Stored as text in the Settings timestamp format, which getLastValidated parses back.
        setProperty(Localization.getXMLTag(LAST_VALIDATED_TAG), 
                Settings.getTimestampFormat().format(lastValidated));
        this.lastValidated = lastValidated;
    } 

    @Override
    public File getCodePath() {
        // Rebuilds the File from the stored absolute path string only when nothing is cached.
        if (path == null) {
            path = new File(getProperty(Localization.getXMLTag(CODE_PATH_TAG)));
        }
        return path;
    }

    @Override
    public String getEncoding() {
        // Not cached, so the property is read on every call.
        return getProperty(Localization.getXMLTag(ENCODING_TAG));
    }
    
    @Override
    public Date getLastValidated() {
        if (lastValidated == null) {
            try {
                lastValidated = Settings.getTimestampFormat().parse(getProperty(
                    Localization.getXMLTag(LAST_VALIDATED_TAG)));
            } catch (ParseException e) {
                // The unparseable stored text is passed to the message; the cache stays null, so a
                // later call parses again.
                throw StandardExceptions.newInstance(RuntimeException.class,
                    PARSE_ERROR_MESSAGE, 
                        getProperty(Localization.getXMLTag(LAST_VALIDATED_TAG)));
            }
        }
        return lastValidated;
    }
    
    @Override public String getTitleString() {
        return getName();
    }

    /** Reverses the XOR masking of the string constants. */
    private static String decode(String encoded) {
        // toCharArray gives a copy, so the argument is never changed.
        char[] chars = encoded.toCharArray();
        // single characters receive an extra mask before the regular one
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Masks repeat every five characters by position; position 0 and position 4 use the
            // same value.
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[i] ^= mask;
        }
        // Interned, so equal decoded constants share one instance.
        return new String(chars).intern();
    }
}
