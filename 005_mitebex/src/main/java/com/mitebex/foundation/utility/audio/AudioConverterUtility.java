package com.mitebex.foundation.utility.audio;

import com.mitebex.foundation.FoundationObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioConverterUtility extends FoundationObject
{
  private int MAX_BUFFER = 1024;
  
  /**
   * Converts a wav to a vox
   * 
   * @param pWavAudioInputStream  The wav inputstream to convert
   * @return byte[] - The vox file
   * @throws UnsupportedAudioFileException
   * @throws IOException
   */
  public byte[] convertWavToVox(InputStream pWavAudioInputStream) throws UnsupportedAudioFileException, IOException
  {
    //Convert .wav InputStream to audioinputstream
    AudioInputStream audioInputStream;
    try
    {
      audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(pWavAudioInputStream));
    }
    catch (UnsupportedAudioFileException uae)
    {
      logError(LogMessages.INVALID_WAV_FILE);
      throw uae;
    }
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();;;

    //Read the wav file into a buffer.
    byte[] wordBuf = new byte[MAX_BUFFER];
    int readWords = audioInputStream.read(wordBuf, 0, MAX_BUFFER);
    while (readWords != -1)
    {
      //Write the lpcm data into our stream
      baos.write(wordBuf, 0, readWords);
      readWords = audioInputStream.read(wordBuf, 0, MAX_BUFFER);
    }
    
    //Convert lpcm to alaw
    byte[] convertedByArray = baos.toByteArray();
    byte[] aLawByteArray = new byte[convertedByArray.length];
    byte[] aLawToMuLawByteArray = new byte[convertedByArray.length];
    Liner8bits2AlawEncoder.convert( convertedByArray, 0, convertedByArray.length, aLawByteArray, 0, false );
    
    //Convert a law to u law.
    Alaw2MulawEncoder.convert( aLawByteArray, 0, aLawByteArray.length, aLawToMuLawByteArray, 0 );
    
    return aLawToMuLawByteArray;
  }
  
  /**
   * Converts a vox to a wav
   * 
   * @param pVoxByteArray  The vox to convert
   * @param pOutputStream  The OutputStream
   * @throws Exception
   */
  public void writeVoxAsWavToStream(byte[] pVoxByteArray, OutputStream pOutputStream) throws Exception
  {    
    //Convert the mu law vox data to linear pcm
    byte[] converted = new byte[pVoxByteArray.length];
    Mulaw2LinearEncoder.convert(pVoxByteArray, 0, pVoxByteArray.length, converted, 0);
    
    // Convert pcm to wav format (.wav is a header + pcm data)
    float rate = 8000.0f;
    int bits = 8;
    int channels = 1;
    boolean signed = true;
    boolean bigEndian = false;
    AudioFormat audioFormat = new AudioFormat(rate, bits, channels, signed, bigEndian);
    AudioFileFormat.Type targetType = AudioFileFormat.Type.WAVE;
    ByteArrayInputStream bais = new ByteArrayInputStream(converted);
    AudioInputStream audioInputStream = new AudioInputStream(bais, audioFormat, converted.length);

    
    //Stream the converted audio into the OutputStream
    try
    {
      AudioSystem.write(audioInputStream, targetType, pOutputStream);
    }
    catch (IOException ioe)
    {
      logError(LogMessages.FAILED_WRITING_WAV_FILE);
    }
  }
}
