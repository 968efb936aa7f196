/*
 * Handles VARCHAR FOR BIT DATA, each value sent as a two-byte length followed by up to 32767
 * bytes, in one of two modes fixed by the constructor. With no user CCSID converter the column is
 * binary: numbers and booleans are written as fixed-width bytes through byteBuffer, and string
 * reads and writes throw a conversion error. With a converter the column reports CHAR, and every
 * value is written as converted text. As in the other variable-length types, writeDescriptor hands
 * a parameter to datatype 201 when a stream is unsized or too long.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2BinaryData;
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
import com.obvivio.jdbc.db2base.DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class VarCharForBitDataType extends AbstractVarLengthType {
	
	private static String revision = "$Revision: #1 $";
	
	public VarCharForBitDataType(DrdaConnection session) {
		super(session, (short) 40, 448,
				"VARCHAR FOR BIT DATA", Types.VARBINARY);
		variableLength = false;
		
		// isQasPlatform is tested before isLuw, so it decides the descriptor length if both are
		// true.
		if (session.isQasPlatform()) {
			descriptorLength = 32704;
		}
		else if (session.isLuw()) {
			descriptorLength = 32700;
		}
		else {
			descriptorLength = 32672;
		}
		maxBytes = 32767;
		defaultFormat = session.userCcsidText;
		defaultConverter = session.userCcsidConverter;
		defaultCharset = session.userCcsidText;
		lobConverter = session.userCcsidConverter;
		// Both binary mode and the CHAR JDBC type follow from whether the user converter exists;
		// createValue and every write method below branch on the same condition.
		isBinary = defaultConverter == null;
		if (isBinary == false) {
			jdbcType = Types.CHAR;
		}
		// Eight bytes fit the widest fixed value (long or double); readBoolean may grow the
		// buffer later.
		byteBuffer = new byte[8];
	}
	
	@Override
	public final void initDescriptor(DrdaStatement statement, int length, int precision, int scale, long dataLength) {
		statement.resultSetConcurrency = length;
		statement.sendOffset = length;
		statement.resultSetType = 0;
		statement.sendLength = 0;
		// The declared length is kept in resultSetConcurrency; createValue sizes the value holder
		// with it, and writeBoolean uses it to pick a short or long spelling.
		statement.sqlStatementIndex = length << 1;
	}
	
	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		if (defaultConverter == null) {
			return new DB2BinaryData(((ConnectionContext) session.connection).baseConnection, statement.resultSetConcurrency);
		}
		return new DB2StringData(((ConnectionContext) session.connection).baseConnection, statement.resultSetConcurrency);
	}
	
	@Override
	public final boolean readBoolean(DrdaDssReader in, DrdaStatement statement) throws SQLException, DbUtilException {
		int length = in.readShort();
		byte [] buffer;
		int position;
		
		// When the whole value is already in the reader's current buffer, it is scanned in place
		// and the reader is advanced past it, which avoids a copy. Otherwise it is copied into
		// byteBuffer, which grows to fit.
		if (in.getAvailableBytes() >= length) {
			buffer = in.getCurrentBuffer();
			position = in.getCurrentPosition();
			in.advance(length);
		}
		else {
			if (byteBuffer.length < length) {
				byteBuffer = new byte[length];
			}
			buffer = byteBuffer;
			in.readBytes(buffer, 0, length);
			position = 0;
		}
		
		for (int i = 0; i < length; i++) {
			if (buffer[position+i] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final int readBytes(DrdaDssReader in, DrdaStatement statement, byte[] bytes, int offset, int length)
			throws DbUtilException, SQLException
	{
		int byteCount = in.readShort();
		in.readBytes(bytes, offset, byteCount);
		return byteCount;
	}
	
	@Override
	public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement,
			byte[] bytes, int offset, int length) throws DbUtilException, SQLException
	{
		if (length > maxBytes) {
			throw truncationException();
		}
		out.writeShort(length);
		out.writeBytesRange(bytes, offset, length);
	}
	
	private char[] doubleChars = DrdaConstants2.DEFAULT_CHARS;
	
	@Override
	public final int readChars(DrdaDssReader in, DrdaStatement statement, char[] buffer, int offset, int maxLength)
			throws DbUtilException, SQLException
	{
		// maxLength is ignored; the prefix decides how much is decoded with the statement's
		// textConverter.
		int length = in.readShort();
		return in.readChars(buffer, offset, length, statement.textConverter);
	}
	
	@Override
	public final void writeChars(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement,
			char[] chars, int start, int length) throws DbUtilException, SQLException
	{
		// The byte length is known only after conversion. So a 0 placeholder is written first and
		// the chars are converted. The position is then rewound to patch the prefix with the
		// returned count and moved forward by that count past the data.
		int savedPosition = out.position;
		
		out.writeShort(0);
		
		int end = out.writeCharsWithConverter(chars, start, length, lobConverter);
		
		// The limit applies to the converted count, not to the number of chars passed in.
		if (end > maxBytes) {
			throw truncationException();
		}
		
		out.position = savedPosition;
		out.writeShortNoCount(end);
		out.position += end;
	}
	
	@Override
	public final String readString(DrdaDssReader in, DrdaStatement statement) throws DbUtilException, SQLException {
		// Reading a string requires a text converter; without one this throws a conversion error.
		if (statement.textConverter == null) {
			throw conversionException();
		}
		int length = in.readShort();
		return in.readStringWithConverter(length, statement.textConverter);
	}
	
	@Override
	public final void writeString(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, String value)
			throws SQLException, DbUtilException
	{
		// With no lobConverter, strings cannot be written; this also stops writeDecimal and any
		// other caller of writeString.
		if (lobConverter == null) {
			throw conversionException();
		}
		
		int savedPosition = out.position;
		
		out.writeShort(0);
		
		int end = out.writeStringWithConverter(value, lobConverter);
		
		if (end > maxBytes) {
			throw truncationException();
		}
		
		out.position = savedPosition;
		out.writeShortNoCount(end);
		out.position += end;
	}
	
	@Override
	public final void writeBoolean(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, boolean value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int length = writeBoolean(value, byteBuffer, 0, 1);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else if (source.resultSetConcurrency < 5) {
			writeString(request, out, source, value ? "t" : "f");
		}
		else {
			writeString(request, out, source, Boolean.toString(value));
		}
	}
	
	/**
	 * Shared scratch for the fixed-width binary encodings of up to 8 bytes and for readBoolean's
	 * fallback copy; it belongs to this type instance and is reused across calls.
	 */
	private byte [] byteBuffer;
	
	@Override
	public final void writeByte(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, byte value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			// In binary mode the inherited encoder writes the value into byteBuffer (1 byte here,
			// then 2, 4, 4 and 8 in the methods below), and writeBytes sends it with its length
			// prefix. In text mode the decimal string is sent.
			int length = writeByte(value, byteBuffer, 0, 1);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else {
			writeString(request, out, source, Byte.toString(value));
		}
	}
	
	@Override
	public final void writeShort(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, short value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int length = writeShort(value, byteBuffer, 0, 2);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else {
			writeString(request, out, source, Short.toString(value));
		}
	}
	
	@Override
	public final void writeInt(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, int value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int length = writeInt(value, byteBuffer, 0, 4);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else {
			writeString(request, out, source, Integer.toString(value));
		}
	}
	
	@Override
	public final void writeLong(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, long value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int length = writeLong(value, byteBuffer, 0, 8);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else {
			writeString(request, out, source, Long.toString(value));
		}
	}
	
	@Override
	public final void writeFloat(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, float value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int length = writeFloat(value, byteBuffer, 0, 4);
			writeBytes(request, out, source, byteBuffer, 0, length);
		}
		else {
			writeString(request, out, source, Float.toString(value));
		}
	}
	
	@Override
	public final void writeDouble(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, double value)
			throws SQLException, DbUtilException
	{
		if (lobConverter == null) {
			int l = writeDouble(value, byteBuffer, 0, 8);
			writeBytes(request, out, source, byteBuffer, 0, l);
		}
		else if (session.supportsFloatingPoint) {
			writeString(request, out, source, Double.toString(value));
		}
		else {
			// DoubleFormatter is given at least 32 chars; the buffer grows once and is then
			// reused.
			if (doubleChars.length < 32) {
				doubleChars = new char[32];
			}
			writeString(request, out, source, DoubleFormatter.format(value, doubleChars));
		}
	}
	
	@Override
	public final void writeDecimal(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement source, BigDecimal data)
			throws SQLException, DbUtilException
	{
		// Always sent as text, even in binary mode, where writeString then throws a conversion
		// error. BigDecimal.toString can use exponent notation such as 1E+3.
		writeString(request, out, source, data.toString());
	}
	
	@Override
	public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement statement, Db2DataAccessor data, byte[] buffer,
			int position, boolean typePreamble) throws DbUtilException, SQLException {
		
		if (typePreamble && data != null && data.isNull() == false) {
			int length = data.getLength();
			boolean useBlob = false;
			
			if (length == -1) {
				
				if (session.sendStreamAsBlob && data.isMarkSupported() && request instanceof DrdaLocalRequest == false) {
					useBlob = true;
				}
				else {
					// loadStream receives lobConverter here, which is null in binary mode.
					length = data.loadStream(lobConverter);
				}
			}

			// Unsized stream or too long for this type: send as a BLOB instead.
			if (useBlob || length > maxBytes) {
				
				request.useLob = true;
				statement.dataType = ((DrdaProtocolBase) request).connection.getDatatype(201);
				statement.dataType.initDescriptor(statement, statement.dataType.descriptorLength, 0, 0, length);
				statement.dataType.writeDescriptor(request, statement, data, buffer, position, typePreamble);
				
				return true;
			}
		}
	
		// The type byte gets +1 only for a non-nullable column on a prepared statement; the next
		// two bytes hold the descriptor length, big-endian.
		buffer[position] = (byte)(statement.dataType.sqlType
				+ (nullable || statement.isPrepared == false ? 0 : 1));
		buffer[position + 1] = (byte)((statement.dataType.descriptorLength >> 8) & 0xFF);
		buffer[position + 2] = (byte)(statement.dataType.descriptorLength & 0xFF);
		
		return false;
	}
	
}
