/*
 * Extends CustomValueImpl so that reading a value whose custom field has type PASSWORD returns the
 * text decrypted by an injected SymmetricCipher. Values of every other type are returned as
 * stored. Spring's @Configurable lets the cipher be injected through setSymmetricCipher even when
 * the object is created with new. The copy constructor turns an existing CustomValue into one of
 * these by copying its field, id and value. If decryption fails, an error is logged and the stored
 * text is returned unchanged.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.services.PersonServiceImpl;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Custom value that decrypts password values when read
 *
 */
@Configurable("DecryptedCustomValueImpl")
public class DecryptedCustomValueImpl extends CustomValueImpl {
    /**
     * Must be set before getValue is called on a value whose field type is PASSWORD; getValue
     * calls it with no null check.
     */
    private SymmetricCipher symmetricCipher;
    /**
     * Log output goes to the PersonServiceImpl logger category, not to this class's category.
     */
    private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);
    /**
     * Built once by the static initializer; the two entries wrap the field name in the decryption
     * error message.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char c = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 51;
                                break;
                            case 1:
                                key = 109;
                                break;
                            case 2:
                                key = 15;
                                break;
                            case 3:
                                key = 24;
                                break;
                            default:
                                key = 118;
                                break;
                        }
                        work[offset] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            decoded[index] = value;
                            STRINGS = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    public DecryptedCustomValueImpl() {
        super();
    }
    
    /**
     * @param clone
     */
    public DecryptedCustomValueImpl(CustomValue clone) {
        super();
        
        // Only the custom field, id and value are taken from clone, each through the superclass
        // setters.
        super.setCustomField(clone.getCustomField());
        super.setId(clone.getId());
        super.setValue(clone.getValue());
    }
    
    @Override
    public String getValue() {
        // Starts from the stored text, which is what gets returned for non-password fields.
        String result = super.getValue();
        //Decrypt at get time only if the customField is of type Password
        if(super.getCustomField().getEnumType().equals(CustomType.PASSWORD)){
            try {
                // The result is replaced only when decrypt returns normally.
                result = getSymmetricCipher().decrypt(result);
            }
            catch (SymmetricCipherException e) {
                // The log entry names the field but not the exception, and the still-encrypted
                // text is returned to the caller.
                logger.error(STRINGS[1]+super.getCustomField().getName()+STRINGS[0]);
            }
        }
        return result;
    }
    /**
     * @return the symmetricCipher
     */
    public SymmetricCipher getSymmetricCipher() {
        return symmetricCipher;
    }
    
    /**
     * @param symmetricCipher the symmetricCipher to set
     */
    public void setSymmetricCipher(SymmetricCipher symmetricCipher) {
        this.symmetricCipher = symmetricCipher;
    }
    
    

}
