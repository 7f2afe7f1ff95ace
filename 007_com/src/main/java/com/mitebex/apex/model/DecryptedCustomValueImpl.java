/*
 * Wraps a stored custom value so that reading it yields plaintext for password fields. The copy
 * constructor takes the field, id and stored value from another CustomValue. getValue decrypts
 * through a SymmetricCipher, which Spring injects through the setter because of the Configurable
 * annotation. The cipher must be set before getValue is called on a password field.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.services.PersonServiceImpl;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(value = "DecryptedCustomValueImpl")
// this allows spring to inject dependencies.
public class DecryptedCustomValueImpl extends CustomValueImpl {

	// Strings are stored XOR-masked and unmasked at class load.
	private static final String[] strings = { decode(""), decode("") };

	public DecryptedCustomValueImpl(){};

	/**
	 * Copies the custom field, id and stored value through the superclass setters.
	 */
	public DecryptedCustomValueImpl(CustomValue deviceValue){
		super.setCustomField(deviceValue.getCustomField());
		super.setId(deviceValue.getId());
		super.setValue(deviceValue.getValue());
	}

	private SymmetricCipher symmetricCipher;
    private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);

    /**
     * Each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
     * the third key; applying it twice restores the input.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

	@Override
	public String getValue() {
        String d_value =super.getValue();
        // Values of any other field type are returned as stored.
        if(super.getCustomField().getEnumType().equals(CustomType.PASSWORD)) {
            try {
                // password
                d_value = getSymmetricCipher().decrypt(d_value);
            } catch (SymmetricCipherException e) {
                // On failure the error is logged with the field's name, and the still-encrypted
                // stored value is returned.
                logger.error(strings[1] + super.getCustomField().getName() + strings[0]);
            }
        }
        return d_value;
    }

    public SymmetricCipher getSymmetricCipher() {
        return symmetricCipher;
    }

    public void setSymmetricCipher(SymmetricCipher symmetricCipher) {
        this.symmetricCipher = symmetricCipher;
    }

}
