package com.obvivio.jdbc.db2;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2base.LobDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * BLOB value handed out for a BlobData, the binary counterpart of DB2Clob. The bytes stay in the
 * BlobData: in its array (mode 1), in its buffer (mode 2), or on the server behind a locator
 * (mode 3), read in chunks or loaded into the buffer on demand.
 */
public class BlobLocator extends LobDescriptor implements LobLocator<BlobLocator>
{
    private DB2ImplConnection connection;
    private BlobData source;
    private byte mode; // 1: bytes in the array, 2: bytes in the buffer, 3: locator
    private BlobLocator parent;

    public BlobLocator(DB2ImplConnection conn, BlobData data)
    {
        super(conn.exceptions);
        connection = conn;
        source = data;
        mode = data.getByteValue();
    }

    // ----- LobDescriptor hooks -----

    @Override
    public long getLength() throws SQLException
    {
        // An unloaded locator value answers from the known length; -1 (unknown) loads it.
        if (mode == 3 && source.getLobLocator() == null && source.getLongValue() == -1L)
            reload();
        long len = source.getLongValue();
        return len < 0 ? 0 : len;
    }

    @Override
    public int readBytes(byte[] buf, int off, long pos, int len) throws SQLException
    {
        try
        {
            if (mode == 3 && source.getLobLocator() == null)
            {
                // read the chunk straight through the locator, bounded by the known length
                long total = source.getLongValue();
                if (total != -1L)
                {
                    if (pos > total)
                        return -1;
                    len = (int) Math.min(len, total - pos + 1);
                }
                if (len <= 0)
                    return len;
                long n = source.readChunk(pos, buf, off, len);
                return n <= 0 ? -1 : (int) n;
            }
            // BlobData offsets are 0-based
            return source.readBytes(pos - 1L, buf, off, len);
        }
        catch (DbUtilException de)
        {
            throw super.exceptionFactory.wrap(de);
        }
    }

    @Override
    public int writeBytes(long pos, byte[] buf, int off, int len) throws SQLException
    {
        try
        {
            if (mode == 3 && source.getLobLocator() == null)
            {
                // the data has not been loaded yet
                reload();
                if (source.getLobLocator() == null)
                    throw super.exceptionFactory.create(6069, new String[] { "setBytes" });
            }
            else if (mode == 1)
            {
                // writes go to the buffer; the array's bytes move there first
                byte[] bytes = source.getDataBytes();
                int count = (int) source.getLongValue();
                source.writeBytes(0L, bytes == null ? new byte[0] : bytes, 0, bytes == null ? 0 : count);
                source.setByteValue((byte) 2);
                mode = 2;
            }

            source.writeBytes(pos - 1L, buf, off, len);
            source.setBooleanValue(true);
            return len;
        }
        catch (DbUtilException de)
        {
            throw super.exceptionFactory.wrap(de);
        }
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        if (mode == 3 && source.getLobLocator() == null)
            reload();

        if (len >= source.getLongValue())
            return;

        // Shrinking the array only lowers the length. A buffer is replaced by one holding the
        // first len bytes.
        if (mode == 1)
        {
            source.setLongValue(len);
            source.setBooleanValue(true);
            return;
        }

        try
        {
            BlobBuffer old = source.getLobLocator();
            BlobBuffer b = new BlobBuffer();
            byte[] chunk = new byte[16384];
            for (long p = 0; p < len; )
            {
                int n = old.read(p, chunk, 0, (int) Math.min(chunk.length, len - p));
                if (n <= 0)
                    break;
                b.write(p, chunk, 0, n);
                p += n;
            }
            source.setLobLocator(b);
            source.setBooleanValue(true);
        }
        catch (DbUtilException de)
        {
            throw super.exceptionFactory.wrap(de);
        }
    }

    /** Unlinks the value from its chain and drops the bytes its BlobData holds. */
    @Override
    public void release() throws SQLException
    {
        parent = null;
        source.reset();
        mode = source.getByteValue();
    }

    // ----- loading -----

    /** Loads a locator value from the server into the BlobData's buffer. */
    public void reload() throws SQLException
    {
        source.materialize();
    }

    /** Values other than locators are always in memory; a locator value once loaded. */
    public boolean isLoaded()
    {
        return mode != 3 || source.getLobLocator() != null;
    }

    public void ensureLoaded() throws SQLException
    {
        if (!isLoaded())
            reload();
    }

    // ----- what BlobData asks of a locator it is given -----

    /** The bytes when they are held in memory (an array, or copied out of the buffer), else null. */
    public byte[] getData() throws SQLException
    {
        if (mode == 3 && source.getLobLocator() == null)
            return null;
        return mode == 1 ? source.getDataBytes() : getBytes(1, (int) getLength());
    }

    /** Number of valid bytes in getData() (the array may be longer). */
    public long getDataLength()
    {
        return source.getLongValue();
    }

    /** The server locator (its key bytes, big-endian) as a number; -1 when there is none. */
    public long getLocatorId()
    {
        byte[] key = source.getBytes();
        if (key == null)
            return -1L;
        long id = 0;
        for (int i = 0; i < key.length && i < 8; i++)
            id = (id << 8) | (key[i] & 0xFF);
        return id;
    }

    // ----- linking -----

    public LobLocator<BlobLocator> asLocator()
    {
        return this;
    }

    @Override
    public BlobLocator getSelf()
    {
        return this;
    }

    public BlobLocator getParent()
    {
        return parent;
    }

    public void setParent(BlobLocator p)
    {
        parent = p;
    }

    /** Links attachee at the end of the parent chain that starts here. */
    @Override
    public void attach(BlobLocator attachee)
    {
        BlobLocator next = this;
        while (next.getParent() != null)
            next = next.getParent();
        next.setParent(attachee);
    }

    // ----- spill file -----

    /** Writes the length in bytes, then the bytes. readFrom reads the same layout back. */
    public void writeTo(RandomAccessFile f) throws SQLException
    {
        try
        {
            ensureLoaded();
            long total = getLength();
            f.writeLong(total);

            byte[] chunk = new byte[16384];
            for (long p = 1; p <= total; )
            {
                int n = readBytes(chunk, 0, p, (int) Math.min(chunk.length, total - p + 1));
                if (n <= 0)
                    break;
                f.write(chunk, 0, n);
                p += n;
            }
        }
        catch (IOException ioe)
        {
            throw super.exceptionFactory.wrap(ioe);
        }
    }

    /** Reads the layout of writeTo into a new buffer-held value. */
    public static BlobLocator readFrom(RandomAccessFile f, DB2ImplConnection conn)
            throws IOException, SQLException
    {
        try
        {
            long total = f.readLong();
            BlobBuffer b = new BlobBuffer();
            byte[] chunk = new byte[32000];
            for (long p = 0; p < total; )
            {
                int n = f.read(chunk, 0, (int) Math.min(chunk.length, total - p));
                if (n < 0)
                    throw new java.io.EOFException();
                b.write(p, chunk, 0, n);
                p += n;
            }

            BlobData data = new BlobData(conn.baseConnection, conn.session);
            // a BlobBuffer is taken as a buffer-held value (mode 2)
            data.setData(0, b);
            return new BlobLocator(conn, data);
        }
        catch (DbUtilException de)
        {
            throw conn.exceptions.wrap(de);
        }
    }
}
