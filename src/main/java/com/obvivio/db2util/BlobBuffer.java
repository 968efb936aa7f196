package com.obvivio.db2util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Growable, randomly addressable byte store for LOB and stream data. Writes past the end extend
 * it (a gap reads as zero bytes); reads past the end report -1.
 */
public class BlobBuffer
{
    private byte[] data = new byte[0];

    private int length;

    public BlobBuffer()
    {
    }

    /** Number of bytes held. */
    public long length()
    {
        return length;
    }

    /**
     * Copies up to len bytes from pos into dst. Returns the number copied, or -1 when pos is at
     * or past the end (0 when len is 0).
     */
    public int read(long pos, byte[] dst, int off, int len) throws DbUtilException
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

    /** Writes len bytes at pos, extending the store as needed; returns len. */
    public int write(long pos, byte[] src, int off, int len) throws DbUtilException
    {
        checkPosition(pos);
        int end = ensure(pos + len);
        fillGap(pos);
        System.arraycopy(src, off, data, (int) pos, len);
        if (end > length)
            length = end;
        return len;
    }

    /** Appends len bytes at the end. */
    public void write(byte[] src, int off, int len)
    {
        int end = ensure((long) length + len);
        System.arraycopy(src, off, data, length, len);
        length = end;
    }

    /** Writes every byte of in from pos on, extending the store as needed. */
    public void store(long pos, InputStream in) throws IOException, DbUtilException
    {
        checkPosition(pos);
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) != -1)
        {
            write(pos, chunk, 0, n);
            pos += n;
        }
    }

    public void writeByte(long pos, byte b) throws DbUtilException
    {
        checkPosition(pos);
        int end = ensure(pos + 1);
        fillGap(pos);
        data[(int) pos] = b;
        if (end > length)
            length = end;
    }

    /** Empties the store; the allocated space is kept for reuse. */
    public void reset()
    {
        length = 0;
    }

    /**
     * A stream over the bytes from the start. It reads the live contents, and supports mark and
     * reset.
     */
    public InputStream openStream()
    {
        return new InputStream()
        {
            private int position;

            private int marked;

            @Override
            public int read()
            {
                return position < length ? data[position++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len)
            {
                if (len == 0)
                    return 0;
                if (position >= length)
                    return -1;
                int n = Math.min(len, length - position);
                System.arraycopy(data, position, b, off, n);
                position += n;
                return n;
            }

            @Override
            public long skip(long n)
            {
                int k = (int) Math.max(0, Math.min(n, length - position));
                position += k;
                return k;
            }

            @Override
            public int available()
            {
                return Math.max(0, length - position);
            }

            @Override
            public boolean markSupported()
            {
                return true;
            }

            @Override
            public synchronized void mark(int readlimit)
            {
                marked = position;
            }

            @Override
            public synchronized void reset()
            {
                position = marked;
            }
        };
    }

    private void checkPosition(long pos) throws DbUtilException
    {
        if (pos < 0 || pos > Integer.MAX_VALUE)
            throw new DbUtilException(1021, new String[] { Long.toString(pos), Integer.toString(length) });
    }

    // grows the array to hold end bytes; returns end
    private int ensure(long end)
    {
        if (end > Integer.MAX_VALUE - 8)
            throw new OutOfMemoryError("BlobBuffer larger than 2 GB");
        if (end > data.length)
            data = Arrays.copyOf(data, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8L, data.length * 2L + 1024)));
        return (int) end;
    }

    // a write that starts past the end leaves a gap of zeros, not old contents
    private void fillGap(long pos)
    {
        if (pos > length)
            Arrays.fill(data, length, (int) pos, (byte) 0);
    }
}
