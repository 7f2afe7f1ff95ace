package com.mitebex.foundation.utility.audio;

import java.io.IOException;

/*
 *  Classe Liner8bits2AlawEncoder [Linear 8 Bits a-law Encoding]
 *
 * Description: Liner8bits2AlawEncoder Class                     
 *              Encoding PCM 8 bits linear audio with A-law
 *
 *******************************************************************************
 *
 */
public class Liner8bits2AlawEncoder
{
	private static final byte     SEG_SHIFT = 4;              // Left shift for segment number
	private static final byte     QUANT_MASK = 0xf;           // Quantization field mask
   private static final short    seg_end[] =
   {
   	0x001F,0x003F,0x007F,0x00FF,
   	0X01FF,0X03FF,0X07FF,0X0FFF
  	};

	/**
	 * Convert
	 * 
	 * @param pByteArray1  Array we want to encode
    * @param pOffset  Offset
    * @param pLength  Length
	 * @param pByteArray2  Byte array we write converted data to
    * @param pNbSamples  Offset in the destination array
    * @param pEndian  Endian
	 * @throws IOException
	 */
	public static void convert( byte[] pByteArray1, int pOffset, int pLength, byte[] pByteArray2, 
										 int pNbSamples, boolean pEndian ) throws IOException
	{
		pcm2Alaw( pByteArray1, pOffset, pByteArray2, pNbSamples, pLength, pEndian );
	}	


	/**
	 *  PCM2Alaw
	 *  Encoding PCM Samples in Alaw
	 */
	private static void pcm2Alaw(byte[] pInPcm, int pSrcOffset,
				  byte[] pOutAlaw, int pDstOffset,
				  int pLength,
				  boolean pEndian)
	{
		int s_pos;
		int d_pos;

		s_pos = pSrcOffset;
		d_pos = pDstOffset;
		if ( pEndian == false )
		{
        while ( pLength > 0 )
        {
            byte b = (byte)(pInPcm[s_pos++] + (byte)128);
				pOutAlaw[d_pos++] = linear2alaw((short)(((short)b) << 8));
            pLength--;
        }
		}
    	else
    	{
       	while(pLength > 0)
     		{
       		pOutAlaw[d_pos++] = linear2alaw((short)(((short)pInPcm[s_pos++]) << 8));
       		pLength--;
         }
		}
	}



	/*
	 * Linear2alaw() - Accepts a 16-bit integer and encodes it as A-law data.
	 *
	 *      Linear Input Code       Compressed Code
	 *  ------------------------    ---------------
	 *  0000000wxyz...0abc     000wxyz
	 *  0000001wxyz...abcd     001wxyz
	 *  000001wxyz...abcde     010wxyz
	 *  00001wxyz...abcdef     011wxyz
	 *  0001wxyz...abcdefg     100wxyz
	 *  001wxyz...abcdefgh     101wxyz
	 *  01wxyz...abcdefghi     110wxyz
	 *  1wxyz...abcdefghij     111wxyz
	 */
	private static byte linear2alaw(short pcm_val)        /* 2's complement (16-bit range) */
	{
    	short       mask;
    	short       seg;
    	byte        aval;

    	if (pcm_val >= 0) 
    	{
        mask = 0xD5;            // sign (7th) bit = 1 
    	} 
    	else 
    	{
        mask = 0x55;            // sign bit = 0 
        pcm_val = (short)(-pcm_val - 8);
    	}

    	// Convert the scaled magnitude to segment number. 
    	seg = 8;
    	for (int i = 0; i < 8; i++)
    	{
    		if (pcm_val <= seg_end[i])
    		{
    			seg = (short)i;
    			break;
    		}
    	}

    	// Combine the sign, segment, and quantization bits. 
    	if (seg >= 8)               // out of range, return maximum value. 
    	{
        return (byte) ((0x7F ^ mask) & 0xFF);
    	} 
    	else 
    	{
        aval = (byte) (seg << SEG_SHIFT);
        if (seg < 2)
            aval |= (pcm_val >> 4) & QUANT_MASK;
        else
            aval |= (pcm_val >> (seg + 3)) & QUANT_MASK;
        return (byte) ((aval ^ mask) & 0xFF);
    	}
	}
}
