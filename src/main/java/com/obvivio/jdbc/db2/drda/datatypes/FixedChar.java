/*
 * Sends Java values as a fixed-length character column: each write encodes its value with
 * lobConverter and pads it with blank bytes up to stmt.resultSetConcurrency, which serves as the
 * column length everywhere here. The blank padding lives in buffer, which isStreamable builds on
 * first need and later writes reuse. Reads take exactly the column length and decode with the
 * statement's textConverter. configure sends labeled columns and some CCSIDs to other session
 * datatypes, and writeDescriptor either writes a three-byte descriptor itself or replaces
 * stmt.dataType and lets the new type write it.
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
public class FixedChar extends PaddedType {
    private static String revisionTag = "$Revision: #2 $";

   
    /**
     * Scratch array for DoubleFormatter; it starts as DrdaConstants2.DEFAULT_CHARS, is replaced by
     * a 32-char array only when shorter, and is then reused by later calls on this instance.
     */
    private char[] doubleChars;
    
    /**
     * maxBytes is 32765 on a QAS platform and 254 elsewhere, and descriptorLength copies it;
     * lobConverter, taken from the session, encodes both values and padding.
     */
    public FixedChar(DrdaConnection session) {
	super(session, (short) 48, 452, "CHAR", Types.CHAR);
	doubleChars = DrdaConstants2.DEFAULT_CHARS;
	isCaseSensitive = true;
	variableLength = false;
	if (session.isQasPlatform()) {
	    maxBytes = 32765;
	} else {
	    maxBytes = 254;
	}
	descriptorLength = maxBytes;
	defaultFormat = session.ccsidTextCurrent;
	defaultConverter = session.ccsidCurrentConverter;
	defaultCharset = session.serverLabel;
	lobConverter = session.ccsidConverter;
    }

    /**
     * Encodes maxBytes blanks with lobConverter so the padding matches the data's encoding; if
     * encoding throws anything, buffer falls back to maxBytes raw 0x20 bytes.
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

    /**
     * Labeled columns always map to session datatype 38 whatever the CCSID; otherwise 1200 maps to
     * 54, 1208 and 1386 both map to 60, and any other CCSID keeps this instance.
     */
    @Override
    public AbstractDrdaType configure(boolean columnsLabeled, int flags, int ccsid) {

	if (columnsLabeled) {
	    return session.getDatatype(38);
	} else {
	    switch (ccsid) {
		case 1200:
		    return session.getDatatype(54);
		case 1208:
		    return session.getDatatype(60);
		case 1386:
		    return session.getDatatype(60);
		default:
		    return this;
	    }
	}
    }

    @Override
    public Db2DataAccessor createValue(DrdaStatement stmt) {
	return new DB2StringData(((ConnectionContext) session.connection).baseConnection, stmt.resultSetConcurrency);

    }

    @Override
    public final String readString(DrdaDssReader input, DrdaStatement stmt) throws DbUtilException, SQLException {
	return input.readStringWithConverter(stmt.resultSetConcurrency, stmt.textConverter);
    }

    /**
     * Example: column length 10 and a value encoding to 3 bytes give padLength 7, so 7 blank bytes
     * follow; 12 bytes give -2 and a truncation error. The check must follow the write because the
     * byte count is known only after conversion.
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

    /**
     * Ignores the length argument and reads stmt.resultSetConcurrency bytes into data at offset.
     */
    @Override
    public final int readBytes(DrdaDssReader input, DrdaStatement stmt, byte[] data, int offset, int length) throws DbUtilException, SQLException {
	return input.readBytes(data, offset, stmt.resultSetConcurrency);
    }

    /**
     * Raw bytes need no conversion, so length is checked before anything is written and padLength
     * cannot go negative; a value of exactly the column length gets no padding.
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

    @Override
    public final int readChars(DrdaDssReader input, DrdaStatement stmt, char[] data, int offset, int length) throws DbUtilException, SQLException {
	return input.readChars(data, offset, stmt.resultSetConcurrency, stmt.textConverter);
    }

    @Override
    public final void writeChars(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, char[] value, int offset, int length) throws DbUtilException, SQLException {
	// This check counts chars before conversion. Padding is then computed from the converted byte
	// count: a negative one (more bytes than the column length) raises the send-length error.
	if (length > stmt.resultSetConcurrency) {
	    throw truncationException();
	} else {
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
     * Columns shorter than 5 get one letter, since the word false has five: with length 4, true
     * goes out as t plus 3 pad bytes.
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
	    if ( doubleChars.length < 32 )
		doubleChars = new char[32];
	    writeString(request, output, stmt, DoubleFormatter.format(value, doubleChars));
	}
    }

    @Override
    public final void writeDecimal(DrdaRequest2 request, DrdaOutputBuffer output, DrdaStatement stmt, BigDecimal value) throws SQLException, DbUtilException {
	writeString(request, output, stmt, value.toString());
    }

    /**
     * Returns false after writing three bytes at offset itself, or true after replacing
     * stmt.dataType with a type that wrote them. With nullable false no checks run. Byte 0 is
     * sqlType when nullable is true or the statement is unprepared, otherwise sqlType plus 1.
     */
    @Override
    public final boolean writeDescriptor(DrdaRequest2 request, DrdaStatement stmt, Db2DataAccessor accessor, byte[] generated, int offset, boolean nullable) throws DbUtilException, SQLException {
	int length;
	boolean dataInvalid = false;
	if (nullable) {
	    // With the session cache enabled, every nullable value goes to datatype 51 without the
	    // accessor being read.
	    if (session.cacheEnabled) {
		dataInvalid = true;
	    } else if (accessor == null || accessor.isNull()) {
		dataInvalid = true;
	    } else {
		length = accessor.getLength();
		// A length of -1 is not yet known: a markable stream on a non-local request with package
		// support switches to datatype 203, which is initialized and writes the descriptor;
		// otherwise the stream is loaded through lobConverter to learn its byte count.
		if (length == -1) {
		    if (session.supportsPackages && accessor.isMarkSupported() && (!(request instanceof DrdaLocalRequest))) {
			stmt.dataType = ((DrdaProtocolBase) request).connection.getDatatype(203);
			stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
			stmt.dataType.writeDescriptor(request, stmt, accessor, generated, offset, nullable);
			return true;
		    } else {
			length = accessor.loadStream(lobConverter);
		    }
		}
		// Only 1 to column-length bytes stay here: with column length 10, both 0 and 11 bytes go
		// to datatype 51.
		dataInvalid = (length < 1 || length > stmt.resultSetConcurrency);
	    }
	}
	if (dataInvalid) {
	    stmt.dataType = ((DrdaProtocolBase) request).connection.getDatatype(51);
	    stmt.dataType.writeDescriptor(request, stmt, accessor, generated, offset, nullable);
	    return true;
	} else {
	    // The type byte gets +1 only with null indicators on and a prepared statement. The column
	    // length follows in two bytes, high byte first.
	    generated[offset] = (byte) (stmt.dataType.sqlType + ((nullable || !stmt.isPrepared ) ? 0 : 1));
	    // Example: column length 300 gives bytes 0x01 and 0x2C; only the low 16 bits of the length
	    // are kept.
	    generated[offset + 1] = (byte) (stmt.resultSetConcurrency >> 8 & 255);
	    generated[offset + 2] = (byte) stmt.resultSetConcurrency;
	}
	return false;
    }

}
