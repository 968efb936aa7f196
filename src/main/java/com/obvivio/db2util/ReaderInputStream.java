package com.obvivio.db2util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The chars of a Reader as a byte stream, big-endian UTF-16 (two bytes per char, high byte
 * first), the byte form the driver uses for Unicode character streams.
 */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;

    private final CharsetEncoder encoder = StandardCharsets.UTF_16BE.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    private final CharBuffer chars = CharBuffer.allocate(4096);

    private final ByteBuffer bytes = ByteBuffer.allocate(8192);

    private boolean endOfInput;

    private boolean flushed;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
        chars.flip();
        bytes.flip();
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        int total = 0;
        while (total < len)
        {
            if (!bytes.hasRemaining() && !fill())
                break;
            int n = Math.min(len - total, bytes.remaining());
            bytes.get(b, off + total, n);
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    // encodes more chars into bytes; false at the end of the data
    private boolean fill() throws IOException
    {
        if (flushed)
            return false;
        bytes.clear();
        while (bytes.position() == 0)
        {
            CoderResult cr = encoder.encode(chars, bytes, endOfInput);
            if (endOfInput && cr.isUnderflow())
            {
                encoder.flush(bytes);
                flushed = true;
                break;
            }
            if (cr.isUnderflow() && bytes.position() == 0)
            {
                // every whole char is encoded: read more (a split surrogate pair stays in front)
                chars.compact();
                int n = reader.read(chars);
                chars.flip();
                if (n == -1)
                    endOfInput = true;
            }
        }
        bytes.flip();
        return bytes.hasRemaining();
    }
}
