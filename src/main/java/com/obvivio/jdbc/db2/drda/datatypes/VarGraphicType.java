/*
 * Encodes VARGRAPHIC values, whose two-byte length header counts two-byte characters rather than
 * bytes. Readers double the header to get a byte count, and byte writers halve the byte count
 * before writing it. Strings and char arrays are checked against maxBytes as a character limit and
 * converted with lobConverter. Numbers, booleans and date-time values are formatted as text and
 * passed through writeString. writeDescriptor decides per parameter whether the value fits this
 * type or must switch to data type 205; in that case the statement's data type is replaced and the
 * descriptor is written by that type.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.DoubleFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class VarGraphicType
    extends AbstractVarLengthType
{
    private static String revision = "$Revision: #2 $";

    /**
     * Scratch space for DoubleFormatter; writeDouble swaps in a 32-char array when this one is
     * shorter, and the larger array is then kept for later calls on this instance.
     */
    private char [] numberBuffer = com.obvivio.jdbc.db2.drda.DrdaConstants2.DEFAULT_CHARS;

    public VarGraphicType(com.obvivio.jdbc.db2.drda.DrdaConnection conn)
    {
        // The reported JDBC type is VARCHAR when the connection supports rowsets and NVARCHAR
        // otherwise.
        super(conn,
            (short) 0x38,        // sqlType
            464,                // sqlLength
            "VARGRAPHIC",        // sqlName
            conn.rowsetSupported ? Types.VARCHAR : Types.NVARCHAR // sqlJTypeId
        );
        isCharacter = true;
        isCaseSensitive = true;

        // descriptorLength is the value sent in the parameter descriptor header, 16369 on the QAS
        // platform and 16336 elsewhere; maxBytes bounds the payload in two-byte units, so 16383
        // characters, or 32766 bytes for the byte writers.
        variableLength = false;
        if (session.isQasPlatform())
            descriptorLength    = 16369;
        else
            descriptorLength    = 16336;

        maxBytes = 16383;

        // Reads convert with the statement's text converter, while string and char writes, and
        // stream loading in writeDescriptor, use the lobConverter set here.
        defaultFormat = session.unicodeCcsidOverride;
        defaultConverter = session.unicodeCcsidConverter;
        defaultCharset = session.unicodeCcsidText;
        lobConverter = session.unicodeConverter;
    }

    @Override
    public com.obvivio.jdbc.db2.data.Db2DataAccessor createValue(com.obvivio.jdbc.db2.drda.DrdaStatement stmt)
    {
        // The accessor receives the statement's result set concurrency shifted left one bit, so a
        // concurrency of 3 is passed as 6.
        return new com.obvivio.jdbc.db2.data.DB2StringData(((ConnectionContext) session.connection).baseConnection, stmt.resultSetConcurrency << 1);
    }

    @Override
    public final int readChars(DrdaDssReader dssr, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, char [] chars, int offset, int length)
        throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // The header counts two-byte characters, so a header of 5 means 10 bytes are read and
        // converted with the statement's text converter.
        int byteLength = dssr.readShort()<<1;
        return dssr.readChars(chars, offset, byteLength, stmt.textConverter);
    }

    @Override
    public final void writeChars(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, char [] chars, int offset, int length) throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Here length is a character count checked against maxBytes directly, and the header gets
        // that count before the chars are converted with lobConverter.
        if (length > maxBytes)
            throw truncationException();
        out.writeShort(length);
        out.writeCharsWithConverter(chars, offset, length, lobConverter);
    }

    @Override
    public final String readString(DrdaDssReader dssr, com.obvivio.jdbc.db2.drda.DrdaStatement stmt)
        throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Same unit rule as readChars: the header's character count is doubled into the byte count
        // handed to the converter.
        int byteLength = dssr.readShort()<<1;
        return dssr.readStringWithConverter(byteLength, stmt.textConverter);
    }

    @Override
    public final void writeString(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, String string) throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // String.length counts UTF-16 code units, so a 16383-unit string passes and 16384 throws,
        // and the header carries that unit count.
        int length = string.length();
        if (length > maxBytes)
            throw truncationException();
        out.writeShort(length);
        out.writeStringWithConverter(string, lobConverter);
    }

    @Override
    public final int readBytes(DrdaDssReader dssr, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, byte [] bytes, int offset, int length)
        throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Returns the number of bytes copied, which is twice the header value, and bytes must have
        // room for that many from offset.
        int byteLength = dssr.readShort()<<1;
        dssr.readBytes(bytes, offset, byteLength);
        return byteLength;
    }

    @Override
    public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, byte [] bytes, int offset, int length) throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Byte input is limited to twice maxBytes, 32766 bytes, and the header holds half the byte
        // count, so 10 bytes are sent with a header of 5.
        if (length > (maxBytes << 1))
            throw truncationException();
        out.writeShort(length>>1);
        out.writeBytesRange(bytes, offset, length);
    }

    @Override
    public final void writeRawBytes(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, byte [] bytes, int offset, int length)
            throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Raw bytes use the same doubled limit and halved header, unlike the base class, which
        // writes a plain byte count.
        if (length > (maxBytes << 1))
            throw truncationException();
        out.writeShort(length>>1);
        out.writeBytesRange(bytes, offset, length);
    }

    @Override
    public final void writeStream(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, InputStream stream)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        try
        {
            // read the stream directly into the output buffer.
            out.ensureCapacity((maxBytes << 1)+3);
            // The reserved capacity is two header bytes, 32766 data bytes and one probe byte; the
            // probe limit below is 32767 bytes, and reading all of it means the stream holds more
            // than the type allows.
            if (stream.markSupported())
                stream.mark(Integer.MAX_VALUE);
            int needHeaderAt = out.position;
            // write placeholder length in header
            out.writeShort(0);

            int byteMaxBytes = (maxBytes << 1)+1;
            int read = 0;
            do
            {
                // Data goes straight into out.buffer, so position and length are advanced by hand
                // after each read.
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
            // The header is the byte count halved, so a 10-byte stream is sent with a header of 5,
            // and position then moves past the data.
            out.writeShortNoCount(read>>1);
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
        int length = (int) source.length();
        // The byte length is halved before the check, so 32768 bytes gives 16384 and throws; the
        // copy writes into out.buffer directly, so position and length are advanced by hand.
        if ((length >> 1) > maxBytes)
            throw truncationException();
        out.ensureCapacity(length+2);
        out.writeShort(length>>1);
        source.read(0, out.buffer, out.position, length);
        out.position += length;
        out.length += length;
    }

    @Override
    public void writeBlobChunks(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, BlobBuffer source)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // Identical to writeBlob: byte length checked after halving, header in two-byte units.
        int length = (int) source.length();
        if ((length >> 1) > maxBytes)
            throw truncationException();
        out.ensureCapacity(length+2);
        out.writeShort(length>>1);
        source.read(0, out.buffer, out.position, length);
        out.position += length;
        out.length += length;
    }

    @Override
    public final void writeDate(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, DateTimeValue value)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // Only the first ten characters of the value's string form are sent, and substring throws
        // StringIndexOutOfBoundsException if that form is shorter than ten.
        writeString(request, out, stmt, value.toString().substring(0, 10));
    }

    @Override
    public final void writeTruncatedObject(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, DateTimeValue value)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // Only the time part of the value, taken through toTime, is sent as text.
        writeString(request, out, stmt, value.toTime().toString());
    }

    @Override
    public final void writeObjectLength(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, DateTimeValue value)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // The full string form of the value is sent, whereas writeDate cuts it to ten characters.
        writeString(request, out, stmt, value.toString());
    }

    @Override
    public final void writeBoolean(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, boolean value)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // A concurrency below 5 sends the single letter t or f; otherwise true or false is sent,
        // and both pass through writeString's length check.
        if (stmt.resultSetConcurrency < 5)
            writeString(request, out, stmt, value? "t" : "f");
        else
            writeString(request, out, stmt, Boolean.toString(value));
    }

    @Override
    public final void writeByte(DrdaRequest2 request, DrdaOutputBuffer out, com.obvivio.jdbc.db2.drda.DrdaStatement stmt, byte value)
        throws SQLException, com.obvivio.db2util.DbUtilException
    {
        // Integral writers send the decimal text from the wrapper's toString, so -5 goes out as
        // two characters with a header of 2.
        writeString(request, out, stmt, Byte.toString(value));
    }

    @Override
    public final void writeShort(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, short value) throws SQLException,
            com.obvivio.db2util.DbUtilException
    {
        writeString(request, out, stmt, Short.toString(value));
    }

    @Override
    public final void writeInt(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, int value) throws SQLException, com.obvivio.db2util.DbUtilException
    {
        writeString(request, out, stmt, Integer.toString(value));
    }

    @Override
    public final void writeLong(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, long value) throws SQLException, com.obvivio.db2util.DbUtilException
    {
        writeString(request, out, stmt, Long.toString(value));
    }

    @Override
    public final void writeFloat(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, float value) throws SQLException,
            com.obvivio.db2util.DbUtilException
    {
        // Float text comes from Float.toString, so 1.5f is sent as 1.5.
        writeString(request, out, stmt, Float.toString(value));
    }

    @Override
    public final void writeDouble(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, double value) throws SQLException,
            com.obvivio.db2util.DbUtilException
    {
        // With floating-point support in the session, Double.toString is used; otherwise
        // DoubleFormatter fills numberBuffer, grown here to 32 chars if shorter, and its result
        // string is sent.
        if (session.supportsFloatingPoint)
            writeString(request, out, stmt, Double.toString(value));
        else {
            if (numberBuffer.length < 32)
                numberBuffer = new char[32];
            writeString(request, out, stmt, DoubleFormatter.format(value, numberBuffer));
        }
    }

    @Override
    public final void writeDecimal(DrdaRequest2 request, DrdaOutputBuffer out,
            com.obvivio.jdbc.db2.drda.DrdaStatement stmt, BigDecimal value) throws SQLException,
            com.obvivio.db2util.DbUtilException
    {
        // BigDecimal.toString can use exponent notation, for example 1E+3 for unscaled value 1
        // with scale -3, and that text is what gets sent.
        writeString(request, out, stmt, value.toString());
    }

    // values that are too long, or whose length is unknown, are sent with the stream type 205 instead
    @Override
    public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement stmt, Db2DataAccessor source, byte [] bytes, int offset, boolean writeDesc)
        throws com.obvivio.db2util.DbUtilException, SQLException
    {
        // Becomes true only when the descriptor is handed to type 205, and the caller then gets
        // true back.
        boolean writeCompleteDss = false;
        // A value is measured only when writeDesc is set and the source is present and non-null;
        // otherwise this type's own three-byte header is written.
        if (writeDesc && source != null && !source.isNull())
        {
            boolean mustStream = false;
            int length = source.getLength();
            // -1 is treated as an unknown length: the value must stream when the session supports
            // scrollable, the source supports mark and the request is not a DrdaLocalRequest;
            // otherwise the stream is loaded with lobConverter to learn its length.
            if (length == -1)
            {
                if (session.supportsScrollable && source.isMarkSupported() && !(request instanceof DrdaLocalRequest))
                    mustStream = true;
                else
                {
                    // loading the stream needs the converter.

                    length = source.loadStream(lobConverter);
                }
            }

            // The length is compared in bytes against twice maxBytes, so a 40000-byte value, or
            // any value that must stream, switches to type 205.
            if (mustStream || length > (maxBytes<<1))
            {
                request.useLob = true;
                // stmt.dataType is replaced, so later code that reads it for this statement sees
                // type 205; initDescriptor receives the measured length, which is still -1 when
                // mustStream is set, and the delegate's return value is not used.
                stmt.dataType = ((DrdaProtocolBase) request).connection.getDatatype(205);
                stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
                stmt.dataType.writeDescriptor(request, stmt, source, bytes, offset, writeDesc);
                writeCompleteDss = true;
            }
        }

        if (!writeCompleteDss)
        {
            // The header is the type code (plus 1 only for a prepared statement without a null
            // indicator), then descriptorLength big-endian. 16336 gives 0x3F, 0xD0.
            bytes[offset+0] = (byte) (stmt.dataType.sqlType + (nullable || !stmt.isPrepared? 0 : 1));
            // On the QAS platform, descriptorLength 16369 gives the bytes 0x3F, 0xF1.
            bytes[offset+1] = (byte) ((stmt.dataType.descriptorLength>>8)&0xff);
            bytes[offset+2] = (byte) ((stmt.dataType.descriptorLength)&0xff);
        }
        return writeCompleteDss;
    }
}
