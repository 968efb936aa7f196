/*
 * Writes Java values as a fixed-length character column encoded with the session's utf8
 * converters: each write encodes with lobConverter and pads with blank bytes up to
 * stmt.resultSetConcurrency, the column length. The padding lives in buffer, built on first need
 * by isStreamable and reused afterwards. Reads take exactly the column length and decode with the
 * statement's textConverter. configure redirects labeled columns and two CCSIDs to other session
 * datatypes, and writeDescriptor writes a three-byte descriptor or hands off to datatype 207 or 63
 * by replacing stmt.dataType.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2StringData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * Fixed-length CHAR type, blank-padded to the column length.
 */
    
public class NullableFixedChar extends PaddedType {
    private static String revisionTag = "$Revision: #2 $";

    /**
     * Scratch array for DoubleFormatter, replaced by a 32-char array only when shorter and shared
     * by later calls on this instance.
     */
    private char[] doubleChars;
    
    /**
     * maxBytes is 32765 on a QAS platform and 254 elsewhere, with descriptorLength matching it;
     * all four converter and charset fields come from the session's utf8 settings.
     */
    public NullableFixedChar(DrdaConnection session) {
	super(session, (short) 60, 452, "CHAR", Types.CHAR);
	doubleChars = DrdaConstants2.DEFAULT_CHARS;
	isCaseSensitive = true;
	variableLength = false;
	if (session.isQasPlatform()) {
	    maxBytes = 32765;
	} else {
	    maxBytes = 254;
	}
	descriptorLength = maxBytes;
	defaultFormat = session.utf8CcsidText;
	defaultConverter = session.utf8CcsidConverter;
	defaultCharset = session.utf8CcsidTextCopy;
	lobConverter = session.utf8Converter;
    }
    
    /**
     * Padding is encoded by lobConverter so it matches the data; any failure leaves maxBytes raw
     * 0x20 bytes instead.
     */
    @Override
    protected void isStreamable() {
	try {
	    char[] blanks = new char[maxBytes];
	    Arrays.fill(blanks, ' ');
	    buffer = lobConverter.encode(blanks, 0, maxBytes); 
	} catch (Exception ex) {
	    buffer = new byte[maxBytes];
	    Arrays.fill(buffer, (byte) ' ');
	}	
    }
    
    @Override
    public Db2DataAccessor createValue(DrdaStatement stmt) {
	return new DB2StringData(((ConnectionContext) session.connection).baseConnection, stmt.resultSetConcurrency);
    }

    /**
     * Labeled columns go to datatype 38 before the CCSID is looked at; 1200 and 1386 go to 54; any
     * other CCSID, 1208 included, keeps this instance.
     */
    @Override
    public AbstractDrdaType configure(boolean columnsLabeled, int flags, int ccsid) {
	if (columnsLabeled) {
	    return session.getDatatype(38);
	} else if (ccsid == 1200 || ccsid == 1386) {
	    return session.getDatatype(54);
	}
	return this;
    }

    @Override
    public final String readString(DrdaDssReader input, DrdaStatement stmt) throws DbUtilException, SQLException {
	return input.readStringWithConverter(stmt.resultSetConcurrency, stmt.textConverter);
    }

    /**
     * Example: column length 6 and a value encoding to 4 bytes send 2 pad bytes; 8 bytes raise a
     * truncation error after the data is written, since the byte count is known only after
     * conversion.
     */
    @Override
    public final void writeString(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, String value) throws DbUtilException, SQLException {
	int dataLength = output.writeStringWithConverter(value, lobConverter);

	int padLength = stmt.resultSetConcurrency - dataLength;

	if (padLength < 0) {
	    throw truncationException();
	} else if (padLength > 0) {
	    if (buffer == null) {
		this.isStreamable();
	    }
	    output.writeBytesRange(buffer, 0, padLength);
	}
    }

    @Override
    public final int readChars(DrdaDssReader input, DrdaStatement stmt, char[] data, int offset, int length) throws DbUtilException, SQLException {
	return input.readChars(data, offset, stmt.resultSetConcurrency, stmt.textConverter);
    }

    /**
     * Only the converted byte count is checked, so 3 chars encoding to 6 bytes fit a column of 6
     * exactly with no padding.
     */
    @Override
    public final void writeChars(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, char[] value, int offset, int length) throws DbUtilException, SQLException {
	int dataLength = output.writeCharsWithConverter(value, offset, length, lobConverter);

	int padLength = stmt.resultSetConcurrency - dataLength;

	if (padLength < 0) {
	    throw truncationException();
	} else if (padLength > 0) {
	    if (buffer == null) {
		this.isStreamable();
	    }
	    output.writeBytesRange(buffer, 0, padLength);
	}
    }

    /**
     * Ignores the length argument and reads stmt.resultSetConcurrency bytes into data at offset.
     */
    @Override
    public final int readBytes(DrdaDssReader input, DrdaStatement stmt, byte[] data, int offset, int length) throws DbUtilException, SQLException {
	return input.readBytes(data, offset, stmt.resultSetConcurrency);
    }

    /**
     * Raw bytes need no conversion, so length is checked before writing and padLength cannot go
     * negative.
     */
    @Override
    public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, byte[] data, int offset, int length) throws DbUtilException, SQLException {
	if (length > stmt.resultSetConcurrency) {
	    throw truncationException();
	} else {
	    output.writeBytesRange(data, offset, length);
	    int padLength = stmt.resultSetConcurrency - length;
	    if (padLength > 0) {
		if (buffer == null) {
		    this.isStreamable();
		}
		output.writeBytesRange(buffer, 0, padLength);
	    }
	}
    }

    /**
     * Sends the first ten characters of the value's text form; a shorter text makes substring
     * throw StringIndexOutOfBoundsException.
     */
    @Override
    public final void writeDate(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, DateTimeValue value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, value.toString().substring(0, 10));
    }

    @Override
    public final void writeTruncatedObject(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, DateTimeValue value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, value.toTime().toString());
    }

    @Override
    public final void writeObjectLength(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, DateTimeValue value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, value.toString());
    }
	
    /**
     * Columns shorter than 5 get one letter, since false has five: length 1 sends just t or f with
     * no padding.
     */
    @Override
    public final void writeBoolean(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, boolean value) throws SQLException, DbUtilException {
	if (stmt.resultSetConcurrency < 5) {
	    writeString(request, output, stmt, value ? "t" : "f");
	} else {
	    writeString(request, output, stmt, Boolean.toString(value));
	}
    }

    @Override
    public final void writeByte(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, byte value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, Byte.toString(value));
    }

    @Override
    public final void writeShort(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, short value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, Short.toString(value));
    }

    @Override
    public final void writeInt(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, int value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, Integer.toString(value));
    }

    @Override
    public final void writeLong(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, long value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, Long.toString(value));
    }

    @Override
    public final void writeFloat(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, float value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, Float.toString(value));
    }

    /**
     * With session floating-point support the standard Double.toString text is sent; otherwise
     * DoubleFormatter fills the shared doubleChars array.
     */
    @Override
    public final void writeDouble(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, double value) throws SQLException, DbUtilException {
	if (session.supportsFloatingPoint) {
	    writeString(request, output, stmt, Double.toString(value));
	} else {
	    if (doubleChars.length < 32) {
		doubleChars = new char[32];
	    }
	    writeString(request, output, stmt, DoubleFormatter.format(value, doubleChars));
	}
    }

    @Override
    public final void writeDecimal(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, BigDecimal value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, value.toString());
    }

    /**
     * Returns false after writing three bytes itself, or true after stmt.dataType was replaced and
     * the new type wrote them. With nullable false no checks run. Byte 0 gains 1 only when
     * nullable is false and the statement is prepared.
     */
    @Override
    public final boolean writeDescriptor(DrdaRequest2 request, DrdaStatement stmt, Db2DataAccessor accessor, byte[] generated, int offset, boolean nullable) throws DbUtilException, SQLException {
	int length;
	boolean dataInvalid = false;
	if (nullable) {
	    // With the session cache enabled, every nullable value goes to datatype 63 without the
	    // accessor being read.
	    if (session.cacheEnabled) {
		dataInvalid = true;
	    } else if (accessor == null || accessor.isNull()) {
		dataInvalid = true;
	    } else {
		length = accessor.getLength();
		// A length of -1 is not yet known: a markable stream on a non-local request with package
		// support switches to datatype 207; otherwise the stream is loaded through lobConverter to
		// learn its byte count.
		if (length == -1) {
		    if (session.supportsPackages && accessor.isMarkSupported() && (!(request instanceof DrdaLocalRequest))) {
			stmt.dataType = ((DrdaProtocolBase) request).connection.getDatatype(207);
			stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
			stmt.dataType.writeDescriptor(request, stmt, accessor, generated, offset, nullable);
			return true;
		    } else {
			length = accessor.loadStream(lobConverter);
		    }
		}
		// Only 1 to column-length bytes stay here: with column length 4, a 5-byte or empty value
		// goes to datatype 63.
		dataInvalid = (length < 1 || length > stmt.resultSetConcurrency);
	    }
	}
	if (dataInvalid) {
	    stmt.dataType = ((DrdaProtocolBase) request).connection.getDatatype(63);
	    stmt.dataType.writeDescriptor(request, stmt, accessor, generated, offset, nullable);
	    return true;
	} else {
	    // Byte 0 is the SQL type, plus 1 only when null indicators are on and the statement is
	    // prepared. Bytes 1 and 2 are the length, high byte first, e.g. 10 gives 00 0A.
	    generated[offset] = (byte) (stmt.dataType.sqlType + ((nullable || !stmt.isPrepared) ? 0 : 1));
	    generated[offset + 1] = (byte) (stmt.resultSetConcurrency >> 8 & 255);
	    generated[offset + 2] = (byte) stmt.resultSetConcurrency;
	}
	return false;
    }

}
