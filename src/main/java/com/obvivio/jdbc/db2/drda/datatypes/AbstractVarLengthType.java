/*
 * Base for DRDA variable-length column types whose values go on the wire as a two-byte length
 * followed by the data bytes, with any value longer than maxBytes rejected by a truncation
 * exception. Byte arrays and blob buffers are measured before anything is written. Input streams
 * are copied straight into the output buffer behind a placeholder length, which is patched once
 * the end of the stream is found. writeDescriptor fills a three-byte parameter descriptor from the
 * statement's current data type. VarGraphicType below sets maxBytes and overrides these writers so
 * they count in two-byte units.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class AbstractVarLengthType
    extends AbstractDrdaType
{
    private static String revision = "$Revision: #4 $";

    public AbstractVarLengthType(com.obvivio.jdbc.db2.drda.DrdaConnection conn, short sqlType, int sqlLength, String sqlName, int sqlJTypeId)
    {
        super(conn, sqlType, sqlLength, sqlName, sqlJTypeId);
    }

    @Override
    public void writeRawBytes(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, byte [] bytes, int offset, int length)
            throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // The check is on the byte count, so in this class maxBytes is a byte limit, and the
        // header then carries that same count.
        if (length > maxBytes)
            throw truncationException();
        out.writeShort(length);
        out.writeBytesRange(bytes, offset, length);
    }

    @Override
    public void writeStream(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, InputStream stream)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        try
        {
            // read the stream directly into the output buffer.
            out.ensureCapacity(maxBytes+3);
            // The capacity reserved above is two header bytes, maxBytes of data and one probe
            // byte, so the reads below stay inside the buffer; marking with Integer.MAX_VALUE
            // keeps the whole value resettable when the stream supports mark.
            if (stream.markSupported())
                stream.mark(Integer.MAX_VALUE);
            // The header's offset is kept so it can be overwritten once the data length is known.
            int needHeaderAt = out.position;
            // write placeholder length in header
            out.writeShort(0);

            // One byte beyond the limit is requested to tell an exactly full value from an
            // overlong one: with maxBytes 100, up to 101 bytes are read, and reading all 101 means
            // the value is too long.
            int byteMaxBytes = maxBytes+1;
            int read = 0;
            do
            {
                // Reads land directly in out.buffer, so position and length are advanced by hand;
                // -1 ends the value, and short reads loop until the probe limit.
                int streamRead = stream.read(out.buffer, out.position, byteMaxBytes-read);
                if (streamRead == -1)
                    break;
                read += streamRead;
                out.position += streamRead;
                out.length += streamRead;
            }
            while (read < byteMaxBytes);

            if (read == byteMaxBytes)
                throw truncationException();

            // now that we know it all fits
            // we can go back and write the length
            out.position = needHeaderAt;
            // Rewind to the placeholder and overwrite it with the real byte count now that the
            // value is known to fit, then advance position by read past the data.
            out.writeShortNoCount(read);
            out.position += read;
        }
        catch (IOException ioe)
        {
            // Stream IOExceptions are rethrown in the connection's wrapped form.
            throw ((ConnectionContext) session.connection).exceptions.wrap(ioe);
        }
    }

    @Override
    public void writeBlob(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, BlobBuffer source)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // The blob length is cast to int before the check, and the copy writes into out.buffer
        // directly, so position and length are advanced by hand.
        int length = (int) source.length();
        if (length > maxBytes)
            throw truncationException();
        out.ensureCapacity(length+2);
        out.writeShort(length);
        source.read(0, out.buffer, out.position, length);
        out.position += length;
        out.length += length;
    }

    @Override
    public void writeBlobChunks(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, BlobBuffer source)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // Same encoding as writeBlob: the whole blob goes out in one piece behind a single
        // two-byte length.
        int length = (int) source.length();
        if (length > maxBytes)
            throw truncationException();
        out.ensureCapacity(length+2);
        out.writeShort(length);
        source.read(0, out.buffer, out.position, length);
        out.position += length;
        out.length += length;
    }

    @Override
    public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement stmt, Db2DataAccessor source, byte [] bytes, int offset, boolean writeDesc)
        throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Three bytes: type code (plus 1 only when prepared without a null indicator), then the
        // high and low byte of descriptorLength. Always returns false, so no full DSS is written.
        bytes[offset+0] = (byte) (stmt.dataType.sqlType + (nullable || !stmt.isPrepared? 0 : 1));
        bytes[offset+1] = (byte) ((stmt.dataType.descriptorLength>>8)&0xff);
        bytes[offset+2] = (byte) ((stmt.dataType.descriptorLength)&0xff);
        return false;
    }
}
