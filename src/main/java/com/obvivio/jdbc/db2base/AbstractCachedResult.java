package com.obvivio.jdbc.db2base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A cached, scrollable row store over a forward-only result source. Rows are taken from the
 * source as the caller moves forward (fetchRows, and advance when the reply in hand is used up)
 * and kept, so the caller may move back and forth over them. Past a row limit the store writes
 * rows to a temporary file; LOB values in them go through the readBlob/writeBlob/readClob/
 * writeClob hooks of the driver. A row is whatever the source's FetchResult holds; spilled rows
 * may contain null, strings, numbers, byte/char arrays, dates/times, LOB values, value holders
 * whose value is one of these (read back as a SavedData) and arrays of those, other rows stay in
 * memory.
 */
public abstract class AbstractCachedResult
{
    // the warnings of the session of the bound holder; replies read for this result report there
    public WarningList warnings;

    public ResultHolder holder;

    // keep the cursor open over commit
    public boolean holdCursor;

    // users (result sets) reading this result; it goes back to its pool when the last one closes
    public int useCount;

    // rows taken from the source so far
    public int rowPosition;

    // 0-based index of the current row in the store; -1 before the first row, getCachedRowCount()
    // after the last
    public int currentRow = -1;

    // rows asked of the source per fetch, and the value type hint handed to fetchRows
    public int fetchSize;
    public int bufferHint;

    // rows kept in memory before rows go to the spill file; 0 keeps every row in memory
    private int memoryRowLimit;

    private final ArrayList<Object> rows = new ArrayList<>();
    private int rowsInMemory;
    private boolean sourceDone;

    private File spillFile;
    private RandomAccessFile spill;

    // the last spilled row read back, so reading one row again does not touch the file
    private int lastReadIndex = -1;
    private Object lastReadRow;

    // ----- hooks the driver implements -----

    /** Closes the cursor of the source and hands the source back. */
    public abstract void closeCursor() throws SQLException;

    /** Marks the source closed without any traffic (its session is gone). */
    public abstract void markClosed();

    /**
     * Moves the source to its next pending reply once the reply in hand is used up. Returns false
     * when no further reply comes (end of data).
     */
    public abstract boolean advance(int rowsToSkip) throws SQLException;

    /** Fetches the next row from the source; see FetchResult. */
    public abstract FetchResult fetchRows(int maxRows, int bufferHint) throws SQLException;

    public abstract LobDescriptor readBlob(RandomAccessFile file) throws SQLException, IOException;

    public abstract void writeBlob(RandomAccessFile file, LobDescriptor blob) throws SQLException, IOException;

    public abstract AbstractLob readClob(RandomAccessFile file) throws SQLException, IOException;

    public abstract void writeClob(RandomAccessFile file, AbstractLob clob) throws SQLException, IOException;

    /** Rows the source reports for its cursor. */
    public abstract int getRowCount() throws SQLException;

    /** 1 when the source cursor is scrollable and sees changes by others, 2 otherwise. */
    public abstract int getCursorType();

    // ----- binding and life cycle -----

    public void bind(ResultHolder h)
    {
        holder = h;
        warnings = h == null || h.connection == null ? null : h.connection.warnings;
        // unless the caller chose one, fetch as many rows at a time as the session does
        if (fetchSize == 0 && h != null && h.connection != null)
            fetchSize = h.connection.fetchSize;
    }

    /** Empties the store so the object can serve another result. */
    public void reset()
    {
        rows.clear();
        rowsInMemory = 0;
        sourceDone = false;
        lastReadIndex = -1;
        lastReadRow = null;
        useCount = 0;
        warnings = null;
        closeSpill();
    }

    /** A reader starts using this result. */
    public void open()
    {
        useCount++;
    }

    /** A reader is done; the last one closes the cursor and drops the spill file. */
    public void close() throws SQLException
    {
        if (useCount > 0)
            useCount--;
        if (useCount == 0)
        {
            closeSpill();
            closeCursor();
        }
    }

    public void setMemoryRowLimit(int limit)
    {
        memoryRowLimit = limit;
    }

    /** What a reopened source needs to go on where this result stands. */
    public ReopenSpec getReopenSpec()
    {
        return new ReopenSpec(rowPosition, holdCursor);
    }

    // ----- scrolling -----

    public boolean next() throws SQLException
    {
        return moveTo(currentRow + 1);
    }

    public boolean previous() throws SQLException
    {
        return moveTo(currentRow - 1);
    }

    public boolean relative(int rows) throws SQLException
    {
        return moveTo(currentRow + rows);
    }

    /** JDBC absolute: 1 is the first row, -1 the last, 0 before the first. */
    public boolean absolute(int row) throws SQLException
    {
        if (row > 0)
            return moveTo(row - 1);
        if (row == 0)
            return moveTo(-1);
        fetchAll();
        return moveTo(rows.size() + row);
    }

    public boolean last() throws SQLException
    {
        fetchAll();
        return moveTo(rows.size() - 1);
    }

    public void afterLast() throws SQLException
    {
        fetchAll();
        currentRow = rows.size();
    }

    /** 1-based number of the current row, 0 when not on a row. */
    public int getRow()
    {
        return currentRow >= 0 && currentRow < rows.size() ? currentRow + 1 : 0;
    }

    public boolean isAfterLast()
    {
        return currentRow >= rows.size() && rows.size() > 0;
    }

    /** Before the first row of a result that has rows. */
    public boolean isBeforeFirst() throws SQLException
    {
        return currentRow == -1 && ( rows.size() > 0 || fetchOne() );
    }

    /** On the last row: no row follows, in the store or from the source. */
    public boolean isLast() throws SQLException
    {
        return currentRow >= 0 && currentRow == rows.size() - 1 && !fetchOne();
    }

    public int getCachedRowCount()
    {
        return rows.size();
    }

    /** The current row, or null when not on a row. */
    public Object getCurrentRow() throws SQLException
    {
        if (currentRow < 0 || currentRow >= rows.size())
            return null;
        Object r = rows.get(currentRow);
        if (!(r instanceof Spilled))
            return r;
        if (lastReadIndex == currentRow)
            return lastReadRow;
        try
        {
            spill.seek(((Spilled) r).offset);
            lastReadRow = readValue(spill);
            lastReadIndex = currentRow;
            return lastReadRow;
        }
        catch (IOException e)
        {
            throw wrap(e);
        }
    }

    /**
     * Moves to the 0-based row index, taking rows from the source as needed. Below 0 it stands
     * before the first row; past the end after the last one.
     */
    public boolean moveTo(int index) throws SQLException
    {
        if (index < 0)
        {
            currentRow = -1;
            return false;
        }
        while (index >= rows.size() && fetchOne())
        {
            // each pass adds one row
        }
        if (index >= rows.size())
        {
            currentRow = rows.size();
            return false;
        }
        currentRow = index;
        return true;
    }

    private void fetchAll() throws SQLException
    {
        while (fetchOne())
        {
            // each pass adds one row
        }
    }

    // takes one row from the source into the store; false at end of data
    private boolean fetchOne() throws SQLException
    {
        while (!sourceDone)
        {
            FetchResult r = fetchRows(fetchSize, bufferHint);
            Object v = r == null ? null : r.getValue();
            if (r != null && r.isEndOfData())
                sourceDone = true;
            if (v != null)
            {
                store(v);
                rowPosition++;
                return true;
            }
            if (!sourceDone && !advance(0))
                sourceDone = true;
        }
        return false;
    }

    private void store(Object row) throws SQLException
    {
        if (memoryRowLimit <= 0 || rowsInMemory < memoryRowLimit || !isSpillable(row))
        {
            rows.add(row);
            rowsInMemory++;
            return;
        }
        try
        {
            if (spill == null)
            {
                spillFile = File.createTempFile("rows", ".tmp");
                spillFile.deleteOnExit();
                spill = new RandomAccessFile(spillFile, "rw");
            }
            long offset = spill.length();
            spill.seek(offset);
            writeValue(spill, row);
            rows.add(new Spilled(offset));
        }
        catch (IOException e)
        {
            throw wrap(e);
        }
    }

    private void closeSpill()
    {
        if (spill != null)
        {
            try
            {
                spill.close();
            }
            catch (IOException ignore)
            {
                // the file is deleted below in any case
            }
            spill = null;
        }
        if (spillFile != null)
        {
            spillFile.delete();
            spillFile = null;
        }
    }

    private SQLException wrap(Exception e)
    {
        if (holder != null && holder.connection != null && holder.connection.exceptions != null)
            return holder.connection.exceptions.wrap(e);
        return new SQLException(e.getMessage(), "08S01", e);
    }

    // ----- spill file layout: a tag byte, then the value -----

    private static final class Spilled
    {
        final long offset;

        Spilled(long offset)
        {
            this.offset = offset;
        }
    }

    private static boolean isSpillable(Object v)
    {
        if (v instanceof BaseData)
            return isSpillable(savedValue((BaseData) v));
        if (v instanceof Object[])
        {
            for (Object o : (Object[]) v)
                if (!isSpillable(o))
                    return false;
            return true;
        }
        return v == null || v instanceof String || v instanceof byte[] || v instanceof char[]
                || v instanceof Integer || v instanceof Long || v instanceof Short
                || v instanceof Byte || v instanceof Boolean || v instanceof Float
                || v instanceof Double || v instanceof BigDecimal || v instanceof BigInteger
                || v instanceof java.sql.Timestamp || v instanceof java.sql.Date
                || v instanceof java.sql.Time || v instanceof AbstractLob
                || v instanceof LobDescriptor;
    }

    private void writeValue(RandomAccessFile f, Object v) throws IOException, SQLException
    {
        if (v == null)
            f.writeByte(0);
        else if (v instanceof Object[])
        {
            Object[] a = (Object[]) v;
            f.writeByte(1);
            f.writeInt(a.length);
            for (Object o : a)
                writeValue(f, o);
        }
        else if (v instanceof String)
        {
            f.writeByte(2);
            writeChars(f, ((String) v).toCharArray());
        }
        else if (v instanceof byte[])
        {
            f.writeByte(3);
            f.writeInt(((byte[]) v).length);
            f.write((byte[]) v);
        }
        else if (v instanceof char[])
        {
            f.writeByte(4);
            writeChars(f, (char[]) v);
        }
        else if (v instanceof Integer)
        {
            f.writeByte(5);
            f.writeInt((Integer) v);
        }
        else if (v instanceof Long)
        {
            f.writeByte(6);
            f.writeLong((Long) v);
        }
        else if (v instanceof Short)
        {
            f.writeByte(7);
            f.writeShort((Short) v);
        }
        else if (v instanceof Byte)
        {
            f.writeByte(8);
            f.writeByte((Byte) v);
        }
        else if (v instanceof Boolean)
        {
            f.writeByte(9);
            f.writeBoolean((Boolean) v);
        }
        else if (v instanceof Float)
        {
            f.writeByte(10);
            f.writeFloat((Float) v);
        }
        else if (v instanceof Double)
        {
            f.writeByte(11);
            f.writeDouble((Double) v);
        }
        else if (v instanceof BigDecimal)
        {
            f.writeByte(12);
            writeChars(f, ((BigDecimal) v).toString().toCharArray());
        }
        else if (v instanceof BigInteger)
        {
            f.writeByte(13);
            writeChars(f, ((BigInteger) v).toString().toCharArray());
        }
        else if (v instanceof java.sql.Timestamp)
        {
            f.writeByte(14);
            f.writeLong(((java.sql.Timestamp) v).getTime());
            f.writeInt(((java.sql.Timestamp) v).getNanos());
        }
        else if (v instanceof java.sql.Date)
        {
            f.writeByte(15);
            f.writeLong(((java.sql.Date) v).getTime());
        }
        else if (v instanceof java.sql.Time)
        {
            f.writeByte(16);
            f.writeLong(((java.sql.Time) v).getTime());
        }
        else if (v instanceof BaseData)
        {
            // a value holder goes to disk as its value and comes back as a SavedData
            f.writeByte(19);
            f.writeInt(((BaseData) v).sqlType);
            writeValue(f, savedValue((BaseData) v));
        }
        else if (v instanceof AbstractLob)
        {
            f.writeByte(17);
            writeClob(f, (AbstractLob) v);
        }
        else
        {
            f.writeByte(18);
            writeBlob(f, (LobDescriptor) v);
        }
    }

    private Object readValue(RandomAccessFile f) throws IOException, SQLException
    {
        int tag = f.readByte();
        switch (tag)
        {
        case 0:
            return null;
        case 1:
        {
            Object[] a = new Object[f.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = readValue(f);
            return a;
        }
        case 2:
            return new String(readChars(f));
        case 3:
        {
            byte[] b = new byte[f.readInt()];
            f.readFully(b);
            return b;
        }
        case 4:
            return readChars(f);
        case 5:
            return f.readInt();
        case 6:
            return f.readLong();
        case 7:
            return f.readShort();
        case 8:
            return f.readByte();
        case 9:
            return f.readBoolean();
        case 10:
            return f.readFloat();
        case 11:
            return f.readDouble();
        case 12:
            return new BigDecimal(new String(readChars(f)));
        case 13:
            return new BigInteger(new String(readChars(f)));
        case 14:
        {
            java.sql.Timestamp t = new java.sql.Timestamp(f.readLong());
            t.setNanos(f.readInt());
            return t;
        }
        case 15:
            return new java.sql.Date(f.readLong());
        case 16:
            return new java.sql.Time(f.readLong());
        case 17:
            return readClob(f);
        case 18:
            return readBlob(f);
        case 19:
        {
            int sqlType = f.readInt();
            return new SavedData(sqlType, readValue(f));
        }
        default:
            throw new IOException("Corrupt row cache file (tag " + tag + ")");
        }
    }

    // the value of a holder as it is spilled; a holder whose value cannot be read stays in memory
    private static Object savedValue(BaseData d)
    {
        try
        {
            return d.isNull() ? null : d.getObject();
        }
        catch (SQLException e)
        {
            return e;
        }
    }

    /** A spilled holder read back: its value, which the BaseData getters convert. */
    private static final class SavedData extends BaseData
    {
        private final Object value;

        SavedData(int sqlType, Object value)
        {
            super(null, sqlType);
            this.value = value;
            nullFlag = value == null;
        }

        @Override
        public Object getObject()
        {
            return value;
        }
    }

    private static void writeChars(RandomAccessFile f, char[] c) throws IOException
    {
        f.writeInt(c.length);
        for (char ch : c)
            f.writeChar(ch);
    }

    private static char[] readChars(RandomAccessFile f) throws IOException
    {
        char[] c = new char[f.readInt()];
        for (int i = 0; i < c.length; i++)
            c[i] = f.readChar();
        return c;
    }
}
