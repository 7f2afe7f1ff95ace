package com.mitebex.foundation.licensing;

import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

public class MessageCipher
{    
    private UniversalTripleDES cipher;
    
    public MessageCipher() { super();}

    public UniversalTripleDES getCipher()
    {
        return cipher;
    }

    public void setCipher(UniversalTripleDES cipher)
    {
        this.cipher = cipher;
    }
    
    /**
     * Encoded the specified data using a combination of Encryption <i>and</i>
     * BASE64 Encoding
     * @param messageBuffer The data to encode
     * @throws SymmetricCipherException Thrown if the data cannot be encrypted
     * @return The Encrypted, BASE64 Encoded String
     */
    public String encode(String messageBuffer) throws SymmetricCipherException
    {
        String ret = StringUtility.encode(this.getCipher().encrypt(messageBuffer).getBytes());
        
        return ret;
    }
    
    /**
     * Decodes a series of data encoded with the encode() utility method
     * @param encryptedMessageBuffer	Encrypted, BASE64 Encoded data
     * @return							The original unencrypted data
     * @throws SymmetricCipherException		Thrown if the data cannot be decrypted
     * @throws IOException					Thrown if the system has problems decoding the data
     * @see #encode(String)
     */
    public String decode(String encryptedMessageBuffer) throws SymmetricCipherException, IOException
    {
        return this.getCipher().decrypt(new String(StringUtility.decode(encryptedMessageBuffer)));
    }
}
