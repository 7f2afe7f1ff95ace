/*
 * Reverses AES.encrypt on a stream. On the first fill, start reads the IV and sets up the cipher
 * and MAC. Each fill then decrypts everything except the latest TAG_LENGTH bytes, and finish
 * decrypts the rest and compares those held bytes with the computed tag once input ends. read
 * drains the clear buffer and calls fill until data or the end appears. The trailing bytes are
 * held back because the tag's position is known only when the source is exhausted.
 */
package com.mitebex.foundation.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts data written by {@link AES#store(InputStream, String)}: the IV, the AES ciphertext,
 * then the HmacSHA256 tag over IV and ciphertext.  The clear text is handed out while it is
 * read; the tag can only be checked once the whole stream has been read, so callers must read
 * to the end and then ask {@link #isValid()}.
 */
public class AESHMACInputStream extends InputStream
{
    private static final int BUFFER_SIZE = 4096;

    private final InputStream in;
    private final SecretKey encryptionKey;
    private final SecretKey macKey;
    /**
     * Cipher and mac stay null until start runs, which is how fill reads the IV exactly once.
     */
    private Cipher cipher;
    private Mac mac;

    /** Bytes read but not yet decrypted; the last TAG_LENGTH of them may be the tag. */
    private final byte[] held = new byte[AES.TAG_LENGTH + BUFFER_SIZE];
    private int heldCount;

    /**
     * Clear text waiting for read. clearPosition is the next byte to hand out, and the buffer is
     * spent when it reaches clear.length.
     */
    private byte[] clear = new byte[0];
    private int clearPosition;

    /**
     * ended stops reading after end of input or a missing IV; valid is set only in finish.
     */
    private boolean ended;
    private boolean valid;

    /**
     * @param in the encrypted data
     * @param encryptionKey the AES key
     * @param macKey the HmacSHA256 key
     */
    public AESHMACInputStream(InputStream in, SecretKey encryptionKey, SecretKey macKey)
    {
        this.in = in;
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    /**
     * @return true once the whole stream has been read and its HMAC tag matched
     */
    public boolean isValid()
    {
        return valid;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masks the byte to 0..255 so that a byte of 0xff is not mistaken for the end marker -1.
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length request returns 0 even at the end, as the InputStream contract asks.
        if (len == 0)
        {
            return 0;
        }
        // This loops because a fill may decrypt nothing: when the source returns only a few bytes,
        // all of them may still be tag candidates.
        while (clearPosition >= clear.length)
        {
            if (ended)
            {
                return -1;
            }
            fill();
        }
        int n = Math.min(len, clear.length - clearPosition);
        System.arraycopy(clear, clearPosition, b, off, n);
        clearPosition += n;
        return n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Reads the next block of encrypted data and decrypts all of it that cannot be the tag.
     */
    private void fill() throws IOException
    {
        try
        {
            if (cipher == null && !start())
            {
                return;
            }
            // After every decrypting pass heldCount is reset to TAG_LENGTH, so BUFFER_SIZE bytes
            // of room always remain and the read length is positive.
            int n = in.read(held, heldCount, held.length - heldCount);
            if (n == -1)
            {
                finish();
                return;
            }
            heldCount += n;
            // Example: for a 53-byte record read in one go, start takes the 16 IV bytes and this
            // read returns 37. ready is 5, so those 5 bytes are decrypted and the last 32 are
            // kept. The next read returns -1 and finish checks the 32.
            int ready = heldCount - AES.TAG_LENGTH;
            if (ready > 0)
            {
                mac.update(held, 0, ready);
                byte[] decrypted = cipher.update(held, 0, ready);
                clear = decrypted == null ? new byte[0] : decrypted;
                clearPosition = 0;
                // Moves the kept tag candidates to the front of the buffer so the next read
                // appends after them.
                System.arraycopy(held, ready, held, 0, AES.TAG_LENGTH);
                heldCount = AES.TAG_LENGTH;
            }
        }
        catch (GeneralSecurityException e)
        {
            // Crypto failures come out as IOException so that read keeps the InputStream
            // signature.
            throw new IOException(e);
        }
    }

    /**
     * Reads the IV and sets up the cipher and the MAC.
     *
     * @return false if the stream is too short to hold an IV
     */
    private boolean start() throws IOException, GeneralSecurityException
    {
        // readNBytes blocks until it has 16 bytes or input ends, so a source that delivers the IV
        // in pieces still works.
        byte[] iv = in.readNBytes(AES.IV_LENGTH);
        if (iv.length < AES.IV_LENGTH)
        {
            ended = true;
            return false;
        }
        cipher = Cipher.getInstance(AES.CIPHER_SPEC);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        mac = Mac.getInstance(AES.MAC_SPEC);
        mac.init(macKey);
        mac.update(iv);
        return true;
    }

    /**
     * At the end of the data: what is held is the tag; check it.
     */
    private void finish() throws GeneralSecurityException
    {
        ended = true;
        byte[] last = cipher.doFinal();
        clear = last == null ? new byte[0] : last;
        clearPosition = 0;
        // Fewer than TAG_LENGTH held bytes means the record was shorter than IV plus tag and
        // cannot be valid. MessageDigest.isEqual compares the whole arrays without stopping at the
        // first difference.
        valid = heldCount == AES.TAG_LENGTH
            && MessageDigest.isEqual(mac.doFinal(), Arrays.copyOf(held, heldCount));
    }
}
