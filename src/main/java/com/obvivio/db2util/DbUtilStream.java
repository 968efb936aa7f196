package com.obvivio.db2util;

import java.util.Arrays;

/**
 * In-memory byte queue: bytes written at the end are read back from the front, in order. A
 * reader keeps bytes here that it has already taken from the socket, and reads them again
 * before reading the socket.
 */
public class DbUtilStream
{
    private byte[] data;

    // next byte to read, and end of the written bytes
    private int readPos, writePos;

    /** An empty queue with room for size bytes. */
    public DbUtilStream(int size)
    {
        data = new byte[Math.max(size, 0)];
    }

    /** A queue holding the first length bytes of source. */
    public DbUtilStream(BlobBuffer source, int length) throws DbUtilException
    {
        this(length);
        int n = length > 0 ? source.read(0, data, 0, length) : 0;
        writePos = Math.max(n, 0);
    }

    /** Bytes left to read. */
    public int available()
    {
        return writePos - readPos;
    }

    /** Reads up to len bytes; returns the number read, or -1 when the queue is empty. */
    public int read(byte[] b, int off, int len)
    {
        int n = Math.min(len, writePos - readPos);
        if (n <= 0)
            return len == 0 ? 0 : -1;
        System.arraycopy(data, readPos, b, off, n);
        readPos += n;
        // once drained, start again at the front of the array
        if (readPos == writePos)
            readPos = writePos = 0;
        return n;
    }

    public void write(byte[] b, int off, int len)
    {
        if (data.length - writePos < len)
        {
            // drop what has been read, then grow if still too small
            int held = writePos - readPos;
            byte[] target = held + len <= data.length ? data
                    : new byte[(int) Math.min(Integer.MAX_VALUE - 8L, Math.max(held + len, data.length * 2L))];
            System.arraycopy(data, readPos, target, 0, held);
            data = target;
            readPos = 0;
            writePos = held;
        }
        System.arraycopy(b, off, data, writePos, len);
        writePos += len;
    }

    /** Discards every byte not yet read. */
    public void reset()
    {
        readPos = writePos = 0;
    }

    /** Discards the contents and frees the space. */
    public void close()
    {
        reset();
        data = new byte[0];
    }
}
