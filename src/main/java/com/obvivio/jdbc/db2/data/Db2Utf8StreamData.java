package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteDecoder;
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
import com.obvivio.jdbc.db2base.AbstractStreamData;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.sql.SQLException;

/**
 * A utility class that handles the "LOAD" field life cycle state and differentiates it from
 * other "read from DB" or "write to DB" scenarios.
 *
 */
public class Db2Utf8StreamData extends AbstractStreamData implements Db2DataAccessor {

    private static String revision = "$Revision: #1 $"; // NOI18N

    /**
     * Buffer holding the loaded data.
     */
    private BlobBuffer buffer = null;

    /**
     * Connection supplying the default converter, the ccsid converter compared in convert(), and
     * the error factory.
     */
    private DrdaConnection drdaConnection;

    /**
     * Both scratch arrays start as the DrdaConstants2 defaults and are only ever replaced by
     * larger arrays, never shrunk.
     */
    private byte[] byteBuffer = DrdaConstants2.EMPTY;
    private char[] charBuffer = DrdaConstants2.DEFAULT_CHARS;
    /**
     * Set to -1 by reset() and by a load without conversion; a converting load adds each chunk's
     * decoded character count to it.
     */
    private int charCount;
    private CcsidConverter defaultCodec;
    private CcsidConverter codec;
    
    /**
     * Constructor and initialiser for the class.
     * 
     * @param connection the connection to bind the response to.
     */
    public Db2Utf8StreamData(BaseConnection connection) {
        setConnection(connection);
        sqlType = 64;
        drdaConnection = ((DB2ImplConnection)connection.context).session;
        defaultCodec = drdaConnection.utf8Converter;
    }
 
    /**
     * Drops the loaded state so the next loadStream reads the stream again and convert() takes the
     * rewind path.
     */
    public void reset(){
    	charCount = -1;
        buffer = null;
        codec = null;
    }
    
    /**
     * With nothing loaded, rewinds the stream. With data loaded under a codec other than the
     * connection's ccsid converter, it re-encodes that data into a new stream and clears the
     * loaded state. Otherwise it leaves everything as is.
     */
    public void convert() throws SQLException{
        try {
            if (buffer == null) {
                // Reset the stream so it can be read.
                stream.reset();
            } else if (codec != null && codec != drdaConnection.ccsidConverter) {
                // At this point, stream is just a temp var.
                // The buffer is the real data.
                BlobBuffer newBuffer = new BlobBuffer();
                
                int charBufferLength;
                int numBytes;
                int numChars;

                int loopI = 0;
                
                long writeIndex = 0L;

                // The whole buffer is converted in one pass, so the char array grows to its byte
                // length and the byte array to that many chars at the default codec's widest
                // encoding; the int cast assumes the loaded data fits an int.
                charBufferLength = (int)buffer.length();
                if (charBuffer.length < charBufferLength){
                    charBuffer = new char[charBufferLength];
                }
                if (byteBuffer.length < charBufferLength * defaultCodec.maxBytesPerChar()){
                    byteBuffer = new byte[charBufferLength * defaultCodec.maxBytesPerChar()];
                    
                }
                	
                // Decode the loaded bytes with the load codec and re-encode them with the default codec.
                numBytes = buffer.read( writeIndex, byteBuffer, 0, charBufferLength);
                numChars = codec.decode( byteBuffer, 0, numBytes, charBuffer, 0);
                numBytes = defaultCodec.encode( charBuffer, 0, numChars, byteBuffer, 0);
// loopI is 0 here, so the converted bytes start at offset 0 of the new buffer.
newBuffer.write( loopI, byteBuffer, 0, numBytes);

                // The stream must be replaced before reset(), which discards the buffer and codec
                // this conversion read from.
                super.stream = newBuffer.openStream();

                // Get rid of the buffer.
                reset();
            }
        } catch (Exception ex) {
            // Any failure, including I/O from the buffer or converters, reaches the caller as the
            // connection's SQLException.
            throw ((ConnectionContext) this.connection.context).exceptions.wrap(ex);
        }
    }

    /**
     * Clears the loaded state before setting the value.
     * 
     * @param value
     */
    @Override
    public final void setData(int type, Object value) throws SQLException {
        reset();
        super.setData(type, value);
    }
    
    /**
     * Clears the loaded state before taking the value of another data object.
     */
    @Override
    public void populate(BaseData source) throws SQLException {
        reset();
        super.populate(source);
    }
    
    /**
     * Not supported for this type.
     */
    public void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        throw AbstractDrdaType.internalError("readRowData not yet implemented on DB2DataUTF8InputStream"); // NOI18N
    }

    /**
     * Not supported for this type.
     */
    public void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        throw AbstractDrdaType.internalError("readParameterData not yet implemented on DB2DataUTF8InputStream"); // NOI18N
    }

    /**
     * Writes the null flag; writing a non-null value is not supported.
     */
    public final void writeParameterData(DrdaRequest2 drdaRequest, DrdaOutputBuffer buffer, DrdaStatement statement) throws SQLException, DbUtilException {
        // Assume null flag has been previously set
        if (!AbstractDrdaType.writeFlag(buffer, super.nullFlag)) {
            throw AbstractDrdaType.internalError("writeParameterData not yet implemented on DB2DataUTF8InputStream"); // NOI18N
        }
    }

    /**
     * Returns the length of the loaded data, or -1 if nothing has been loaded.
     */
    public final int getLength() throws SQLException  {
        if (buffer == null) {
            return -1;
        } else {
            return (int)buffer.length();
        }
    }
      
    
    /**
     * Loads the whole stream into the buffer, converting it with the given codec when it differs
     * from the default one, and returns the loaded length.
     */
    public final int loadStream(CcsidConverter codec) throws SQLException {
        // Loads only once; later calls return the cached length until reset() clears the buffer.
        if (buffer == null) {
            try {
            	this.codec = codec;
                buffer = new BlobBuffer();
                // Converters are compared by identity, so only the connection's own default
                // instance skips conversion.
                if( codec != defaultCodec){
                	// Works in chunks of up to 8191 bytes. A character split between two chunks is
                	// held by the decoder and decoded with the next chunk, so a chunk can give 8192
                	// chars (a four-byte one completed, then 8190 one-byte ones). The byte array holds
                	// 8192 characters at the target's widest encoding, e.g. 3 bytes per char gives
                	// 24576 bytes.
                	if( charBuffer.length < 8192){
                		charBuffer = new char[8192];
                	}
                	int byteLength = codec.maxBytesPerChar() * 8192;
                	if( byteBuffer.length < byteLength){
                		byteBuffer = new byte[byteLength];
                	}
                	ByteDecoder decoder = defaultCodec.newDecoder();
                	long writeIndex = 0L;
                	for( ;;){
                		int numBytes = super.stream.read( byteBuffer, 0, 8191);
                		if( numBytes == -1){
                			break;
                		}
                		int numChars = decoder.decode( byteBuffer, 0, numBytes, charBuffer, 0, 8192, false);
                		charCount += numChars;
                		numBytes = codec.encode( charBuffer, 0, numChars, byteBuffer, 0);
                        buffer.write(writeIndex, byteBuffer, 0, numBytes);
                        // Advancing by the bytes written keeps the chunks contiguous in the
                        // buffer.
                        writeIndex += numBytes;
                	}
                	defaultCodec.releaseDecoder(decoder);
                	// The buffer now owns the data, and with no stream isMarkSupported() reports
                	// false.
                	super.stream = null;
                } else {
	                // Same codec: the raw bytes are copied unchanged from offset 0.
	                buffer.store(0L, super.stream);
	                super.stream = null;
	                charCount = -1;
                }
                return (int)buffer.length();
            } catch (Exception ex) {
                throw ((ConnectionContext) this.connection.context).exceptions.wrap(ex);
            }
        } else {
            return (int)buffer.length();
        }
    }
    

    /**
     * Whether the underlying stream supports mark/reset.
     */
    public final boolean isMarkSupported() {
        // False once loadStream has moved the data into the buffer and cleared the stream.
        return super.stream != null && super.stream.markSupported();
    }

    /**
     * Only a non-null value is accepted; setNull(true) always throws.
     */
    public void setNull(boolean isNull) throws SQLException {
        if (isNull) {
            throw AbstractDrdaType.unsupportedConversion("UTF8InputStream", "null"); // NOI18N
        }
    }
    
    @Override
    public final boolean matchesType(int type) {    	
        // Besides its own sqlType, type code 16 also matches.
        return type == sqlType || type == 16;
    }
}
