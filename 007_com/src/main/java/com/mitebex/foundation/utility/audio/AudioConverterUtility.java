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

/**
 * Utility class for converting audio between formats. Currently supports converting to/from wav and vox formats.
 * 
 * 
 */
public class AudioConverterUtility extends FoundationObject {

    /**
     * max size of buffer.
     */
    private int MAX_BUFFER = 1024;

    /**
     * Constructor for this class.
     */
    public AudioConverterUtility() {

    }

    /**
     * Reads in a wav inputstream and returns a byte[] of the vox data inside the wav..
     * 
     * @param wavInpStrm
     *            inputstream containing wav data.
     * @return byte[] of vox data inside the wav.
     * @throws UnsupportedAudioFileException
     *             indicates that audio file is not valid or not supported.
     * @throws IOException
     *             indicates an error occurred during IO.
     */
    public byte[] convertWavToVox(InputStream wavInpStrm) throws UnsupportedAudioFileException, IOException {
        AudioInputStream audioInputStream;
        try {
            audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(wavInpStrm));
        } catch (UnsupportedAudioFileException e) {
            logError(LogMessages.INVALID_WAV_FILE);
            throw e;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[MAX_BUFFER];

        int counter = audioInputStream.read(buffer, 0, MAX_BUFFER);

        while (counter != -1) {
            outStream.write(buffer, 0, counter);
            counter = audioInputStream.read(buffer, 0, MAX_BUFFER);
        }

        byte[] linearBytes = outStream.toByteArray();

        byte[] alawBytes = new byte[linearBytes.length];
        byte[] voxBytes = new byte[linearBytes.length];

        Liner8bits2AlawEncoder.convert(linearBytes, 0, linearBytes.length, alawBytes, 0, false);
        Alaw2MulawEncoder.convert(alawBytes, 0, alawBytes.length, voxBytes, 0);
        return voxBytes;
    }

    /**
     * Writes a byte[] of vox to a os outputstream of wav data.
     * 
     * @param vox
     *            byte[] of the vox data to convert to wav.
     * @param streamToWriteTo
     *            outputstream to write the wav data to.
     * @throws Exception
     *             throws exceptions that are possible.
     */
    public void writeVoxAsWavToStream(byte[] vox, OutputStream streamToWriteTo) throws Exception {
        byte[] linearBytes = new byte[vox.length];
        Mulaw2LinearEncoder.convert(vox, 0, vox.length, linearBytes, 0);

        AudioFormat streamFormat = new AudioFormat(8000.0f, 8, 1, true, false);
        AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;

        ByteArrayInputStream bais = new ByteArrayInputStream(linearBytes);
        AudioInputStream ais = new AudioInputStream(bais, streamFormat, linearBytes.length);
        try {
            AudioSystem.write(ais, fileType, streamToWriteTo);
        } catch (IOException e) {
            logError(LogMessages.FAILED_WRITING_WAV_FILE);
        }
    }
}
