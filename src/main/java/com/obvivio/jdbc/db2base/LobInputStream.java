package com.obvivio.jdbc.db2base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream a LOB value hands out. It reads from the value's own stream, stops after limit
 * bytes when a limit is set, and reports the length the value is known to have (-1 when not
 * known).
 */
public class LobInputStream extends FilterInputStream {

    /** The most bytes to return; -1 for no limit. */
    public int limit = -1;

    private final long knownLength;
    private final BaseConnection connection;
    private final ExceptionFactory exceptions;
    private long position;
    private long markPosition;

    public LobInputStream(InputStream in, long knownLength, BaseConnection connection, ExceptionFactory exceptions) {
        super(in);
        this.knownLength = knownLength;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    /** The length of the value in bytes, or -1 when it is not known without reading. */
    public long knownLength() {
        return knownLength;
    }

    private int allowed(int wanted) {
        if (limit < 0)
            return wanted;
        final long left = limit - position;
        return left <= 0 ? 0 : (int) Math.min(wanted, left);
    }

    @Override
    public int read() throws IOException {
        if (allowed(1) == 0)
            return -1;
        final int b = in.read();
        if (b != -1)
            position++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        final int n = allowed(len);
        if (n == 0)
            return -1;
        final int r = in.read(b, off, n);
        if (r > 0)
            position += r;
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        final long s = in.skip(limit < 0 ? n : Math.min(n, Math.max(0L, limit - position)));
        position += s;
        return s;
    }

    @Override
    public int available() throws IOException {
        return allowed(in.available());
    }

    @Override
    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        position = markPosition;
    }
}
