/*
 * Maps codec names, held in a private four-entry table built by decode, to new SipCodec instances
 * and to matching javax.sound and JMF formats from SipConstants. Each lookup compares the argument
 * with table entries using equals and returns null when nothing matches, so a null name throws
 * NullPointerException. Entry 3 serves as a linear source or format name and is not handled by
 * getLinerCodec or getSoundFormat.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import javax.sound.sampled.AudioFormat;

/**
 * @described Factory for SIP codecs and audio formats
 * 
 */
public class SipCodecFactory extends TelviRoObject{
	/**
	 * Returns a new instance on every call, so callers never share codec state; for example, the
	 * name in entry 1 yields a new Mulaw2LinerEncoder.
	 */
	public static SipCodec getLinerCodec(String s) {
		if(s.equals(SipCodecFactory.strings[1])) {
			return new Mulaw2LinerEncoder();
		}
		if(s.equals(SipCodecFactory.strings[2])) {
			return new Alaw2LinerEncoder();
		}
		if(s.equals(SipCodecFactory.strings[0])) {
			return new Gsm2LinerEncoder();
		}
		return null;
	}
	
	public static AudioFormat getSoundFormat(String s) {
		if(s.equals(SipCodecFactory.strings[2])) {
			return SipConstants.S_ALAW_FORMAT;
		}
		if(s.equals(SipCodecFactory.strings[1])) {
			return SipConstants.S_ULAW_FORMAT;
		}
		if(s.equals(SipCodecFactory.strings[0])) {
			return SipConstants.S_GSM_FORMAT;
		}
		return null;
	}
	
	/**
	 * Unlike getSoundFormat, this JMF lookup also accepts entry 3 and returns
	 * SipConstants.LINER_UN_FORMAT.
	 */
	public static javax.media.format.AudioFormat getFormat(String s) {
		if(s.equals(SipCodecFactory.strings[2])) {
			return SipConstants.ALAW_DEFAULT_FORMAT;
		}
		if(s.equals(SipCodecFactory.strings[1])) {
			return SipConstants.MULAW_DEFAULT_FORMAT;
		}
		if(s.equals(SipCodecFactory.strings[0])) {
			return SipConstants.GSM_DEFAULT_FORMAT;
		}
		if(s.equals(SipCodecFactory.strings[3])) {
			return SipConstants.LINER_UN_FORMAT;
		}
		return null;
	}
    
    /**
     * Chooses a converter by source s and target s1, and only the seven listed pairs are
     * supported: (entry 3, entry 0) gives a Liner16bits2GsmEncoder, while (entry 0, entry 2)
     * matches no branch and returns null.
     */
    public static SipCodec getCodec(String s, String s1) {
        if(s.equals(SipCodecFactory.strings[3]) && s1.equals(SipCodecFactory.strings[1])) {
            return new Liner8bits2MulawEncoder();
        }
        if(s.equals(SipCodecFactory.strings[3]) && s1.equals(SipCodecFactory.strings[2])) {
            return new Liner8bits2AlawEncoder();
        }
        if(s.equals(SipCodecFactory.strings[3]) && s1.equals(SipCodecFactory.strings[0])) {
            return new Liner16bits2GsmEncoder();
        }
        if(s.equals(SipCodecFactory.strings[1]) && s1.equals(SipCodecFactory.strings[0])) {
            return new Mulaw2GsmEncoder();
        }
        if(s.equals(SipCodecFactory.strings[1]) && s1.equals(SipCodecFactory.strings[2])) {
            return new Mulaw2AlawEncoder();
        }
        if(s.equals(SipCodecFactory.strings[0]) && s1.equals(SipCodecFactory.strings[1])) {
            return new Gsm2MulawEncoder();
        }
        if(s.equals(SipCodecFactory.strings[2]) && s1.equals(SipCodecFactory.strings[1])) {
            return new Alaw2MulawEncoder();
        }
        return null;
    }
    
    /**
     * Static initialisation completes before any static method of the class runs, so the lookups
     * always see a filled table.
     */
    private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };
    
    // Reverses the XOR masking of the string table entries.
    private static String decode(String value) {
        // The key comes from the index modulo 5, so the same five keys repeat along the string.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
