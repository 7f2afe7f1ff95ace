/*
 * Computes a hexadecimal challenge-response digest from a user's credentials, the server nonce and
 * the request method and URI, using the MessageDigest algorithm named by STRINGS[0]. The static
 * initializer fills STRINGS once, at class load, and builds the join point that digest failures
 * are logged against. calculateResponse builds A1 and A2, hashes each through digestHex, and
 * combines them with digestConcat.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.security;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.ExceptionLogging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class SipSecurityDigestHelper extends TelviRoObject
{

    private static final String[] STRINGS;
    private static final JoinPoint.EnclosingStaticPart DIGEST_HANDLER_SITE;

    static
    {
        // Entries are used by index: 0 names the digest algorithm and the default algo, 1 and 2
        // are qop values, and 3 and 4 feed the Factory below.
        STRINGS = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
        };
        try
        {
            // Join point description handed to the exception logging aspect
            Factory factory = new Factory(STRINGS[4], Class.forName(STRINGS[3]));
            DIGEST_HANDLER_SITE = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", "", STRINGS[3], decode(prepare("")), decode(prepare("")), "",
                    decode(prepare(""))), 99);
        } catch(ClassNotFoundException e)
        {
            // A missing class makes class initialization fail, so any later use of this class
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    SipSecurityDigestHelper()
    {
    }


    String calculateResponse(String algo, String username, String realm, String passwd, String nonce, String nc, 
            String cnonce, String methodname, String uri, String entity, String qop)
    {
        // algo, nc, cnonce, entity and qop may be null, but a null in any of the other six aborts
        // with a logged message.
        if(username == null || realm == null || passwd == null || methodname == null || uri == null || nonce == null)
            throw new NullPointerException(logString(LogMessages.SIP_INVALID_SE_PARAM, new Object[0]));
        String A1;
        
		if (algo == null || (algo.trim()).length() == 0
				|| (algo.trim()).equalsIgnoreCase(STRINGS[0])) {
			A1 = (new StringBuilder()).append(username).append("").append(realm).append("")
					.append(passwd).toString();
		} else {
			// The non-default algorithm folds nonce and cnonce into A1, so it needs a non-empty
			// cnonce.
			if (cnonce == null || cnonce.length() == 0) {
				throw new NullPointerException(logString(LogMessages.SIP_INVALID_SE_PARAM_1, new Object[0]));
			}
			
			A1 = (new StringBuilder()).append(digestHex((new StringBuilder()).append(username).append("").
					append(realm).append("").append(passwd).toString())).
					append("").					
					append(nonce).
					append("").					
					append(cnonce).toString();
		}
        String A2;
        // When qop is absent, blank or STRINGS[1] (trimmed, ignoring case), A2 has no body hash;
        // otherwise a null entity is hashed as an empty body.
        if(qop == null || qop.trim().length() == 0 || qop.trim().equalsIgnoreCase(STRINGS[1]))
            A2 = (new StringBuilder()).append(methodname).append("").append(uri).toString();
        else
        {
            if(entity == null)
                entity = "";
            A2 = (new StringBuilder()).append(methodname).append("").append(uri).append("").append(digestHex(entity)).toString();
        }
        String response;
        // This test is exact and case-sensitive with no trimming, and it needs cnonce before nc,
        // cnonce and qop go into the final hash.
        if(cnonce != null && qop != null && (qop.equals(STRINGS[1]) || qop.equals(STRINGS[2])))
            response = digestConcat(digestHex(A1), (new StringBuilder()).append(nonce).append("").append(nc).append("").append(cnonce).append("").append(qop).append("").append(digestHex(A2)).toString());
        else
            response = digestConcat(digestHex(A1), (new StringBuilder()).append(nonce).append("").append(digestHex(A2)).toString());
        return response;
    }

    private String digestHex(String data)
    {
        try
        {
            // getBytes uses the platform default charset.
            MessageDigest messagedigest = MessageDigest.getInstance(STRINGS[0]);
            byte digest[] = messagedigest.digest(data.getBytes());
            return toHexString(digest);
        } catch(NoSuchAlgorithmException e)
        {ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, DIGEST_HANDLER_SITE);
        // Callers get null rather than an exception once the aspect has logged the failure.
        return null;}
    }

    private String digestConcat(String hd1, String data2)
    {
        return digestHex((new StringBuilder()).append(hd1).append("").append(data2).toString());
    }

    private static String toHexString(byte data[])
    {
        int len = 0;
        char r[] = new char[data.length * 2];
        for(int i = 0; i < data.length;)
        {
            // Masking after the shift drops the sign of negative bytes: 0xAB (-85) shifts to -6,
            // and -6 & 0xf is 10, giving 'a', then -85 & 0xf is 11, giving 'b'.
            r[len++] = toHex[data[i] >> 4 & 0xf];
            r[len++] = toHex[data[i] & 0xf];
            i++;
        }

        return new String(r);
    }

    // First step of the string decoding: a single character gets its own mask
    private static char[] prepare(String s)
    {
        char chars[] = s.toCharArray();
        // A one-character string is XORed with 0x11 here and then with 65 in decode.
        if(chars.length == 1)
            chars[0] ^= 0x11;
        return chars;
    }

    // Second step of the string decoding: XOR with a repeating five value mask
    private static String decode(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            switch(i % 5)
            {
            case 0:
                mask = 65;
                break;
            case 1:
                mask = 92;
                break;
            case 2:
                mask = 8;
                break;
            case 3:
                mask = 98;
                break;
            default:
                mask = 17;
                break;
            }
            // XOR undoes itself, and the mask depends only on position: index 7 gives 7 % 5 = 2,
            // so mask 8.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * toHexString indexes this with nibbles 0 to 15, so its output is lowercase.
     */
    private static final char toHex[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
        'a', 'b', 'c', 'd', 'e', 'f'
    };

}
