package com.mitebex.apex.model;

import com.mitebex.apex.services.PersonServiceImpl;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * The Class DecryptedCustomValueImpl.
 *
 */
@Configurable(value="DecryptedCustomValueImpl")
public class DecryptedCustomValueImpl extends CustomValueImpl
{

    /** The symmetric cipher object.*/
    private SymmetricCipher symmetricCipher;
    
    /** The logger object. */
    private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);

    /**
     * Instantiates a new decrypted custom value impl.
     */
    public DecryptedCustomValueImpl()
    {
        super();
    }
    
    /**
     * This creates a Custom Value corresponding to the parameter.
     *
     * @param customValue the CustomValue from which to copy.
     */
    public DecryptedCustomValueImpl(final CustomValue customValue)
    {
        // Only field, id and value are copied. The sync fields keep their defaults. The value
        // comes through the source's getValue().
        super.setCustomField(customValue.getCustomField());
        super.setId(customValue.getId());
        super.setValue(customValue.getValue());
    }

    /**
     * See if the Custom Field points to a Password and if so then decrypt it.
     */
    @Override
    public String getValue()
    {
        // Decryption runs on every call and nothing is cached. toString and the equates inherited
        // from CustomValueImpl use this decrypted form.
        String decryptedValue = super.getValue();

        // A custom field must be set before this is called.
        if (super.getCustomField().getEnumType().equals(CustomType.PASSWORD))
        {
            try
            {
                decryptedValue = getSymmetricCipher().decrypt(decryptedValue);
            }
            catch (SymmetricCipherException e)
            {
                // On failure the stored text is returned as it is. Only the field name is logged,
                // never the value.
                logger.error("Password field " + super.getCustomField().getName()
                                     + " was unable to be decrypted");
            }
        }

        return decryptedValue;

    }
    
    /**
     * Gets the symmetric cipher object.
     *
     * @return the symmetric cipher object
     */
    public SymmetricCipher getSymmetricCipher()
    {
        return symmetricCipher;
    }

    /**
     * Sets the symmetric cipher object.
     *
     * @param symmetricCipher the new symmetric cipher object
     */
    public void setSymmetricCipher(SymmetricCipher symmetricCipher)
    {
        this.symmetricCipher = symmetricCipher;
    }
}
