/*
 * Classifies a provider's SMPP text handling: it maps an SMPP data coding byte to a charset name,
 * and it picks the narrowest encoding family that a Java string needs. The getCharsetString result
 * depends on two per-provider settings. One is the default encoding, used for data coding 0. The
 * other is the supported-encoding list, which supplies the Unicode charset name for data coding 8.
 * The charset name constants are built once, in the static initializer, by passing each stored
 * string through decode.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Class for determing what kind of encoding that specific provider supports.
 */
public class SmppServiceProviderSupportEncoding extends TelviRoObject {
    /**
     * Data coding values matched by name in getCharsetString; the other values it recognises (5,
     * 10, 13 and 14) appear there as literals.
     */
    private static final int SMPP_GSM = 0xc0;
    private static final int SMPP_US_ASCII = 1;
    private static final int SMPP_LATIN_1 = 3;
    private static final int SMPP_CYRLLIC = 6;
    private static final int SMPP_HEBREW = 7;
    private static final int SMPP_UNICODE = 8;
    /**
     * Charset name returned by getCharsetString for data coding 0; it stays null until the setter
     * is called.
     */
    private String defaultEncoding;
    private static final String DEFAULT_UNICODE_ENCODING_NAME;
    /**
     * May be null, which isUseDefaultEncoding treats the same as empty; every other method that
     * reads it dereferences it directly.
     */
    private List<String> supportedEncodings;

    /**
     * @return Returns true is this SmppServiceProvider doesn't list any supported encoding
     */
    public boolean isUseDefaultEncoding() {
        // Both a null and an empty list count as "no supported encodings".
        if ((this.getSupportedEncodings() == null) || (this.getSupportedEncodings().size() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public String getDefaultEncoding() {
        return this.defaultEncoding;
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * @return Returns true if this provider supports Unicode encoding
     */
    public boolean isUnicodeEncoding() {
       // Stops at the first entry with the Unicode prefix; a null list throws NullPointerException
       // here, so call isUseDefaultEncoding first.
       for(String encoding:getSupportedEncodings()){
           if(encoding.startsWith(UNICODE_PREFIX))
               return true;
       }
       return false;
    }

    /**
     * @return Returns true if this provider supports US Ascii encoding
     */
    public boolean isAsciiEncoding() {
        // List.contains does an exact, case-sensitive equals, so a listed name with different case
        // or an alias does not match.
        return getSupportedEncodings().contains(US_ASCII);
    }

    /**
     * @return Returns true if this provider supports Latin 1 encoding
     */
    public boolean isLatin1Encoding() {
        return getSupportedEncodings().contains(LATIN_1);
    }

    /**
     * @return Returns true if this provider supports Cyrllic encoding
     */
    public boolean isCyrllicEncoding() {
        return getSupportedEncodings().contains(CYRLLIC);
    }

    /**
     * @return Returns true if this provider supports Hebrew encoding
     */
    public boolean isHebrewEncoding() {
        return getSupportedEncodings().contains(HEBREW);
    }

    /**
     * @return Returns true if this provider supports GSM encoding
     */
    public boolean isGsmEncoding() {
        return getSupportedEncodings().contains(GSM);
    }

    public String getUnicodeEncodingName() {
        // Returns the first listed entry with the Unicode prefix, so list order decides which
        // Unicode variant is used; without a match the shared default name is returned.
        for(String encoding:getSupportedEncodings()){
            if(encoding.startsWith(UNICODE_PREFIX))
                return encoding;
        }
        return DEFAULT_UNICODE_ENCODING_NAME;
    }

    public List<String> getSupportedEncodings() {
        return this.supportedEncodings;
    }

    public void setSupportedEncodings(List<String> supportedEncodings) {
        this.supportedEncodings = supportedEncodings;
    }

    /** 
     * Maps an SMPP data coding byte to the corresponding charset name.
     */
    public String getCharsetString(byte sourceAdrTon) throws UnsupportedEncodingException {
        String charsetString;
        boolean known = true;
        // The byte widens with its sign, so data codings from 0x80 up become negative ints; they
        // match no case label and reach the mask test below.
        switch((int) sourceAdrTon) {
        case 0:
            charsetString = getDefaultEncoding();

            break;
        case SMPP_US_ASCII:
            charsetString = US_ASCII;

            break;
        case SMPP_LATIN_1:
            charsetString = LATIN_1;

            break;
        case 5:
        case 13:
            charsetString = JIS;

            break;
        case SMPP_CYRLLIC:
            charsetString = CYRLLIC;

            break;
        case SMPP_HEBREW:
            charsetString = HEBREW;

            break;
        case 10:
            charsetString = ISO_2002JP;

            break;
        case 14:
            charsetString = KSC;

            break;
        case SMPP_UNICODE:
            // Depends on supportedEncodings, so a null list throws here, unlike the other cases.
            charsetString = getUnicodeEncodingName();

            break;
        default:
            charsetString = null;
            // Marks the value as unmatched so that the high-nibble test below gets a chance before
            // failing.
            known = false;

            break;
        }

        if(known) {
            return charsetString;
        } else if(((sourceAdrTon & 0xF0) == 0xA0) || ((sourceAdrTon & 0xF0) == 0xB0) ||
        	      ((sourceAdrTon & 0xF0) == 0xF0)	) {
            return GSM;
        } else {
            // The raw data coding byte goes into the log message so that the unrecognised value
            // can be seen.
            throw new UnsupportedEncodingException(this.logString(LogMessages.SMPP_UNKNOWN_CHARSET, new Object[]{sourceAdrTon}));
        }
    }

    /**
     * Walks the message once and keeps the narrowest family that covers all characters seen so
     * far. Only Basic Latin mixes freely with one other family, and any second non-Latin family
     * forces UNICODE at once.
     */
    Encoding detectEncoding(String message) {
        Encoding detectedEncoding = Encoding.SEVEN_BIT;
        int i = 0;

        while(i < message.length()) {
            char c = message.charAt(i);

            // ASCII characters fit every family, so they never change the result.
            if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) {  // basic latin keeps
                                                                                      // the detection the same
            } else if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
                // For example, "café" moves from SEVEN_BIT to EIGHT_BIT at 'é', but "Шé" is
                // CYRLLIC at 'Ш' and then becomes UNICODE at 'é'.
                if((detectedEncoding == Encoding.EIGHT_BIT) || (detectedEncoding == Encoding.SEVEN_BIT)) {
                    detectedEncoding = Encoding.EIGHT_BIT;
                } else {
                    detectedEncoding = Encoding.UNICODE;

                    return detectedEncoding;
                }
            } else if((Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC) ||
                      (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY)) {
                if((detectedEncoding == Encoding.CYRLLIC) || (detectedEncoding == Encoding.SEVEN_BIT)) {
                    detectedEncoding = Encoding.CYRLLIC;
                } else {
                    detectedEncoding = Encoding.UNICODE;

                    return detectedEncoding;
                }
            } else if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HEBREW) {
                if((detectedEncoding == Encoding.HEBREW) || (detectedEncoding == Encoding.SEVEN_BIT)) {
                    detectedEncoding = Encoding.HEBREW;
                } else {
                    detectedEncoding = Encoding.UNICODE;

                    return detectedEncoding;
                }
            } else {
                // Any other block, such as CJK or a surrogate half of an emoji, ends the scan with
                // UNICODE, because no narrower family can hold it.
                detectedEncoding = Encoding.UNICODE;

                return detectedEncoding;
            }

            i++;
        }

        // An empty message gives SEVEN_BIT; a null message throws NullPointerException at the
        // first length call.
        return detectedEncoding;
    }

    /**
     * Result families for detectEncoding; SEVEN_BIT means every character is Basic Latin.
     */
    enum Encoding {
        SEVEN_BIT, EIGHT_BIT, UNICODE, CYRLLIC, HEBREW
    }

    private static final String UNICODE_PREFIX = "";
    private static final String US_ASCII;
    private static final String LATIN_1;
    private static final String CYRLLIC;
    private static final String HEBREW;
    private static final String GSM;
    private static final String JIS;
    private static final String KSC;
    private static final String ISO_2002JP;

    static {
        // Each constant is assigned exactly once here, at class load, so all instances share the
        // same interned strings.
        LATIN_1 = decode("");
        GSM = decode("");
        US_ASCII = decode("");
        HEBREW = decode("");
        ISO_2002JP = decode("");
        DEFAULT_UNICODE_ENCODING_NAME = decode("");
        KSC = decode("");
        CYRLLIC = decode("");
        JIS = decode("");
    }

    // charset names are stored xor-encoded
    private static String decode(String encoded) {
        // XORs each character with one of five fixed keys, chosen in turn by the index mod 5, then
        // interns the result so equal names share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 41;
                break;
            case 1:
                key = 119;
                break;
            case 2:
                key = 73;
                break;
            case 3:
                key = 62;
                break;
            default:
                key = 38;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
