package com.obvivio.jdbc.db2base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * java.sql.Clob written over a few hooks a driver's clob value implements (length, read and
 * write of chars, search, truncate, release). ClobWrapper hands it to the application. Positions
 * are 1-based as in JDBC.
 */
public abstract class AbstractLob implements Clob
{
    public ExceptionFactory exceptionFactory;

    protected AbstractLob(ExceptionFactory exceptionFactory)
    {
        this.exceptionFactory = exceptionFactory;
    }

    // ----- hooks -----

    /** The most chars the value may hold, or 0 when no limit is known. */
    public abstract long getMaxLength();

    /** Length in chars. */
    public abstract long getLength() throws SQLException;

    /**
     * Reads up to len chars from the 1-based position pos into cbuf at off. Returns the number
     * read, or -1 past the end.
     */
    public abstract int readChars(char[] cbuf, int off, long pos, int len) throws SQLException;

    /** Writes len chars of cbuf from off at the 1-based position pos; returns the count written. */
    public abstract int writeChars(long pos, char[] cbuf, int off, int len) throws SQLException;

    /** Whether the readers this value hands out support mark and reset. */
    public abstract boolean isMarkSupported();

    /** 1-based position of the first occurrence of pattern at or after start, or -1. */
    public abstract long indexOf(String pattern, long start) throws SQLException;

    @Override
    public abstract void truncate(long len) throws SQLException;

    /** Frees what the value holds. */
    public abstract void release() throws SQLException;

    // ----- java.sql.Clob side -----

    @Override
    public long length() throws SQLException
    {
        return getLength();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException
    {
        LobChecks.checkPosition(exceptionFactory, "pos", pos);
        checkNotNegative("length", length);

        long avail = getLength() - pos + 1;
        int n = (int) Math.max(0L, Math.min(length, avail));
        char[] chars = new char[n];
        int got = readFully(chars, 0, pos, n);
        return new String(chars, 0, got);
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        return new LobReader(1L, getLength());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        LobChecks.checkPosition(exceptionFactory, "pos", pos);
        checkNotNegative("length", length);
        if (pos - 1 + length > getLength())
            throw LobChecks.invalidArgument(exceptionFactory, "length", length);
        return new LobReader(pos, length);
    }

    /** The chars as bytes, one per char; chars above 0x7F read as '?'. */
    @Override
    public InputStream getAsciiStream() throws SQLException
    {
        final Reader r = getCharacterStream();
        return new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                int c = r.read();
                if (c == -1)
                    return -1;
                return c > 0x7F ? '?' : c;
            }

            @Override
            public void close() throws IOException
            {
                r.close();
            }
        };
    }

    @Override
    public long position(String searchstr, long start) throws SQLException
    {
        LobChecks.checkPosition(exceptionFactory, "start", start);
        if (searchstr == null)
            throw LobChecks.invalidArgument(exceptionFactory, "searchstr", null);
        return indexOf(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException
    {
        if (searchstr == null)
            throw LobChecks.invalidArgument(exceptionFactory, "searchstr", null);
        long len = searchstr.length();
        if (len > Integer.MAX_VALUE)
            return -1;
        return position(searchstr.getSubString(1L, (int) len), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException
    {
        if (str == null)
            throw LobChecks.invalidArgument(exceptionFactory, "str", null);
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        LobChecks.checkPosition(exceptionFactory, "pos", pos);
        if (str == null)
            throw LobChecks.invalidArgument(exceptionFactory, "str", null);
        LobChecks.checkPart(exceptionFactory, str.length(), offset, len);
        checkLimit(pos, len);
        if (len == 0)
            return 0;

        char[] chars = new char[len];
        str.getChars(offset, offset + len, chars, 0);
        return writeChars(pos, chars, 0, len);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException
    {
        LobChecks.checkPosition(exceptionFactory, "pos", pos);
        return new LobWriter(pos);
    }

    /** Each byte written becomes one char (ISO-8859-1). */
    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        final Writer w = setCharacterStream(pos);
        return new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                w.write(b & 0xFF);
            }

            @Override
            public void flush() throws IOException
            {
                w.flush();
            }

            @Override
            public void close() throws IOException
            {
                w.close();
            }
        };
    }

    @Override
    public void free() throws SQLException
    {
        release();
    }

    // ----- helpers -----

    // reads until n chars are in or the value ends; returns the count read
    private int readFully(char[] cbuf, int off, long pos, int n) throws SQLException
    {
        int done = 0;
        while (done < n)
        {
            int r = readChars(cbuf, off + done, pos + done, n - done);
            if (r <= 0)
                break;
            done += r;
        }
        return done;
    }

    private void checkLimit(long pos, long len) throws SQLException
    {
        long max = getMaxLength();
        if (max > 0 && pos - 1 + len > max)
            throw LobChecks.invalidArgument(exceptionFactory, "len", len);
    }

    private void checkNotNegative(String name, long v) throws SQLException
    {
        if (v < 0)
            throw LobChecks.invalidArgument(exceptionFactory, name, v);
    }

    /** Reads a window of the value through readChars, chunk by chunk. */
    private class LobReader extends Reader
    {
        private long next;      // 1-based position of the next char
        private final long end; // 1-based position after the last char
        private long mark;
        private final char[] chunk = new char[4096];
        private int chunkPos, chunkLen;
        private boolean closed;

        LobReader(long pos, long length)
        {
            next = pos;
            end = pos + length;
            mark = pos;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException
        {
            if (closed)
                throw new IOException("Stream closed");
            if (len == 0)
                return 0;
            if (chunkPos == chunkLen && !fill())
                return -1;
            int n = Math.min(len, chunkLen - chunkPos);
            System.arraycopy(chunk, chunkPos, cbuf, off, n);
            chunkPos += n;
            return n;
        }

        private boolean fill() throws IOException
        {
            long left = end - next;
            if (left <= 0)
                return false;
            try
            {
                int r = readChars(chunk, 0, next, (int) Math.min(chunk.length, left));
                if (r <= 0)
                    return false;
                next += r;
                chunkPos = 0;
                chunkLen = r;
                return true;
            }
            catch (SQLException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public boolean markSupported()
        {
            return isMarkSupported();
        }

        @Override
        public void mark(int readAheadLimit) throws IOException
        {
            if (!isMarkSupported())
                throw new IOException("mark not supported");
            mark = next - (chunkLen - chunkPos);
        }

        @Override
        public void reset() throws IOException
        {
            if (!isMarkSupported())
                throw new IOException("reset not supported");
            next = mark;
            chunkPos = chunkLen = 0;
        }

        @Override
        public void close()
        {
            closed = true;
        }
    }

    /** Writes through writeChars, starting at a 1-based position. */
    private class LobWriter extends Writer
    {
        private long pos;
        private boolean closed;

        LobWriter(long pos)
        {
            this.pos = pos;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            if (closed)
                throw new IOException("Stream closed");
            if (len == 0)
                return;
            try
            {
                checkLimit(pos, len);
                int n = writeChars(pos, cbuf, off, len);
                pos += n;
            }
            catch (SQLException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }

        // writes go straight to the value, so there is nothing buffered to flush
        @Override
        public void flush() throws IOException
        {
            if (closed)
                throw new IOException("Stream closed");
        }

        @Override
        public void close()
        {
            closed = true;
        }
    }
}
