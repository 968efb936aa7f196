/*
 * Sends character data as a streamed large object with sqlType 206, using the session's utf8
 * converters. writeString passes the value to setBinaryValue on LUW or setStringValue elsewhere,
 * then writeValue sends a length prefix and, for a non-empty value, hands stmt.streamHandle to the
 * request for streaming.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;

public class LongVarBinary extends ClobType {
    private static String revisionTag = "$Revision: #2 $";

    /**
     * Encoding scratch for writeString; it grows to maxBytesPerChar times the string length and
     * never shrinks.
     */
    private byte[] byteBuffer;
    
    public LongVarBinary(DrdaConnection con) {
	super(con);
	byteBuffer = DrdaConstants2.EMPTY;
	super.sqlType = 206;
	defaultFormat = session.utf8CcsidText;
	defaultConverter = session.utf8CcsidConverter;
	defaultCharset = session.utf8CcsidTextCopy;
	lobConverter = session.utf8Converter;
    }
    
    /**
     * CCSIDs 1200 and 13488 map to session datatype 204; all others keep this instance.
     */
    @Override
    public AbstractDrdaType configure(boolean columnsLabeled, int flags, int ccsid) {
	if (ccsid == 1200 || ccsid == 13488){
	    return session.getDatatype(204);
	}
	return this;
    }
    
    /**
     * Always returns false after writing sqlType, plus 1 only when this type's own nullable field
     * is false and the statement is prepared, then descriptorLength high byte first. On an LUW
     * server of major version 8 or lower, a non-null value's stream is loaded first.
     */
    @Override
    public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement stmt, Db2DataAccessor accessor, byte[] generated, int offset, boolean nullable) throws DbUtilException, SQLException {
	int length;
	if (session.serverVersionMajor <= 8 && session.isLuw()) {
	    length = -1;
	    if (accessor != null && !accessor.isNull()) {
		length = accessor.loadStream(lobConverter);
	    }
	} 
	generated[offset + 0] = (byte) (stmt.dataType.sqlType + (( this.nullable || !stmt.isPrepared) ? 0 : 1));
	generated[offset + 1] = (byte) ((stmt.dataType.descriptorLength >> 8) & 255);
	generated[offset + 2] = (byte) (stmt.dataType.descriptorLength & 255);
	return false;
    }
	
    /**
     * A zero length sends only the prefix; any other sets stmt.streamHandle and asks the request
     * to stream it. Off LUW the 8-byte prefix is only 0 or -1; the 4-byte prefix keeps the low 32
     * bits of the length.
     */
    @Override
    public void writeValue(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, LobDataAccessor accessor) throws SQLException, DbUtilException {
	long length = accessor.getLongValue();
	// length 32777: a marker byte followed by an 8-byte length
	if (stmt.resultSetConcurrency == 32777) {
	    ((DrdaProtocolBase) request).writer.writeByte(2);
	    if (session.isLuw()) {
		((DrdaProtocolBase) request).writer.writeLong(length);
	    } else {
		((DrdaProtocolBase) request).writer.writeLong((length == 0) ? 0 : -1);
	    }
	    if (length != 0) {
		stmt.streamHandle = accessor;
		request.processStreamed(stmt);
	    }
	} else {
	    ((DrdaProtocolBase) request).writer.writeInt((int) length);
	    if (length != 0) {
		stmt.streamHandle = accessor;
		request.processStreamed(stmt);
	    }
	}
    }
    
    @Override
    public final void writeString(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, String value) throws SQLException, DbUtilException {
	if (session.isLuw()) {
	    // Example: if the converter reports 3 bytes per char, a 10-char string needs 30 bytes.
	    if (byteBuffer.length < lobConverter.maxBytesPerChar() * value.length()) {
		byteBuffer = new byte[lobConverter.maxBytesPerChar() * value.length()];
	    }
	    int dataLength = lobConverter.encode(value, byteBuffer, 0);
	    setBinaryValue(stmt, byteBuffer, 0, dataLength);
	} else {
	    setStringValue(stmt, value);
	}
	writeValue(request, output, stmt, stmt.streamHandle);
    }

}
