package com.obvivio.db2util;

import java.util.Arrays;

/**
 * Growable, randomly addressable char store for CLOB data, the char counterpart of BlobBuffer.
 * encodeTo and decodeFrom move its contents through a streaming encoder or decoder.
 */
public class CharBufferHolder
{
    private char[] data = new char[0];

    private int length;

    public CharBufferHolder()
    {
    }

    /** Number of chars held. */
    public long length()
    {
        return length;
    }

    /**
     * Copies up to len chars from pos into dst. Returns the number copied, or -1 when pos is at
     * or past the end (0 when len is 0).
     */
    public int read(long pos, char[] dst, int off, int len) throws DbUtilException
    {
        checkPosition(pos);
        if (len == 0)
            return 0;
        if (pos >= length)
            return -1;
        int n = (int) Math.min(len, length - pos);
        System.arraycopy(data, (int) pos, dst, off, n);
        return n;
    }

    /** Writes len chars at pos, extending the store as needed; returns len. */
    public int write(long pos, char[] src, int off, int len) throws DbUtilException
    {
        checkPosition(pos);
        int end = ensure(pos + len);
        fillGap(pos);
        System.arraycopy(src, off, data, (int) pos, len);
        if (end > length)
            length = end;
        return len;
    }

    /** Cuts the value to len chars. */
    public void truncate(long len) throws DbUtilException
    {
        if (len < 0 || len > length)
            throw new DbUtilException(1021, new String[] { Long.toString(len), Integer.toString(length) });
        length = (int) len;
    }

    /** Empties the store; the allocated space is kept for reuse. */
    public void reset()
    {
        length = 0;
    }

    /**
     * Encodes the chars from pos on into at most len bytes of dst. counts[0] receives the number
     * of chars taken; the number of bytes written is returned.
     */
    public int encodeTo(long pos, byte[] dst, int off, int len, ByteSource encoder, int[] counts)
            throws DbUtilException
    {
        checkPosition(pos);
        int available = (int) Math.max(0, length - pos);
        int written = encoder.transfer(data, (int) Math.min(pos, length), available, dst, off, len,
                false);
        counts[0] = encoder.getConsumed();
        return written;
    }

    /**
     * Decodes len bytes of src and writes the chars at pos, extending the store. counts[0]
     * receives the number of bytes taken; the number of chars written is returned.
     */
    public int decodeFrom(long pos, byte[] src, int off, int len, ByteDecoder decoder, int[] counts)
            throws DbUtilException
    {
        checkPosition(pos);
        int room = decoder.maxChars(len);
        ensure(pos + room);
        fillGap(pos);
        int written = decoder.decode(src, off, len, data, (int) pos, room, false);
        counts[0] = decoder.getConsumed();
        if (pos + written > length)
            length = (int) (pos + written);
        return written;
    }

    private void checkPosition(long pos) throws DbUtilException
    {
        if (pos < 0 || pos > Integer.MAX_VALUE)
            throw new DbUtilException(1021, new String[] { Long.toString(pos), Integer.toString(length) });
    }

    // grows the array to hold end chars; returns end
    private int ensure(long end)
    {
        if (end > Integer.MAX_VALUE - 8)
            throw new OutOfMemoryError("CharBufferHolder larger than 2 G chars");
        if (end > data.length)
            data = Arrays.copyOf(data, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8L, data.length * 2L + 1024)));
        return (int) end;
    }

    // a write that starts past the end leaves a gap of zeros, not old contents
    private void fillGap(long pos)
    {
        if (pos > length)
            Arrays.fill(data, length, (int) pos, '\0');
    }
}
