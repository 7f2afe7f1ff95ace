package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.foundation.codec.GSMCharset;
import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.util.List;

public class SmppServiceProviderSupportEncoding extends TelviRoObject {

    private static final String US_ASCII = "";

    private static final String LATIN_1 = "";

    private static final String HEBREW = "";

    private static final String CYRLLIC = "";

    private static final String GSM = "";

    private static final String JIS = "";

    private static final String KSC = "";

    private static final String ISO_2002JP = "";

    private static final String UNICODE_PREFIX = "";


    private static final int SMPP_US_ASCII = 1;

    private static final int SMPP_LATIN_1 = 3;

    private static final int SMPP_HEBREW = 7;

    private static final int SMPP_CYRLLIC = 6;

    private static final int SMPP_UNICODE = 8;

    private static final int SMPP_GSM = 192;

    private String defaultEncoding;

    private static final String DEFAULT_UNICODE_ENCODING_NAME = "";

    private List<String> supportedEncodings;

    /**
     * Use default enconding while send out message.
     * true - use SMSC system default unicode encoding
     * false = use custom settings for encoding
     *
     * @return
     */
    public boolean isUseDefaultEncoding() {
        return (getSupportedEncodings() == null || getSupportedEncodings().size() == 0) ? true : false;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * Is unicode encoding used for the system?
     * true - The supported encoding list contains custom unicode encoding and has been selected already.
     * false - Isn't custom unicode encoding.
     * Tips for usage of unicode encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 8.
     *
     * @return
     */
    public boolean isUnicodeEncoding() {
        for (String name : getSupportedEncodings()) {
            if (name.startsWith(UNICODE_PREFIX)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Is US ASCII encoding used for the system?
     * true - The supported encoding list contains custom US ASCII encoding and has been selected already.
     * false - Isn't custom US ASCII encoding.
     * Tips for usage of US ASCII encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 1.
     *
     * @return
     */
    public boolean isAsciiEncoding() {
        return getSupportedEncodings().contains(US_ASCII);
    }

    /**
     * Is Latin 1 encoding used for the system?
     * true - The supported encoding list contains custom  encoding and has been selected already.
     * false - Isn't custom Latin 1 encoding.
     * Tips for usage of Latin 1 encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 3.
     *
     * @return
     */
    public boolean isLatin1Encoding() {
        return getSupportedEncodings().contains(LATIN_1);
    }

    /**
     * Is cyrllic encoding used for the system?
     * true - The supported encoding list contains custom  encoding and has been selected already.
     * false - Isn't custom cyrllic encoding.
     * Tips for usage of cyrllic encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 6.
     *
     * @return
     */
    public boolean isCyrllicEncoding() {
        return getSupportedEncodings().contains(CYRLLIC);
    }

    /**
     * Is hebrew encoding used for the system?
     * true - The supported encoding list contains custom  encoding and has been selected already.
     * false - Isn't custom hebrew encoding.
     * Tips for usage of hebrew encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 7.
     *
     * @return
     */
    public boolean isHebrewEncoding() {
        return getSupportedEncodings().contains(HEBREW);
    }

    /**
     * Is GSM encoding used for the system?
     * true - The supported encoding list contains custom  encoding and has been selected already.
     * false - Isn't custom GSM encoding.
     * Tips for usage of GSM encoding:
     * If this method returns true , as well as isUseDefaultEncoding returns false, then let the submitSM.setDataCoding as 192.
     *
     * @return
     */
    public boolean isGsmEncoding() {
        return getSupportedEncodings().contains(GSM);
    }

    /**
     * Get unicode encoding name.
     * If need send string as unicode, Tips for usage of unicode encoding:
     * If the isUseDefaultEncoding() returns true or isUnicodeEncoding() returns true, then let submitSM.setDataCoding=8,  unicodeEncodingName = getUnicodeEncodingName
     *
     * @return
     */
    public String getUnicodeEncodingName() {
        for (String name : getSupportedEncodings()) {
            if (name.startsWith(UNICODE_PREFIX)) {
                return name;
            }
        }
        //Can't find unicode encoding, return default
        return DEFAULT_UNICODE_ENCODING_NAME;
    }

    public List<String> getSupportedEncodings() {
        return supportedEncodings;
    }

    public void setSupportedEncodings(List<String> supportedEncodings) {
        this.supportedEncodings = supportedEncodings;
    }

    public String getCharsetString(byte b) throws UnsupportedEncodingException {
        int smppCmd = (int) b & 0xFF;
        String ret = "";
        switch (smppCmd) {
            case SMPP_US_ASCII:
                ret = US_ASCII;
                break;
            case SMPP_LATIN_1:
                ret = LATIN_1;
                break;
            case SMPP_HEBREW:
                ret = HEBREW;
                break;
            case SMPP_CYRLLIC:
                ret = CYRLLIC;
                break;
            case 5:
            case 13:
                ret = JIS;
                break;
            case 10:
                ret = ISO_2002JP;
                break;
            case 14:
                ret = KSC;
                break;
            case SMPP_UNICODE:
                ret = getUnicodeEncodingName();
                break;
            case 0: {
                //If is default encoding, response the value as name
                ret = getDefaultEncoding();
                break;
            }
            default:
                if ((smppCmd & 0xF0) == 0xa0 || (smppCmd & 0xF0) == 0xb0 || (smppCmd & 0xF0) == 0xf0) {
                    ret = GSM;
                } else {
                    throw new UnsupportedEncodingException(logString(LogMessages.SMPP_UNKNOWN_CHARSET, new Object[]{b}));
                }
                break;
        }
        return ret;
    }

    static enum Encoding {
        SEVEN_BIT, EIGHT_BIT, UNICODE, CYRLLIC, HEBREW, GSM;

        /**
         * The encoding to send the text in, given the detected encoding (this) and the encodings
         * the provider supports: the detected one if supported, else GSM 7 bit if supported and the
         * text fits it, else a wider supported one, else unicode. With the default encoding of the
         * SMSC in use nothing is configured, so the detected encoding stays.
         */
        Encoding synchronizeWithSupport(SmppServiceProviderSupportEncoding support, String text) {
            if (support.isUseDefaultEncoding()) {
                return this;
            }
            boolean gsmFits = support.isGsmEncoding() && GSMCharset.isGsmEncodable(text);
            switch (this) {
                case SEVEN_BIT:
                    if (support.isAsciiEncoding()) {
                        return SEVEN_BIT;
                    }
                    if (gsmFits) {
                        return GSM;
                    }
                    return support.isLatin1Encoding() ? EIGHT_BIT : UNICODE;
                case EIGHT_BIT:
                    if (support.isLatin1Encoding()) {
                        return EIGHT_BIT;
                    }
                    return gsmFits ? GSM : UNICODE;
                case CYRLLIC:
                    return support.isCyrllicEncoding() ? CYRLLIC : UNICODE;
                case HEBREW:
                    return support.isHebrewEncoding() ? HEBREW : UNICODE;
                case GSM:
                    return gsmFits ? GSM : UNICODE;
                default:
                    return UNICODE;
            }
        }

        /**
         * @return the SMPP data_coding value of this encoding
         */
        int getSmppEncoding() {
            switch (this) {
                case SEVEN_BIT:
                    return SMPP_US_ASCII;
                case EIGHT_BIT:
                    return SMPP_LATIN_1;
                case CYRLLIC:
                    return SMPP_CYRLLIC;
                case HEBREW:
                    return SMPP_HEBREW;
                case GSM:
                    return SMPP_GSM;
                default:
                    return SMPP_UNICODE;
            }
        }

        /**
         * @return the name of the character set the short message is written in
         */
        String getCharset(SmppServiceProviderSupportEncoding support) {
            switch (this) {
                case SEVEN_BIT:
                    return US_ASCII;
                case EIGHT_BIT:
                    return LATIN_1;
                case CYRLLIC:
                    return SmppServiceProviderSupportEncoding.CYRLLIC;
                case HEBREW:
                    return SmppServiceProviderSupportEncoding.HEBREW;
                case GSM:
                    return SmppServiceProviderSupportEncoding.GSM;
                default:
                    return support.getUnicodeEncodingName();
            }
        }
    }

    ;

    /**
     * Try to detect the encoding being used in the specified text.
     *
     * @param text Content to be detected.
     * @return Detected encoding.
     */
    Encoding detectEncoding(String text) {
        Encoding e = Encoding.SEVEN_BIT;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (UnicodeBlock.of(c) == UnicodeBlock.BASIC_LATIN) {
                ;
            } else if (UnicodeBlock.of(c) == UnicodeBlock.LATIN_1_SUPPLEMENT) {
                if (e == Encoding.EIGHT_BIT || e == Encoding.SEVEN_BIT) {
                    e = Encoding.EIGHT_BIT;
                } else {
                    e = Encoding.UNICODE;
                    break;
                }
            } else if (UnicodeBlock.of(c) == UnicodeBlock.CYRILLIC || UnicodeBlock.of(c) == UnicodeBlock.CYRILLIC_SUPPLEMENTARY) {
                if (e == Encoding.CYRLLIC || e == Encoding.SEVEN_BIT) {
                    e = Encoding.CYRLLIC;
                } else {
                    e = Encoding.UNICODE;
                    break;
                }
            } else if (UnicodeBlock.of(c) == UnicodeBlock.HEBREW) {
                if (e == Encoding.HEBREW || e == Encoding.SEVEN_BIT) {
                    e = Encoding.HEBREW;
                } else {
                    e = Encoding.UNICODE;
                    break;
                }
            } else {
                e = Encoding.UNICODE;
                break;
            }
            i++;
        }
        return e;
    }

}
