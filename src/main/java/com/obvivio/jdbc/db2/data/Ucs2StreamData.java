/*
 * Takes a parameter value supplied as a stream of two-byte characters, high byte first, and turns
 * it into bytes for sending. loadStream reads the stream once into outputBuffer, either encoding
 * it in chunks through the given converter or, for the session's unicodeConverter, storing it
 * unchanged; afterwards the stream is dropped and getLength reports the buffered size. convert
 * either rewinds a stream that has not been loaded or, when the buffer was filled through a
 * converter other than ccsidConverter, decodes it back into a fresh two-byte stream and calls
 * reset so the next loadStream starts over. setData and populate also call reset, discarding any
 * earlier buffer.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.AbstractStreamData;

import java.sql.SQLException;

public class Ucs2StreamData extends AbstractStreamData implements Db2DataAccessor {
    private static String revision = "$Revision: #1 $";

    /**
     * Holds the loaded bytes; null means the stream has not been loaded since the last reset.
     */
    private BlobBuffer outputBuffer = null;

    private DrdaConnection drdaSession;

    private byte[] byteBuf = DrdaConstants2.EMPTY;
    private char[] charBuf = DrdaConstants2.DEFAULT_CHARS;
    /**
     * Number of characters read by the last load, -1 after reset.
     */
    private int charCount;
    /**
     * Converter that filled the current outputBuffer; convert compares it with ccsidConverter.
     */
    private CcsidConverter converter;

    public Ucs2StreamData(BaseConnection connection) {
        setConnection(connection);
        sqlType = 65;
        drdaSession = ((DB2ImplConnection) connection.context).session;
    }

    public void reset() {
        charCount = -1;
        outputBuffer = null;
        converter = null;
    }

    public void convert() throws SQLException {
        try {
            if (outputBuffer == null) {
                // Nothing is loaded yet, so the stream is rewound; a stream that cannot reset
                // fails here and is wrapped as an SQLException.
                stream.reset();
            } else {
                if (converter != null && converter != drdaSession.ccsidConverter) {
                    // the stream was already loaded into outputBuffer with a
                    // converter other than drdaSession.ccsidConverter; turn the
                    // buffered bytes back into a UCS-2 stream
                    BlobBuffer tempBuffer = new BlobBuffer();
                    int length = (int) outputBuffer.length();
                    if (charBuf.length < length) {
                        charBuf = new char[length];

                    }
                    if (byteBuf.length < length) {
                        byteBuf = new byte[length];
                    }
                    long sourcePos = 0;
                    long targetPos = 0;
                    // The whole buffer is read and decoded in one pass, so both scratch arrays are
                    // sized to its byte length.
                    int count = outputBuffer.read(0, byteBuf, 0, length);
                    count = converter.decode(byteBuf, 0, count, charBuf, 0);
                    // Each char is written as two bytes, high then low: 'A' (0x0041) becomes 0x00,
                    // 0x41.
                    for (int i = 0; i < count; i++) {
                        tempBuffer.writeByte(targetPos++, (byte) (charBuf[i] >>> 8));
                        tempBuffer.writeByte(targetPos++, (byte) (charBuf[i] & 0x00FF));
                    }
                    stream = tempBuffer.openStream();
                    // reset after replacing the stream clears outputBuffer and converter, so the
                    // next loadStream rereads the new stream.
                    reset();
                }
            }
        } catch (Exception e) {
            throw ((ConnectionContext) connection.context).exceptions.wrap(e);
        }
    }

    // This method is Object-specific
    @Override
    public final void setData(int clientType, Object object) throws SQLException {
        reset();
        super.setData(clientType, object);
    }

    @Override
    public void populate(BaseData source) throws SQLException {
        reset();
        super.populate(source);
    }

    public void readRowData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement) throws SQLException,
            DbUtilException {
        throw AbstractDrdaType.internalError("readRowData not yet implemented on "
                + "DB2DataUCS2InputStream");
    }

    public void readParameterData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement)
            throws SQLException, DbUtilException {
        throw AbstractDrdaType.internalError("readParameterData not yet implemented on "
                + "DB2DataUCS2InputStream");
    }

    // Not Object-specific
    public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer writer, DrdaStatement statement)
            throws SQLException, DbUtilException {
        if (!AbstractDrdaType.writeFlag(writer, nullFlag)) {
            throw AbstractDrdaType.internalError("writeParameterData not yet implemented on "
                    + "DB2DataUCS2InputStream");
        }
    }

    // Not Object-specific
    public final int getLength() throws SQLException {
        // -1 until loadStream has filled the buffer.
        if (outputBuffer == null) {
            return -1;
        }
        return (int) outputBuffer.length();
    }

    public final int loadStream(CcsidConverter converter) throws SQLException {
        if (outputBuffer == null) {
            try {
                this.converter = converter;

                outputBuffer = new BlobBuffer();
                // With unicodeConverter the bytes are stored unchanged; any other converter needs
                // the byte pairs turned into chars first.
                if (converter != drdaSession.unicodeConverter) {
                    // Chunks are at most 8191 chars, and byteBuf gets 16382 bytes, twice the chunk
                    // size, to hold each encoded chunk.
                    if (charBuf.length < 8191) {
                        charBuf = new char[8191];
                    }
                    if (byteBuf.length < 16382) {
                        byteBuf = new byte[16382];
                    }
                    long position = 0;
                    int count = 0;
                    charCount = 0;
                    boolean done = false;
                    outerloop: for (;;) {
                        innerloop: while (count < 8191) {
                            // Two reads build one char, high byte first; end of stream on a high
                            // byte ends the last chunk, which is still encoded and written.
                            int high = stream.read();
                            if (high == -1) {
                                done = true;
                                break innerloop;
                            } else {
                                int low = stream.read();
                                charBuf[count++] = (char) (high << 8 | low);
                            }
                        }
                        charCount += count;
                        count = converter.encode(charBuf, 0, count, byteBuf, 0);
                        outputBuffer.write(position, byteBuf, 0, count);
                        position += count;
                        count = 0;
                        if (done) {
                            break outerloop;
                        }
                    }
                    stream = null;

                } else {
                    // conversion will not be required on these bytes
                    outputBuffer.store(0, stream);
                    stream = null;
                    // Two bytes per char, so a 10-byte buffer gives charCount 5.
                    charCount = (int) outputBuffer.length() >> 1;
                }
            } catch (Exception e) {
                throw ((ConnectionContext) connection.context).exceptions.wrap(e);
            }
        }
        return (int) outputBuffer.length();
    }

    public final boolean isMarkSupported() {
        // Once loadStream has dropped the stream, this reports false.
        return stream != null && stream.markSupported();
    }

    // Not Object-specific
    public void setNull(boolean isNull) throws SQLException {
        if (isNull) {
            throw AbstractDrdaType.unsupportedConversion("UCS2InputStream", "null");
        }
    }

    @Override
    public final boolean matchesType(int clientType) {
        // Client type 17 is accepted besides this class's own sqlType of 65.
        return clientType == sqlType || clientType == 17;
    }
}
