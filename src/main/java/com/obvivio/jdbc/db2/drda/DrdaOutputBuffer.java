package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.TraceLog;
import com.obvivio.db2util.UtilTempBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * This class encapsulates output to the socket. The output is buffered as it
 * is built and written to the stream when the request is flushed.
 */

public class DrdaOutputBuffer {

    // provide footprint display
    private static String footprint = "$Revision: #3 $";

    // socket used for output
    public Socket socket;

    // output stream used for output
    public OutputStream outputStream;

    // buffer for return DSS's or Data
    public byte[] buffer;

    // next position to write into buffer
    public int position;

    // total length of current request
    public int length;

    // growth step of the buffer, doubled on each expansion
    private int bufferSize;

    // dRDAConnection object
    public DrdaConnection connection;

    // converter for the ccsid of the target database
    protected CcsidConverter converter;

    // holding buffer used by writeFill
    protected byte[] fillBuffer;

    // receives the length of the encoded string from the converter
    private int[] encodedLength;

    // static for initializing a buffer with '0'
    static char[] PADDING_CHARS =  new char[] {
        '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    // temporary buffer, reset when this buffer is cleared
    private UtilTempBuffer tempBuffer;

    // static string for holding timestamp template with the correct length
    static String TIMESTAMP_TEMPLATE = "x011-04-01-10:20:30.000000000000";

    // get a DrdaOutputBuffer based on the connection
    public DrdaOutputBuffer(DrdaConnection connection, CcsidConverter ccsid) {

        // save the connection
        this.connection = connection;

        // save the converter
        this.converter = ccsid;

        // save the socket obtained from the connection
        this.socket = this.connection.getSocket();

        // build a holding buffer for fill bytes
        this.fillBuffer = new byte[16384];

        // allocate an array of int for the encoder to use
        encodedLength = new int[1];

        // position is where the next byte goes, and length is the end of the request. They differ
        // while a method has moved position back to patch a header. Counted writes assume that
        // position equals length.
        this.position = 0;
        this.length = 0;

        // intitially allocate a basic size for the output buffer
        bufferSize = 4096;

        // ensureCapacity replaces this array rather than resizing it, so no caller should hold on
        // to buffer across writes.
        this.buffer = new byte[bufferSize];

        try {
            // Any failure, including a null socket, is swallowed. outputStream then stays null
            // until setSocket succeeds.
            outputStream = socket.getOutputStream();
        }
        catch (Exception error) {} // will get error on no socket
    }

    /**
     *
     * set the socket for this class.
     *
     * @param socket a java.net.Socket used for writing to the network
     * connection
     */
    public void setSocket(Socket socket) {
        // The socket field changes even if getting its stream fails below.
        this.socket = socket;

        try {
            // On failure, outputStream keeps the stream of the previous socket.
            this.outputStream = this.socket.getOutputStream();
        } catch (Exception error) {} // will get error on no socket
    }

    /**
     * Reset the position and length fields when new data is passed in
     * to be written to the network socket.
     */
    public void resetPosition() throws DbUtilException {
        // Drops the pending request but leaves the bytes and the capacity alone. Unlike clear, it
        // does not reset the temp buffer.
        position = 0;
        length = 0;
    }

    /**
     *
     * Clear out this buffer in order to create a new extract.
     */
    public void clear() throws DbUtilException {
        position = 0;
        length = 0;

        // The temp buffer is reset only if one has been created.
        if (tempBuffer != null) {
            tempBuffer.reset(true);
        }
    }

    /**
     * Set the converter used to encode strings.
     */
    public void setConverter(CcsidConverter converter) {
        this.converter = converter;
    }

    /**
     * Write an 6-byte DSS header.
     * @param dssType  Bottom 8 bits are the DSS Type.
     * @param dssFlags Identifies if the DSS is chained, contiguous, etc.
     * @param correlationId The correlation identifier
     * @return Index to where the DSS header starts in the buffer.
     */
    public final int beginPacket(short dssType, short dssFlags,
                                 int correlationId) throws DbUtilException {
        // The returned index must later go to writeChainedLength or writePacketHeaderAt so the
        // length gets filled in.
        int startIndex = this.position;

        if (this.connection.protocolTrace) {
            TraceLog.trace(this.connection.getSocket(), startIndex,
                    "Start of Packet", true);
        }

        // The header is 6 bytes: 2 length, 1 version, 1 type and flags, 2 correlation id. The
        // length stays zero until writeChainedLength patches it.
        writeFill((byte)0, 2);                // Placeholder for length.
        writeByte(208);                       // DSS Header version.
        // Only the low 8 bits of the combined value are kept.
        writeByte(dssType | dssFlags);        // DSS Type and Flags.
        // Only the low 16 bits of correlationId are written.
        writeShort(correlationId);            // DSS CorrelationId

        return startIndex;
    }

    /**
     * Write the 6-byte DSS header at the position indicated, then reset the
     * position back to the previous value.
     * @param startIndex Position to write the DSS header at.
     * @param dssType  Bottom 8 bits are the DSS Type.
     * @param dssFlags Identifies if the DSS is chained, contiguous, etc.
     * @param correlationId The correlation identifier
     */
    public final void writePacketHeaderAt(int startIndex, short dssType,
                                          short dssFlags,
                                          int correlationId) throws DbUtilException {
        // save the current position
        int currentPosition = position;

        // set the position to where the DSS header is being written at
        position = startIndex;


        if (connection.protocolTrace) {
            TraceLog.trace(connection.getSocket(), currentPosition,
                    "Start of Packet", true);
        }

        // writeFill goes through writeRawBytes, which leaves length alone while position stays
        // inside the data. The NoCount writes do no capacity check, so the 6 header bytes at
        // startIndex must already exist. This also zeroes the length field, so call
        // writeChainedLength after this method, not before.
        writeFill((byte)0, 2);                // Placeholder for length.
        writeByteNoCount(208);                     // DSS Header version.
        writeByteNoCount(dssType | dssFlags);      // DSS type and flags.
        writeShortNoCount(correlationId);          // DSS CorrelationId

        // restore new position to end of buffer
        position = currentPosition;
    }

    /**
     * Writes the length for a chained DSS.  Handles chain continuation if
     * required.  This method will write the 2-byte length value for the chain
     * continuation bytes when needed.  The length value placed in the buffer
     * is the distance from the previous offset to the current position.
     * @param previousOffset Index to the start of the prvious chain.
     */
    public final void writeChainedLength(int previousOffset) throws DbUtilException {

        // The two bytes at previousOffset get the length from there to the end. Beyond 32767 bytes
        // the data is split. The first field gets 65535, and a 2-byte continuation header is
        // inserted every 32767 bytes, shifting the rest up. Example: 40000 bytes at offset 0 give
        // 65535 at 0, then a header at 32767 holding 40002 - 32767 = 7235, and an end of 40002.
        int length;
        int newPosition;

        // set the end of series to current value of position
        int endPosition = this.position;

        // reset the buffer position back to the start of new chain
        position = previousOffset;

        // get the length in this segment
        length = endPosition - previousOffset;

        // check if we need to insert continuation segments
        if (length > 32767) {

            // continuation segments will be inserted
            // open up space for the continuation segment by insert space
            // every 32767 bytes
            // length will be set to the full length of this segment
            length = endPosition - previousOffset;

            // write the segment length header for first segment
            writeShortNoCount(65535);

            // reset to where next segment header will start
            newPosition = previousOffset + 32767;

            // add in the bytes we are inserting for each continuation segment
            while(newPosition < endPosition) {

                // add in the bytes we are adding for each continuation segment
                // header
                insertGap(newPosition, 2);

                // adjust the end position to account for counts
                endPosition += 2;

                // reset the postion to the new points, this is where
                // segment header should start
                position = newPosition;

                // set length to the bytes being written
                length = endPosition - newPosition;

                // A continuation header with more than 32765 bytes from its own start to the end
                // gets 65535 instead of a count.
                if (length > 32765) {

                    // if a full segment use the
                    // mask for the continuation segments
                    length = 65535;
                }

                // write the length of this continuation segment
                writeShortNoCount(length);

                // increment the pointer to the next segment header
                newPosition += 32767;
            }
        } else {
            // only one segment, just write the total length
            writeShortNoCount(length);
        }

        // restore the end position
        position = endPosition;
    }

    /**
     * Transform the data written after the header at previousOffset through
     * the connection's encryptor, then insert the length of the
     * result.
     *
     * @param previousOffset is the point in the buffer where the block starts
     *
     * @throws SQLException if anything happens during the transformation
     */
    public final void writeEncryptedBlock(int previousOffset)
        throws DbUtilException, SQLException {

        // save the current position so we can restore it later
        int originalEndPosition = position;

        // set the start position to the beginning of the block
        position = previousOffset;

        // the data begins after the 6 byte header
        int startOfData = previousOffset + 6;

        // get the length of the data
        int length = originalEndPosition - startOfData;

        // make sure our buffer has the capacity for the result
        ensureCapacity(
            connection.encryptor.getEncryptedSize(length));

        // transform the data in place within the buffer
        length =
            connection.encryptor.encryptBlock(buffer, startOfData, length,
                buffer, startOfData);

        // account for the 6 byte header
        length = length + 6;

        // set the end of the transformed data
        int endPosition = previousOffset + length;

        // we may have inflated the data to larger than our starting position
        // so update the length if necessary
        if (endPosition > this.length) {
            // insertGap below shifts bytes up to this.length. So length must first reach the end
            // of the transformed data, which can be longer than the input.
            this.length = endPosition;
        }

        // Here length includes the 6-byte header. Splitting follows the same rule as in
        // writeChainedLength. For example, a 40000-byte result ends at previousOffset + 40002.
        if (length > 32767) {

            // continuation segments will be inserted
            // open up space for the continuation segment by insert space
            // every 32767 bytes
            // length will be set to the full length of this segment
            length = endPosition - previousOffset;

            // write the segment length header for first segment
            writeShortNoCount(65535);

            // reset to where next segment header will start
            int newPosition = previousOffset + 32767;

            // add in the bytes we are inserting for each continuation segment
            while(newPosition < endPosition) {

                // add in the bytes we are adding for each continuation segment
                // header
                insertGap(newPosition, 2);

                // adjust the end position to account for counts
                endPosition += 2;

                // reset the postion to the new points, this is where
                // segment header should start
                position = newPosition;

                // set length to the bytes being written
                length = endPosition - newPosition;

                // Same 32765 threshold as in writeChainedLength.
                if (length > 32765) {

                    // if a full segment use the
                    // mask for the continuation segments
                    length = 65535;
                }

                // write the length of this continuation segment
                writeShortNoCount(length);

                // increment the pointer to the next segment header
                newPosition += 32767;
            }
        } else {
            // only one segment, just write the total length
            writeShortNoCount(length);
        }

        // set the position to the end of the transformed data
        position = endPosition;

        // increase the overall length if we have just extended the length
        // of buffer
        if (position > this.length) {
            this.length = position;
        }
    }

    /**
     * Reserve a 2-byte length and then write the codepoint.  Updates
     * length if position is past the end of the current length.
     *
     * @param codePoint 2-byte, DRDA codepoint.
     * @return index of 2-byte length in buffer.
     */
    public final int reserveLength(short codePoint) throws DbUtilException {

        // save the current position which  will be returned so we can set it to
        // the correct length when we are ready
        int position = this.position;

        // write the fill characters
        // if we are not advancing past the end of the current length
        // then adjust the position
        if (this.length + 2 > buffer.length) {
            // Zero bytes are written only when capacity is short. Otherwise the two bytes are
            // skipped with whatever they hold, since writeLengthPrefix overwrites them. The check
            // uses length, not position.
            writeFill((byte) 0, 2);
        } else {
            // account for 2 byte code point
            this.position += 2;

            // update length if we advanced past the last writes
            if (this.position > this.length) {
                this.length = this.position;
            }
        }

        // write the codepoint
        writeShort(codePoint);

        // The index points at the length field, and the codepoint sits 2 bytes after it. Pass it
        // to writeLengthPrefix once the body is written.
        return position;
    }

    /**
     * Write the length of the object starting at lengthIndex.  Lengths over
     * 32767 use the extended form with a 4-byte length inserted after the
     * codepoint.
     *
     * @param lengthIndex index returned by reserveLength
     */
    public final void writeLengthPrefix(int lengthIndex) throws DbUtilException {

        // save the end of the object
        int endPosition = this.position;

        // go back to the length field
        this.position = lengthIndex;

        // The count includes the 2-byte length and the 2-byte codepoint themselves.
        int length = endPosition - lengthIndex;

        // Extended form: the length field gets the fixed marker 32776, and after the codepoint a
        // 4-byte field holds length - 4, the body size. Example: 40000 bytes from lengthIndex give
        // the marker, the codepoint, then 39996, and the end moves to 40004.
        if (length > 32767) {
            writeShortNoCount(32776);

            // skip the codepoint and insert room for the extended length
            this.position += 2;
            // The gap shifts the body up by 4 bytes. The value written comes from the count taken
            // before the gap, so the 4 new bytes are not in it.
            insertGap(this.position, 4);
            writeIntNoCount(length - 4);
            // Keeps the restored position at the end of the shifted body.
            endPosition += 4;
        } else {
            writeShortNoCount(endPosition - lengthIndex);
        }

        // restore the end position
        this.position = endPosition;
    }

    /**
     * Writes the body of the section with a section number, allocating the
     * section number if the cursor has none yet.
     * @param cursor cursor with information to be written
     * @param unicodeCapable passed on to the section allocation unless the
     * connection supports unicode parameters.
     * @param triggerCapable passed on to the section allocation.
     */
    public final void writeSectionWithOptions(DrdaCursor cursor,
                                              boolean unicodeCapable,
                                              boolean triggerCapable)
            throws DbUtilException, SQLException {
        int    lengthIndex;      // Save start position of section for the length

        // The length is reserved before prepare runs, so it covers everything written after this
        // point.
        lengthIndex = reserveLength((short) 8467);

        // Preparing happens once per cursor; once prepared is set, it is skipped.
        if (!cursor.prepared) {
            cursor.prepare(this.connection, this);
        }

        // A null field writes nothing, so the body holds only the non-null fields, in this fixed
        // order.
        writeString(cursor.databaseName);
        writeString(cursor.collectionId);
        writeString(cursor.packageId);
        writeBytes(cursor.consistencyToken);

        // Unicode is requested from the allocator only when the caller allows it and the
        // connection lacks unicode parameter support.
        boolean unicodeRequired = unicodeCapable && !connection.supportsUnicodeParams;

        // 0 means no section yet. The allocated number is stored on the cursor and reused on later
        // calls.
        if (cursor.sectionNumber == 0) {
            try {
                cursor.sectionNumber =
                    connection.wireWriter.allocateSection(unicodeRequired,
                                                          triggerCapable);
            } catch (SQLException se) {
                // Drops the whole pending request, not just this object, so a failed allocation
                // leaves nothing partial for the next flush.
                resetPosition();
                throw se;
            }
        }

        // Only the low 16 bits of the section number are written.
        writeShort(cursor.sectionNumber);

        // we have been inserting the bytes so we do not know the length
        // until we are all done
        writeLengthPrefix(lengthIndex);
    }

    /**
     * Writes the body of the section header with fixed length, blank padded
     * names.
     */
    public final void writeSectionHeader(DrdaCursor cursor) throws DbUtilException
    {
        int    lengthIndex;      // Save start position of section for the length

        lengthIndex = reserveLength((short) 8467);

        // Each name fills exactly 18 bytes: shorter values are padded with 0x40, longer ones are
        // cut, and null gives 18 pad bytes. ccsid500Converter is used whatever the buffer's
        // converter is, and the buffer's converter is restored afterwards.
        writePaddedString(cursor.databaseName,
            connection.ccsid500Converter, 18, (byte)0x40);
        writePaddedString(cursor.collectionId,
            connection.ccsid500Converter, 18, (byte)0x40);
        writePaddedString(cursor.packageId,
            connection.ccsid500Converter, 18, (byte)0x40);
        // A null token writes nothing, which makes the object shorter.
        writeBytes(cursor.consistencyToken);
        writeShort(cursor.sectionNumber);
        writeLengthPrefix(lengthIndex);
    }

    /**
     * Writes the body of the section without a section number.
     */
    public final void writeSimpleSection(DrdaCursor cursor) throws DbUtilException
    {
        int    lengthIndex;  // Save start position of section for the length

        // Same layout as writeSectionWithOptions, but with a different codepoint and no section
        // number.
        lengthIndex = reserveLength((short) 8466);

        if (!cursor.prepared) {
            cursor.prepare(connection, this);
        }

        writeString(cursor.databaseName);
        writeString(cursor.collectionId);
        writeString(cursor.packageId);
        writeBytes(cursor.consistencyToken);
        writeLengthPrefix(lengthIndex);
    }

    /**
     * Write one byte and advance the position
     */
    public int writeByte(int val) throws DbUtilException {
        // Capacity is checked from position, so this also holds after a rewind.
        if (position + 1 > buffer.length) {
            ensureCapacity(1);
        }

        buffer[position++] = (byte)val;
        // length grows on every counted write, so these methods must write at the end of the data.
        // To overwrite earlier bytes, use the NoCount variants.
        length++;
        return 1;
    }

    /**
     * Write one byte and advance the position, no capacity check and no
     * length update.
     */
    public int writeByteNoCount(int val) throws DbUtilException {
        // No capacity check: position must already be inside the buffer, or the write throws
        // ArrayIndexOutOfBoundsException.
        buffer[position++] = (byte)val;
        return 1;
    }

    /**
     * Write two bytes, advancing position but not increasing length.
     */
    public int writeShortNoCount(int val) throws DbUtilException {
        // Keeps the low 16 bits, high byte first: 65535 becomes FF FF and 65536 becomes 00 00.
        // Same no-check rule as writeByteNoCount.
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)val;
        return 2;
    }

    /*
     * The wire uses BIG ENDIAN
     */

    /**
     * Write two bytes big Endian order and advance the position
     */
    public int writeShort(int val) throws DbUtilException {
        if (position + 2 > buffer.length) {
            ensureCapacity(2);
        }

        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)val;
        length += 2;
        return 2;
    }

    /**
     * Write two bytes using little Endian order (LSB first) and advance the
     * position.
     */
    public int writeShortLittleEndian(int val) throws DbUtilException {
        if (position + 2 > buffer.length) {
            ensureCapacity(2);
        }

        // Example: 0x1234 is written as 34 12.
        buffer[position++] = (byte)val;
        buffer[position++] = (byte)(val >>> 8);
        length += 2;
        return 2;
    }

    /**
     * Write four bytes, big endian order, and advance the position.
     */
    public int writeInt(int val) throws DbUtilException {
        if (position + 4 > buffer.length) {
            ensureCapacity(4);
        }

        // Example: 0x12345678 is written as 12 34 56 78.
        buffer[position++] = (byte)(val >>> 24);
        buffer[position++] = (byte)(val >>> 16);
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)val;
        length += 4;
        return 4;
    }

    /**
     * Write four bytes, big endian order, and advance the position, without
     * capacity checking.
     */
    public int writeIntNoCount(int val) throws DbUtilException {
        // The 4 bytes from position must already lie within the buffer.
        buffer[position++] = (byte)(val >>> 24);
        buffer[position++] = (byte)(val >>> 16);
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)val;
        return 4;
    }

    /**
     * Write four bytes, little endian order (lsb first), and advance the
     * position.
     */
    public int writeIntLittleEndian(int val) throws DbUtilException {
        if (position + 4 > buffer.length) {
            ensureCapacity(4);
        }

        buffer[position++] = (byte)val;
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)(val >>> 16);
        buffer[position++] = (byte)(val >>> 24);
        length += 4;
        return 4;
    }

    /**
     * Write IEEE float.
     * @return 4
     */
    public int writeFloat(float val) throws DbUtilException {
        // floatToIntBits writes every NaN as one canonical bit pattern.
        writeInt(Float.floatToIntBits(val));
        return 4; // sizeof float
    }

    /**
     * Write eight bytes, big endian order, and advance the position.
     */
    public int writeLong(long val) throws DbUtilException {
        if (position + 8 > buffer.length) {
            ensureCapacity(8);
        }

        buffer[position++] = (byte)(val >>> 56);
        buffer[position++] = (byte)(val >>> 48);
        buffer[position++] = (byte)(val >>> 40);
        buffer[position++] = (byte)(val >>> 32);
        buffer[position++] = (byte)(val >>> 24);
        buffer[position++] = (byte)(val >>> 16);
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)val;
        length += 8;
        return 8;
    }

    /**
     * Write eight bytes, little endian order, and advance the position.
     */
    public int writeLongLittleEndian(long val) throws DbUtilException {
        if (position + 8 > buffer.length) {
            ensureCapacity(8);
        }

        buffer[position++] = (byte)val;
        buffer[position++] = (byte)(val >>> 8);
        buffer[position++] = (byte)(val >>> 16);
        buffer[position++] = (byte)(val >>> 24);
        buffer[position++] = (byte)(val >>> 32);
        buffer[position++] = (byte)(val >>> 40);
        buffer[position++] = (byte)(val >>> 48);
        buffer[position++] = (byte)(val >>> 56);
        length += 8;
        return 8;
    }

    /**
     * Write IEEE float.
     * @return 8
     */
    public int writeDouble(double val) throws DbUtilException {
        // doubleToLongBits likewise writes every NaN as one canonical pattern.
        writeLong(Double.doubleToLongBits(val));
        return 8; // sizeof double
    }

    /**
     * Write String bytes encoded with the current converter.
     * @param  s Value to write
     * @return  length of the String written.
     */
    public int writeString(String s) throws DbUtilException {
        // null writes nothing and returns 0, leaving no trace in the output.
        if (s == null) {
            return 0;
        }
                                         // Use default target CCSID
        byte[] bytes = this.converter.encode(s, encodedLength);
        // Only the first encodedLength[0] bytes are written; the returned array is not assumed to
        // be that size. encodedLength is a shared field, so read it before any other encode call.
        int    len = encodedLength[0];

        // a string is not padded like a character array so we can not
        // use writePaddedString() to pad with blanks.
        writeRawBytes(bytes, 0, len);
        return len;
    }

    /**
     * Write String bytes encoded with the current converter.  The content
     * is left out of the protocol trace.
     * @param  s Value to write
     * @return  length of the String converted.
     */
    public int writeSensitiveString(String s) throws DbUtilException {

        if (s == null) {
            return 0;
        }

        byte[] bytes = converter.encode(s, encodedLength);


        // The trace gets only the byte count and a placeholder, never the content. It is logged at
        // the position where the bytes will start.
        if (this.connection.protocolTrace) {
            TraceLog.trace(connection.getSocket(), this.position,
                           bytes.length, "(Sensitive Info Omitted Here)");
        }

        int len = encodedLength[0];

        // a string is not padded like a character array so we can not
        // use writePaddedString() to pad with blanks.
        writeRawBytes(bytes, 0, len);
        return len;
    }

    /**
     * Write the bytes of a char array encoded with the current converter.
     * The content is left out of the protocol trace.
     * @param  c an array to be encoded
     * @return  length of the bytes written.
     */
    public int writeChars(char[] c) throws DbUtilException {

        if (c == null) {
            return 0;
        }

        // This overload has no length output, so the whole returned array is written.
        byte[] bytes = converter.encode(c, 0, c.length);


        if (this.connection.protocolTrace) {
            TraceLog.trace(connection.getSocket(), this.position,
                           bytes.length, "(Sensitive Info Omitted Here)");
        }

        int len = bytes.length;

        // a string is not padded like a character array so we can not
        // use writePaddedString() to pad with blanks.
        writeRawBytes(bytes, 0, len);
        return len;
    }

    /**
     * Write String bytes with length short prefix.
     * @param  s Value to write
     * @return  total length of the String written, including 2-byte prefix
     */
    public int writeStringLength2(String s) throws DbUtilException {
        if (s == null) {
            return 0;
        }
                                         // Use default target CCSID
        byte[] bytes = this.converter.encode(s, encodedLength);
        int    len = encodedLength[0];
        // The prefix is the encoded byte count, which can differ from s.length(). Only its low 16
        // bits are kept.
        writeShort(len);
        writeRawBytes(bytes, 0, len);
        return len + 2;               // Increased length by 2-byte length prefix
    }

    /**
     * Write String bytes with length int prefix.
     * @param  s Value to write
     * @return  total length of the String written, including 4-byte prefix
     */
    public int writeStringLength4(String s) throws DbUtilException {
        if (s == null) {
            return 0;
        }

                                         // Use default target CCSID
        byte[] bytes = this.converter.encode(s, this.encodedLength);
        int    len = encodedLength[0];
        // The prefix is the encoded byte count, not the character count.
        writeInt(len);
        writeRawBytes(bytes, 0, len);
        return len + 4;               // Increased length by 4-byte length prefix
    }

    /**
     * Write an array of bytes.
     * @param b Value to write
     */
    public int writeBytes(byte[] b) throws DbUtilException {
        // null writes nothing and returns 0.
        if (b == null) {
            return 0;
        }

        writeRawBytes(b, 0, b.length);

        return b.length;
    }

    /**
     * Write a subarray of bytes.
     * @param b Value to write
     * @param off Offset in buffer to start from
     * @param len number of bytes to write
     */
    public int writeBytesRange(byte[] b, int off, int len)
            throws DbUtilException {
        // A zero or negative len writes nothing.
        if (b == null || len <= 0) {
            return 0;
        }
                                      // partial byte array
        writeRawBytes(b, off, len);
        return len;
    }

    /**
     * Write value to the buffer count times, in chunks of at most the size
     * of the fill buffer.
     *
     * @param value byte value to use when filling out the array
     * @param count number of bytes to write
     */
    public int writeFill(byte value, int count) throws DbUtilException {

        // Example: with the 16384-byte fill buffer, a count of 40000 is written as 16384, 16384
        // and 7232 bytes.
        int arrayCopyCount = count;

        // if we only need to use part of the array, then adjust the
        // count
        if (count > this.fillBuffer.length) {
            arrayCopyCount = this.fillBuffer.length;
        }

        // set the values, needed because a previous call
        // may have left other values in this buffer
        for(int k = 0; k < arrayCopyCount; k++) {
            // Only the part that will be used is refilled.
            this.fillBuffer[k] = value;
        }

        // remaining bytes to write
        int length = count;

        // actual number of bytes to write
        int byteCount = 0;

        // A count of zero or less skips the loop but is still returned.
        while (length > 0) {

            byteCount = (length < this.fillBuffer.length) ?
                        length : this.fillBuffer.length;

            // add the bytes to the buffer
            writeRawBytes(this.fillBuffer, 0, byteCount);

            // account for the size of the array
            length -= byteCount;
        }

        return count;
    }

    /**
     * Write a String encoded with the given CcsidConverter.
     *
     * <pre>
     * Note: ALWAYS ENSURING CAPACITY to be faster than multiple growing
     * expansions.
     * </pre>
     *
     * @param  s the String to encode and write out
     * @param  converter the encoder object to encode the String with
     * @return byte length of the written String
     */
    public int writeStringWithConverter(String s,
                                        CcsidConverter converter)
                throws DbUtilException {
        int length;


        if (s == null) {
            return 0;
        }

        // ensure capacity for the worst case possible
        ensureCapacity(s.length() * converter.maxBytesPerChar());

        // buffer is read after ensureCapacity because growth replaces the array.
        length = converter.encode(s, buffer, position);


        // update buffer index and auxillary length
        this.position += length;
        // length only moves forward, so writing over existing data never shrinks the request.
        if (position > this.length) {
            this.length = position;
        }

        return length;
    }

    /**
     * Write a subarray of <code>char</code> from buffer starting from
     * offset and of given length in the specifed encoding using the
     * CcsidConverter object given.
     *
     * @param  ca <code>char</code> to be written
     * @param  offset int offset from where to begin reading.
     * @param  length int size of subarray
     * @param  converter the encode and decode machine which is specialized for
     *                   a given CCSID
     */
    public int writeCharsWithConverter (char[] ca,
                                   int offset,
                                   int length,
                                   CcsidConverter converter)
                                        throws DbUtilException {
        int ccsidConvertedBytes;

        // A zero length writes nothing. offset indexes ca, not the buffer.
        if (ca == null || length == 0) {
            return 0;
        }

        // ensure capacity for the worst case possible
        ensureCapacity(length * converter.maxBytesPerChar());

        ccsidConvertedBytes = converter.encode(ca, offset, length, buffer,
                                                   this.position);


        this.position += ccsidConvertedBytes;

        // check to make sure length is correct
        if (position > this.length) {
            this.length = position;
        }

        return ccsidConvertedBytes;
    }

    /**
     * Write String bytes, forcing a particular converter/encoding to be
     * used, with length short prefix.
     *
     * @param  s Value to write
     * @param  converter the encode and decode machine which is specialized for
     *                   a given CCSID.
     * @return total length of the String written, including 2-byte prefix
     */
    public int writeStringLength2WithConverter(String s,
                                               CcsidConverter converter)
        throws DbUtilException {
        if (s == null) {
            return 0;
        }

        int result;
        // The buffer's converter is swapped so that writeStringLength2 encodes with the given one,
        // then set back.
        CcsidConverter prevConverter = this.getConverter();

        this.setConverter(converter);

        result = this.writeStringLength2(s);
                                        // Restore the previous converter
        this.setConverter(prevConverter);
        return result;
    }

    /**
     * Write String bytes, forcing a particular converter/encoding to be
     * used, with length int prefix.
     *
     * @param  s Value to write
     * @param  converter the encode and decode machine which is specialized for
     *                   a given CCSID.
     * @return total length of the String written, including 4-byte prefix
     */
    public int writeStringLength4WithConverter(String s,
                                               CcsidConverter converter)
        throws DbUtilException {

        if (s == null) {
            return 0;
        }

        int result;
        // Same swap as in writeStringLength2WithConverter.
        CcsidConverter prevConverter = this.getConverter();

        this.setConverter(converter);

        result = this.writeStringLength4(s);
                                        // Restore the previous converter
        this.setConverter(prevConverter);
        return result;
    }

    /**
     * Write a String without length, encoded with the given converter and
     * padded or truncated to a fixed field length.
     * @param binData Value to write, or null if fill is desired
     * @param xCcsidConverter  converter used to encode the value
     * @param fieldLen  Write out this many bytes--exact size of the field
     *                  If the field is not filled to this length yet, fill the
     *                  rest with the pad byte.
     * @param pad byte used for padding
     */
    public void writePaddedString(String binData,
                                  CcsidConverter  xCcsidConverter,
                                  int fieldLen,
                                  byte pad) throws DbUtilException {
                                        // Save encoder
        CcsidConverter prevConverter = this.getConverter();

        // The given converter is installed for the encode below; the previous one is restored at
        // the end.
        this.setConverter(xCcsidConverter);

        // null yields fieldLen pad bytes.
        if (binData == null) {
            writeFill(pad, fieldLen);
        } else {
            byte[] byteData = this.converter.encode(binData, this.encodedLength);
            int    len = encodedLength[0];

            // Example: a fieldLen of 18 and 7 encoded bytes give 7 data bytes and 11 pad bytes.
            if (len < fieldLen) {      // Less than field len, so pad it out.
                writeRawBytes(byteData, 0, len);
                writeFill(pad, fieldLen-len);
            } else if (len == fieldLen) {
                writeRawBytes(byteData, 0, len);
            } else {                    // > field len, chop it off.
                // The cut counts bytes, so a multi-byte encoding can be cut inside a character.
                writeRawBytes(byteData, 0, fieldLen);
            }
        }
                                    // Restore encoder
        this.setConverter(prevConverter);
    }

    /**
     * Encode a String into a fixed length byte array, padding or truncating
     * it to the array's length.
     * @param binData Value to write, or null if fill is desired
     * @param target fixed length byte array
     * @param converter  converter used to encode the value
     * @param pad byte used for padding
     */
    public void writePaddedStringInto(String binData,
                                  byte[] target,
                                  CcsidConverter  converter,
                                  byte pad) throws DbUtilException {

        // Writes into target only; position, length and buffer are unchanged. The field size is
        // target.length.
        int len;

        // null fills all of target with pad.
        if (binData == null) {
            for(int i = 0; i < target.length; i++) {
                target[i] = pad;
            }
        } else {
            byte[] byteData =
                converter.encode(binData, this.encodedLength);
            len = encodedLength[0];

            if (len < target.length) {      // Less than field len, so pad it out.
                 // copy the characters into the buffer
                System.arraycopy(byteData,     // source buffer
                                 0,         // source offset
                                 target, // destination buffer
                                 0,         // offset
                                 len);      // bytes to copy

                for (int i = len; i < target.length; i++) {
                    target[i] = pad;
                }
            } else if (len == target.length) {
                 // copy the characters into the buffer
                System.arraycopy(byteData,     // source buffer
                                 0,         // source offset
                                 target, // destination buffer
                                 0,         // offset
                                 len);      // bytes to copy
            } else {                    // > field len, chop it off.
                // copy the characters into the buffer
                System.arraycopy(byteData,     // source buffer
                                 0,         // source offset
                                 target, // destination buffer
                                 0,         // offset
                                 target.length);      // bytes to copy
            }
        }
    }

    /**
     * Return this buffer's converter.
     * @return the current converter
     */
    public CcsidConverter getConverter() {
        return this.converter;
    }

    /**
     * Insert gapSize zero bytes at gapIndex, shifting the data behind it,
     * e.g. to make room for a length after the fact.
     */
    private final void insertGap(int gapIndex, int gapSize) {

        // The shift moves data up to length + gapSize. ensureCapacity measures from position, so
        // asking for length - position + gapSize requires exactly length + gapSize.
        if ((length + gapSize) > buffer.length) {
            ensureCapacity(length - position + gapSize);
        }

        // Copying from the end backwards keeps the overlapping shift from overwriting bytes not
        // yet moved.
        for (int i = length - 1; i >= gapIndex; i--) {
            buffer[i + gapSize] = buffer[i];
        }

        // The gap starts as zeros, ready to be patched.
        for (int i = 0; i < gapSize; i++) {
            buffer[gapIndex + i] = 0;
        }

        // position is left as it is; callers move it and their own saved end positions.
        length += gapSize;

        return;
    }

    /**
     * Expands the buffer when needed, in multiples of the current
     * bufferSize; the bufferSize is doubled on each expansion.
     *
     * @param needed required capacity
     */
    public void ensureCapacity(int needed) {

        // A missing array counts as zero capacity.
        int currentCapacity = buffer == null ? 0 : buffer.length;

        // The need is measured from position, not from length.
        if (position + needed <= currentCapacity) {
            return;
        }

        // Grows by needed, rounded up to a multiple of bufferSize. Example: capacity 4096,
        // bufferSize 4096 and needed 5000 give 4096 + 8192 = 12288, and later steps use 8192.
        byte[] expandedBuffer =
            new byte[currentCapacity + needed / bufferSize * bufferSize
                     + ((needed % bufferSize) == 0 ? 0 : bufferSize)];

        // Doubling the step means repeated growth needs fewer copies.
        bufferSize <<= 1;

        if (buffer != null && length != 0) {
            // Only the first length bytes are copied; the rest of the new array is zero.
            System.arraycopy(buffer, 0, expandedBuffer, 0, length);
        }

        buffer = expandedBuffer;
    }

    /**
     * Write bytes at the current position, expanding the buffer if needed.
     */
    public void writeRawBytes(byte bytes[], int offset, int length)
        throws DbUtilException {

        // Nothing is written for a non-positive length.
        if (length <= 0) {
            return;
        }

        if (position + length > buffer.length) {
            ensureCapacity(length);
        }

        // write the string into the buffer
        System.arraycopy(bytes,      // source buffer
                         offset,     // source offset
                         buffer,     // destination buffer
                         position,   // offset
                         length);    // bytes to copy
        position += length;

        // account for additional bytes written
        if (position > this.length) {
            // length only grows, so rewriting earlier bytes keeps the end of the request.
            this.length = position;
        }
    }

    /**
     *
     * write the contents of the buffer to the network socket
     *
     */
    public void flush() throws DbUtilException, SQLException {

        try {

            // When flushEachWrite is set, the connection's flushOutput runs before this buffer is
            // written.
            if (connection.connection.flushEachWrite) {
                connection.connection.flushOutput( );
            }

            // send the buffer to the socket.
            outputStream.write(buffer, 0, this.length);

        }
        catch (InterruptedIOException ie) {
            // This catch must come before the IOException one, because InterruptedIOException is a
            // subclass. A timeout becomes an SQLException with the message SOCKETTIMEOUT.
            throw new SQLException("SOCKETTIMEOUT");
        }
        catch (IOException ioe) {
            // Other I/O failures become DbUtilException 1018, carrying the original message.
            throw new DbUtilException(1018, ioe.getMessage());
        }

        // set the position and length back to zero
        position = 0;
        // The reset happens only after a successful write. After an exception the request stays
        // buffered until a caller resets it.
        this.length = 0;
    }
}
