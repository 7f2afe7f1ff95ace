/*
 * Enumerates audio stream formats as int codes from -1 to 68, and no two constants share a value.
 * The PCM codes 4 to 39 follow a fixed pattern, and the compressed codes after them come in mono
 * and stereo pairs per rate, so a code can be decoded by arithmetic as well as by name. Because
 * they are interface constants, callers get them inlined at compile time.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechAudioFormatType {
	/**
	 * This is the only negative code, so a range check that starts at 0 leaves it out and it has
	 * to be handled on its own.
	 */
	public static final int SAFTDefault                        = -1;
	public static final int SAFTNoAssignedFormat               = 0;
	public static final int SAFTText                           = 1;
	public static final int SAFTNonStandardFormat              = 2;
	public static final int SAFTExtendedAudioFormat            = 3;
	/**
	 * For codes 4 to 39, (code - 4) / 4 picks the rate in the order 8, 11, 12, 16, 22, 24, 32, 44,
	 * 48 kHz, and (code - 4) % 4 picks 8-bit mono, 8-bit stereo, 16-bit mono or 16-bit stereo; for
	 * example, 22 gives 18 / 4 = 4, the fifth rate (22 kHz), and 18 % 4 = 2, 16-bit mono.
	 */
	public static final int SAFT8kHz8BitMono                   = 4;
	public static final int SAFT8kHz8BitStereo                 = 5;
	public static final int SAFT8kHz16BitMono                  = 6;
	public static final int SAFT8kHz16BitStereo                = 7;
	public static final int SAFT11kHz8BitMono                  = 8;
	public static final int SAFT11kHz8BitStereo                = 9;
	public static final int SAFT11kHz16BitMono                 = 10;
	public static final int SAFT11kHz16BitStereo               = 11;
	public static final int SAFT12kHz8BitMono                  = 12;
	public static final int SAFT12kHz8BitStereo                = 13;
	public static final int SAFT12kHz16BitMono                 = 14;
	public static final int SAFT12kHz16BitStereo               = 15;
	public static final int SAFT16kHz8BitMono                  = 16;
	public static final int SAFT16kHz8BitStereo                = 17;
	public static final int SAFT16kHz16BitMono                 = 18;
	public static final int SAFT16kHz16BitStereo               = 19;
	public static final int SAFT22kHz8BitMono                  = 20;
	public static final int SAFT22kHz8BitStereo                = 21;
	public static final int SAFT22kHz16BitMono                 = 22;
	public static final int SAFT22kHz16BitStereo               = 23;
	public static final int SAFT24kHz8BitMono                  = 24;
	public static final int SAFT24kHz8BitStereo                = 25;
	public static final int SAFT24kHz16BitMono                 = 26;
	public static final int SAFT24kHz16BitStereo               = 27;
	public static final int SAFT32kHz8BitMono                  = 28;
	public static final int SAFT32kHz8BitStereo                = 29;
	public static final int SAFT32kHz16BitMono                 = 30;
	public static final int SAFT32kHz16BitStereo               = 31;
	public static final int SAFT44kHz8BitMono                  = 32;
	public static final int SAFT44kHz8BitStereo                = 33;
	public static final int SAFT44kHz16BitMono                 = 34;
	public static final int SAFT44kHz16BitStereo               = 35;
	public static final int SAFT48kHz8BitMono                  = 36;
	public static final int SAFT48kHz8BitStereo                = 37;
	public static final int SAFT48kHz16BitMono                 = 38;
	public static final int SAFT48kHz16BitStereo               = 39;
	/**
	 * Code 40 stands alone between the PCM block and the A-law block.
	 */
	public static final int SAFTTrueSpeech_8kHz1BitMono          = 40;
	/**
	 * A-law codes 41 to 48 alternate mono and stereo at 8, 11, 22 and 44 kHz, so an odd code in
	 * this block is mono; for example, 45 is 22 kHz mono.
	 */
	public static final int SAFTCCITT_ALaw_8kHzMono            = 41;
	public static final int SAFTCCITT_ALaw_8kHzStereo          = 42;
	public static final int SAFTCCITT_ALaw_11kHzMono           = 43;
	public static final int SAFTCCITT_ALaw_11kHzStereo       = 44;
	public static final int SAFTCCITT_ALaw_22kHzMono           = 45;
	public static final int SAFTCCITT_ALaw_22kHzStereo       = 46;
	public static final int SAFTCCITT_ALaw_44kHzMono           = 47;
	public static final int SAFTCCITT_ALaw_44kHzStereo       = 48;
	/**
	 * The u-law codes 49 to 56 repeat that layout shifted up by 8, so an odd code is mono here
	 * too; 53 is 22 kHz mono.
	 */
	public static final int SAFTCCITT_uLaw_8kHzMono            = 49;
	public static final int SAFTCCITT_uLaw_8kHzStereo          = 50;
	public static final int SAFTCCITT_uLaw_11kHzMono           = 51;
	public static final int SAFTCCITT_uLaw_11kHzStereo       = 52;
	public static final int SAFTCCITT_uLaw_22kHzMono           = 53;
	public static final int SAFTCCITT_uLaw_22kHzStereo       = 54;
	public static final int SAFTCCITT_uLaw_44kHzMono           = 55;
	public static final int SAFTCCITT_uLaw_44kHzStereo       = 56;
	/**
	 * ADPCM codes 57 to 64 follow the same pattern again, 8 above u-law; 57 is 8 kHz mono.
	 */
	public static final int SAFTADPCM_8kHzMono                 = 57;
	public static final int SAFTADPCM_8kHzStereo               = 58;
	public static final int SAFTADPCM_11kHzMono                = 59;
	public static final int SAFTADPCM_11kHzStereo            = 60;
	public static final int SAFTADPCM_22kHzMono                = 61;
	public static final int SAFTADPCM_22kHzStereo            = 62;
	public static final int SAFTADPCM_44kHzMono                = 63;
	public static final int SAFTADPCM_44kHzStereo            = 64;
	/**
	 * The GSM610 codes are mono only, one per rate, so 65 to 68 step through 8, 11, 22 and 44 kHz
	 * one at a time.
	 */
	public static final int SAFTGSM610_8kHzMono                = 65;
	public static final int SAFTGSM610_11kHzMono               = 66;
	public static final int SAFTGSM610_22kHzMono               = 67;
	public static final int SAFTGSM610_44kHzMono               = 68;
}
