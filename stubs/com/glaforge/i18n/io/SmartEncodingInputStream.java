// Stand-in for SmartEncodingInputStream of G. Laforge's "GuessEncoding" utility
// (com.glaforge.i18n.io), which no registry serves. It reads the start of a stream and guesses its
// encoding: a byte-order mark names UTF-8, UTF-16 or UTF-32; else bytes that are valid UTF-8 with
// at least one multi-byte sequence mean UTF-8; else the default charset. getReader() then reads
// the whole stream (the bytes already looked at included, a byte-order mark left out) in that
// encoding.
package com.glaforge.i18n.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SmartEncodingInputStream extends InputStream
{
	/** how many bytes are examined */
	private static final int BUFFER_LENGTH = 4096;

	private final InputStream in;
	private final byte[] buffer;
	private final int length;
	private int pos;
	private final Charset charset;

	public SmartEncodingInputStream(InputStream in) throws IOException
	{
		this.in = in;
		this.buffer = new byte[BUFFER_LENGTH];
		int n = 0;
		while (n < BUFFER_LENGTH)
		{
			int r = in.read(buffer, n, BUFFER_LENGTH - n);
			if (r < 0)
				break;
			n += r;
		}
		this.length = n;
		int bom = 0;
		Charset cs;
		if (startsWith(0x00, 0x00, 0xFE, 0xFF))
		{
			cs = Charset.forName("UTF-32BE");
			bom = 4;
		}
		else if (startsWith(0xFF, 0xFE, 0x00, 0x00))
		{
			cs = Charset.forName("UTF-32LE");
			bom = 4;
		}
		else if (startsWith(0xEF, 0xBB, 0xBF))
		{
			cs = StandardCharsets.UTF_8;
			bom = 3;
		}
		else if (startsWith(0xFE, 0xFF))
		{
			cs = StandardCharsets.UTF_16BE;
			bom = 2;
		}
		else if (startsWith(0xFF, 0xFE))
		{
			cs = StandardCharsets.UTF_16LE;
			bom = 2;
		}
		else
			cs = isUtf8WithMultiByte() ? StandardCharsets.UTF_8 : Charset.defaultCharset();
		this.charset = cs;
		this.pos = bom;
	}

	private boolean startsWith(int... bytes)
	{
		if (length < bytes.length)
			return false;
		for (int i = 0; i < bytes.length; i++)
			if ((buffer[i] & 0xff) != bytes[i])
				return false;
		return true;
	}

	/**
	 * true when the examined bytes are well-formed UTF-8 and hold at least one multi-byte
	 * sequence; a sequence cut off by the end of the examined bytes counts as well-formed
	 */
	private boolean isUtf8WithMultiByte()
	{
		boolean multiByte = false;
		int i = 0;
		while (i < length)
		{
			int b = buffer[i] & 0xff;
			int follow;
			if (b < 0x80)
				follow = 0;
			else if (b >= 0xC2 && b <= 0xDF)
				follow = 1;
			else if (b >= 0xE0 && b <= 0xEF)
				follow = 2;
			else if (b >= 0xF0 && b <= 0xF4)
				follow = 3;
			else
				return false;
			for (int k = 1; k <= follow; k++)
			{
				if (i + k >= length)
					return multiByte || follow > 0;
				if ((buffer[i + k] & 0xC0) != 0x80)
					return false;
			}
			if (follow > 0)
				multiByte = true;
			i += follow + 1;
		}
		return multiByte;
	}

	/** a reader of the whole stream in the guessed encoding */
	public Reader getReader()
	{
		return new InputStreamReader(this, charset);
	}

	public int read() throws IOException
	{
		if (pos < length)
			return buffer[pos++] & 0xff;
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (pos < length)
		{
			int n = Math.min(len, length - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}
		return in.read(b, off, len);
	}

	public void close() throws IOException
	{
		in.close();
	}
}
