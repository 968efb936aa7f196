package com.obvivio.jdbc.db2;

import com.obvivio.db2util.ByteDecoder;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.ByteUtil;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.data.ClobData;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2base.AbstractLob;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

// clob value held either in a char buffer (mode 1) or in a CharBufferHolder
// that is loaded from the data source on demand (mode 3).

public class DB2Clob extends AbstractLob implements LobLocator
{
    private static String footprint = "$Revision: #3 $";

    private DB2ImplConnection connection;
    private DrdaConnection driverConnection;

    char[] buffer;
    private CharBufferHolder store;
    private long length;
    private long maxLength;
    private byte mode; // 1: data in buffer, 3: data in store
    private CcsidConverter converter;
    private boolean updatable = false;
    private ClobData source;
    private DB2Clob parent;

    public void setUpdatable(boolean b)
    {
        updatable = b;
    }

    @Override
    public long getMaxLength()
    {
        // A nonzero limit is reported only for on-demand data (mode 3) whose codec uses one byte
        // per character. Every other case reports 0.
        if (mode == 3
                && converter.maxBytesPerChar() == 1)
            return maxLength;
        return 0;
    }

    public char[] getBuffer()
    {
        return buffer;
    }

    public CharBufferHolder getStore()
    {
        return store;
    }

    // lengths are in characters
    @Override
    public long getLength() throws SQLException
    {
        // In mode 3 with nothing loaded, a known length is returned without touching the source. A
        // length of -1 forces a reload, and if there is still no store the length is 0.
        if (mode == 3 && store == null)
        {
            if (length != -1L)
                return length;
            else
            {
                reload();
                if (store == null)
                    return 0;
            }
        }
        else if (mode == 1)
            return length;
        else if (store == null)
            return 0;

        return store.length();
    }

    // reads len characters at the 1-based position pos into cbuf
    @Override
    public int readChars(char[] cbuf, int off, long pos, int len) throws SQLException
    {
        // In mode 3 with no store, valid source data means the read is past the end. A multi-byte
        // codec needs the whole value loaded before chars can be located. A one-byte codec reads
        // the chunk straight from the source at pos.
        if (store == null && mode == 3)
        {
            if (source.isDataValid())
            {
                // trying to read past eof!
                return -1;
            }
            else if (converter.maxBytesPerChar() != 1)
            {
                reload();
                if (store == null)
                    return -1;
                return readFromStore(cbuf, off, pos, len);
            }
            else
            {
                return (int) source.readChunk(pos, cbuf, off, len);
            }
        }
        else if (mode == 1)
        {
            if (len <= 0)
                return len;

            // pos is 1-based, so pos 1 copies from buffer[0].
            System.arraycopy(buffer, (int) pos - 1, cbuf, off, len);
            return len;
        }
        else return readFromStore(cbuf, off, pos, len);
    }

    public int readFromStore(char[] cbuf, int off, long pos, int len)
            throws SQLException
    {
        if (store == null)
            return 0;

        int n;
        try
        {
            // Store offsets are 0-based, hence pos - 1.
            n = store.read(pos - 1L, cbuf, off, len);
        }
        catch (Exception E)
        {
            throw super.exceptionFactory.wrap(E);
        }

        return n;
    }

    @Override
    public int writeChars(long pos, char[] cbuf, int off, int len)
            throws SQLException
    {
        try
        {
            if (mode == 1)
            {
                // extend the buffer if needed.
                if (buffer == null)
                    buffer = new char[(int) pos + len];
                else if (buffer.length < (int) pos + len)
                {
                    char[] larger = new char[(int) pos + len];
                    // Only the first length chars carry data, so only those are copied into the
                    // larger array.
                    System.arraycopy(buffer, 0, larger, 0, (int) length);
                    buffer = larger;
                }

                System.arraycopy(cbuf, off, buffer, (int) pos - 1, len);

                // length moves only when the write ends past the current end. For example, pos 3
                // and len 4 end at 6, so a length of 4 becomes 6.
                if (pos - 1L + len > length)
                    length = (int) pos - 1 + len;
                return len;
            }
            else
            {
                // Writes in mode 3 need the data loaded. If loading yields no store, the write
                // fails with a driver error naming setString.
                if (mode == 3 && store == null)
                {
                    // the data has not been loaded yet
                    reload();

                    if (store == null)
                        throw super.exceptionFactory.create(6069, new String[] { "setString" });
                }
            }

            int rval = store.write(pos - 1L, cbuf, off, len);
            // Keeps the cached length in step with the store after every write.
            length = store.length();
            return rval;
        }
        catch (com.obvivio.db2util.DbUtilException de)
        {
            throw super.exceptionFactory.wrap(de);
        }
    }

    @Override
    public boolean isMarkSupported()
    {
        return true;
    }

    // naive search for the pattern, starting at the 1-based position ind.
    @Override
    public long indexOf(String p, long ind) throws SQLException
    {
        char[] pattern = p.toCharArray();

        try
        {
            if (mode == 1)
                return indexOfInBuffer(pattern, ind);
            else
            {
                if (mode == 3 && store == null)
                    reload();
                return indexOfInStore(pattern, ind);
            }
        }
        catch (Exception E)
        {
            throw super.exceptionFactory.wrap(E);
        }
    }

    /**
     * Returns the 1-based position of the first match at or after ind, or -1. The store is read
     * one char at a time. An empty pattern returns ind unchanged.
     */
    private final long indexOfInStore(char[] pattern, long ind)
            throws com.obvivio.db2util.DbUtilException, SQLException
    {
        int i = 0;
        int len = pattern.length;

        int u = (int) (ind - 1L);
        int slen = (int) store.length();
        int z = (int) (ind - 1);

        char[] aux = new char[1];

        // compare pattern and the next len chars of store
        while (i < len)
        {
            // premature EOD!
            if (u == slen)
                return -1;

            char temp = pattern[i++];
            store.read(u, aux, 0, 1);
            u++;

            // matched, keep comparing
            if (temp == aux[0])
                continue;

            // restore pattern index
            i = 1;
            // restore store index
            u = z + 1;
            // find the first char of pattern in store
            char pchar = pattern[0];

            do
            {
                // pattern not found!
                if (u >= slen)
                    return -1;
                store.read(u, aux, 0, 1);
                u++;
            }
            while (pchar != aux[0]);

            // found it!
            z = u - 1;
        }

        return z + 1;
    }

    /**
     * Same search over the first length chars of the buffer. Chars beyond length are never looked
     * at.
     */
    private final long indexOfInBuffer(char[] pattern, long ind)
            throws com.obvivio.db2util.DbUtilException
    {
        int lbuf = (int) length;
        int i = (int) ind - 1;
        int k = i;
        int z = 0;
        int u = pattern.length;

        while (z < u)
        {
            if (i == lbuf) return -1;

            // next char in pattern is equal to next char in buffer
            if (pattern[z++] == buffer[i++])
                continue;

            // pattern index is 0
            z = 1;
            // store index is k, starting after the right one
            i = k + 1;

            // find a character matching the first one in the pattern:
            char pc = pattern[0];

            do
            {
                // EOB without finding the first char of pattern
                if (i >= lbuf)
                    return -1;
            }
            while (pc != buffer[i++]);

            k = i - 1;
        }

        return k + 1;
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        try
        {
            if (mode == 3 && store == null)
                reload();

            // Shrinking in mode 1 only lowers length. The chars past it stay in the buffer. A
            // length at or past the end leaves the value as it is.
            if (mode == 1 && buffer != null)
            {
                if (length > len)
                    length = len;
                return;
            }

            store.truncate(len);
        }
        catch (com.obvivio.db2util.DbUtilException de)
        {
            throw super.exceptionFactory.wrap(de);
        }
    }

    /**
     * Replaces the store with the source's stream after the source has loaded the value.
     */
    public void reload() throws SQLException
    {
        // load the lob data from its source
        source.loadLob();
        store = source.getLobStream();
    }

    public DB2Clob(DB2ImplConnection conn, LobDataAccessor obj)
            throws SQLException
    {
        super (conn.exceptions);
        connection = conn;
        driverConnection = connection.session;
        maxLength = connection.maxClobLength;
        initialize(obj);
    }

    public boolean lobMode;

    // the following methods are for linking.
    public LobLocator<DB2Clob> asLocator()
    {
        return this;
    }

    public DB2Clob getSelf()
    {
        return this;
    }

    public DB2Clob getParent()
    {
        return parent;
    }

    public void setParent(DB2Clob p)
    {
        parent = p;
    }

    /**
     * Walks the parent chain to its last node and links attachee there. The chain acts as a list
     * of clobs that DB2CachedResult loads before closing its cursor. Each attach costs one step
     * per node already in the chain.
     */
    public void attachToEnd(DB2Clob attachee)
    {
        DB2Clob next = this;
        while (true)
        {
            DB2Clob n = next.getParent();
            if (n != null)
            {
                next = n;
                continue;
            }
            next.setParent(attachee);
            return;
        }
    }
    
    public void ensureLoaded() throws SQLException
    {
        if (!isLoaded())
            reload();
    }

    /**
     * Values not in mode 3 are always in memory. Mode 3 counts as loaded only with a store and
     * valid source data.
     */
    public boolean isLoaded()
    {
        if (mode != 3)
            return true;

        if (store == null || !source.isDataValid())
            return false;

        return true;
    }
    
    public void initialize(LobDataAccessor obj) throws SQLException
    {
        source = (ClobData) obj;
        converter = source.getAnnotation();
        // The source's own length counts chars (its getLongValue counts bytes at the most).
        length = source.getLength();

        buffer = source.getCharData();

        store = source.getLobStream();

        byte e = source.getByteValue();
        mode = e;

        // lobMode is true only for mode 3.
        lobMode = e == 3;
    }

    /**
     * Writes the updatable flag, then the length in bytes (chars × 2, so 10 chars give 20), then
     * the value. readFrom reads the same layout back.
     */
    public void writeTo(RandomAccessFile f) throws SQLException
    {
        CcsidConverter utf16 = null;
        try
        {
            try
            {
                utf16 = CcsidConverter.forName("UTF-16BE",
                        driverConnection.ccsidConverterFactory);
            }
            catch (com.obvivio.db2util.DbUtilException de)
            {
                throw driverConnection.exceptionFactory.wrap(de);
            }

            ByteSource u = utf16.newEncoder();

            // ram mode - we have a char buffer
            if (mode == 1)
            {
                // we don't want to serialize the whole buffer
                long k = length;
                f.writeBoolean(updatable);
                f.writeLong(k << 1);

                if (k > 0)
                    f.write(ByteUtil.toBytes(buffer, 0, (int) k));
            }
            // we have a CharBufferHolder
            else
            {
                if (mode == 3 && store == null)
                {
                    // the data has not been loaded yet
                    reload();
                }

                CharBufferHolder ls = store;
                long w = ls.length(); // length in chars
                f.writeBoolean(updatable);
                f.writeLong(w << 1);

                // data being read gets serialized here. encode to UTF-16
                byte[] buffer = new byte[16384]; // read 16k at a time
                int bufLength = 16384; // positioning stuff
                long readPos = 0; // read position in stream
                int diff;
                int[] i = new int[1];

                // Each pass encodes at most 16384 bytes, and never more than the remaining chars ×
                // 2. For example, 5000 remaining chars cap it at 10000. i[0] receives the count
                // that advances both readPos and k.
                for (int k = (int) w; k > 0; k -= i[0])
                {
                    // don't encode more than the remaining data
                    if (bufLength > k << 1)
                        bufLength = k << 1;

                    diff = ls.encodeTo(readPos, buffer, 0, bufLength, u, i);
                    readPos += i[0];

                    // write it directly
                    f.write(buffer, 0, diff);
                }
            }
        }
        catch (java.io.IOException ioe)
        {
            throw driverConnection.exceptionFactory.wrap(ioe);
        }
        catch (com.obvivio.db2util.DbUtilException de)
        {
            throw driverConnection.exceptionFactory.wrap(de);
        }
    }

    /**
     * Reads the layout written by writeTo. The byte count is decoded from UTF-16BE into a new
     * CharBufferHolder, which a new DB2Clob then wraps.
     */
    public static AbstractLob readFrom(RandomAccessFile f, DB2ImplConnection conn)
            throws IOException, SQLException
    {
        try
        {
            boolean updatable = f.readBoolean();
            long valueLength = f.readLong();
            CharBufferHolder ls = new CharBufferHolder();

            CcsidConverter utf16 = CcsidConverter.forName("UTF-16BE",
                    conn.session.ccsidConverterFactory);
            ByteDecoder u = utf16.newDecoder();

            byte[] buffer = new byte[32000];
            int bufLength;
            long writePos = 0;
            int diff;
            int[] i = new int[1];

            // read the data in chunks of up to 32000 bytes
            for (int k = (int) valueLength; k > 0; k -= bufLength)
            {
                // Reads at most 32000 bytes or what remains. k drops by the bytes actually read.
                bufLength = f.read(buffer, 0, Math.min(32000, k));
                int startPos = 0;

                do
                {
                    // decodeFrom may consume only part of the chunk. startPos advances by i[0]
                    // until the whole chunk is used, while writePos advances by the chars
                    // produced.
                    diff = ls.decodeFrom(writePos, buffer, startPos, bufLength
                            - startPos, u, i);
                    writePos += diff;
                    startPos += i[0];
                }
                while (startPos < bufLength);
            }

            // flush decoder
            u.decode(null, 0, 0, null, 0, 0, true);
            // The decoder is released only after the final flush above.
            utf16.releaseDecoder(u);

            ClobData clob = new ClobData(conn.baseConnection,
                    conn.session, utf16);

            clob.setLobStream(ls);

            DB2Clob value = new DB2Clob(conn, clob);
            value.setUpdatable(updatable);

            return value;
        }
        catch (com.obvivio.db2util.DbUtilException de)
        {
            throw conn.exceptions.wrap(de);
        }
    }

    public void attach(Object p)
    {
        attachToEnd((DB2Clob) p);
    }

    @Override
    public void release() throws SQLException
    {
    }
}
