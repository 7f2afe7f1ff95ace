package com.mitebex.foundation.licensing.encryption;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidStateException;
import com.mitebex.foundation.licensing.LogMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import java.util.Base64;

public class LicenseSecurity extends FoundationObject
{
    public int generateXORKey()
    {
        return new Random(System.currentTimeMillis()).nextInt();
    }
    
    public int xor(int valueToEncrypt, int key)
    {
        return valueToEncrypt ^ key;
    }
    
    public long xor(long valueToEncrypt, int key)
    {
        return valueToEncrypt ^ key;
    }
    
    public byte[] xor(byte[] valueToEncrypt, int key)
    {
        byte[] ret = new byte[valueToEncrypt.length];
        
        for (int x = 0; x < valueToEncrypt.length; x++) 
        {
        	ret[x] = (byte)(valueToEncrypt[x] ^ key);
        }
        
        return ret;
        
    }

    /**
     * First generates a random XOR key, which is written to the stream as the
     * first 32-bit <code>integer</code>.  The <code>long</code> value is then
     * encrypted using the XOR Key and written to the stream.<br>
     * Next a CRC32 Checksum is computed using the raw (non-encrypted)
     * <code>long</code> data.  The Checksum is also XOR'd with the same XOR Key and written to the 
     * stream as a 64-bit <code>long</code>.<br><br>
     * Finally the BASE64 Encoded String representing the XOR Key, the encrypted
     * <code>long</code> value and the encoded <code>long</code> Checksum value is returned.<br>
     * 
     * A random key is being used
     * @param valueToEncrypt The value that will be encrypted (using XOR 
     * 						 encryption)
     * @return	A BASE64 Encoded String representing the encrypted data
     */
    public String encodeInstall(long valueToEncrypt)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
        
        DataOutputStream dos = new DataOutputStream(baos);
        
        int key = generateXORKey();

        try
        {
            // write the key to the raw bytes
            dos.writeInt(key);
            
            // write the encrypted value to the raw bytes 
            dos.writeLong(xor(valueToEncrypt, key));
            
            // write the encrypted checksum to the raw bytes
            long checkSum = createCRC32Checksum(valueToEncrypt);
            dos.writeLong(xor(checkSum, key));
            
            // next encode the raw bytes
            return this.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException error)
        {
            throw new FoundationInvalidStateException(logString(LogMessages.CANNOT_GEN_LIC), error);
        } finally
        {
            try
            {
        			dos.flush();
        			baos.flush();
        			
        			dos.close();
			        baos.close();
    			} catch (IOException e)
    			{
        			logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM);
        		}
        }
    }
    
    /**
     * Toggles the scrambling of a String by swapping each pair of adjacent bytes
     * @param toManipulate	The String to scramble or unscramble
     * @return				The manipulated String
     */
    public String toggleScramble(String toManipulate)
    {
        byte[] manipulatedBytes = toManipulate.getBytes();
        
        for (int x = 1; x <= manipulatedBytes.length; x++)
        {
            if (x % 2 == 0)
            {
                // xor swap with the previous number
                // a ^= b
                manipulatedBytes[x - 2] = (byte)(manipulatedBytes[x - 2] ^ manipulatedBytes[x - 1]);
                // b ^= a
                manipulatedBytes[x - 1] = (byte)(manipulatedBytes[x - 1] ^ manipulatedBytes[x - 2]);
                // a ^= b
                manipulatedBytes[x - 2] = (byte)(manipulatedBytes[x - 2] ^ manipulatedBytes[x - 1]);
            }
        }
        
        return new String(manipulatedBytes);
    }
    
    protected long createCRC32Checksum(int data1, Integer data2, Integer data3, Date date)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try
        {
        		// create a checksum and return the value
            baos = new ByteArrayOutputStream(32);
            dos = new DataOutputStream(baos);
            
            dos.writeInt(data1);
            dos.writeInt(data2.intValue());
            dos.writeInt(data3.intValue());
            
            if (date != null)
            {
                dos.writeLong(date.getTime());
            	} else
            	{
                dos.writeLong(0);
            	}
            
            return createChecksum(new CRC32(), baos.toByteArray());
        } catch (Exception error)
        {
            throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CRC_CHK), error);
        } finally
        {
            try
            {
                dos.flush();
                baos.flush();
                
                dos.close();
                baos.close();
        } catch (Exception e)
		{
    			logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
		}
        }
    }
    
    /**
     * Computes a CRC32 (non-encrypted) Checksum based on the 64 bits of the <code>long</code> data type
     * @param data The data to use to compute the Checksum
     * @return A <code>long</code> representing the Checksum based on the (non encrypted) data
     */
    protected long createCRC32Checksum(long data)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try
        {
    			// create a checksum and return the value
            baos = new ByteArrayOutputStream(32);
            dos = new DataOutputStream(baos);
            
            dos.writeLong(data);
            
            return createChecksum(new CRC32(), baos.toByteArray());
        } catch (Exception error)
        {
            throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CRC_CHK), error);
        } finally
        {
            try
            {
		        dos.flush();
		        baos.flush();
		        
		        dos.close();
		        baos.close();
    			} catch (Exception e)
    			{
    			logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
    			}
        }
    }
    
    /**
     * Loads the specified bytes and computes a Checksum using the specified 
     * <code>Checksum</code> algorithm.
     * @param engine 	The Checksum algorithm to use
     * @param data  	The data to compute the Checksum for
     * @return A <code>long</code> value representing the Check Sum for the specified bytes
     */
    protected long createChecksum(Checksum engine, byte[] data)
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
        try
        {
	        bais = new ByteArrayInputStream(data);
	        dis = new DataInputStream(bais);
	        int temp;
	
	        while ((temp = dis.read()) != -1)
	        {
	            engine.update(temp);
	        }
        } catch (Exception error)
        {
            throw new FoundationInvalidStateException(logString(LogMessages.INVALID_CHK), error);
        } finally
        {
            try
            {
                dis.close();
                bais.close();
        		} catch (Exception e)
        		{
                logInfo(LogMessages.LICENSE_ENCRYPTION_PROBLEM, e);
        		}
        }
        
        return engine.getValue();
    }

    public Base64.Decoder getDecoder()
    {
        return Base64.getMimeDecoder();
        }
    
    public Base64.Encoder getEncoder()
    {
        return Base64.getEncoder();
    }
    
}
