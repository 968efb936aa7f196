/*
 * Converts Java values to and from DECFLOAT fields (sqlType 0xBA). initDescriptor stores the field
 * length in the statement's resultSetConcurrency, and the readers later use it as their byte
 * count. All boolean and numeric readers decode through readDecimal and narrow with BigDecimal's
 * conversion methods. The boolean and integer writers, and most float and double values, build a
 * BigDecimal and pass it to writeDecimal, which encodes straight into the output buffer with the
 * session's typeIndexMapper. Float and double infinities and NaN skip BigDecimal and write one of
 * three fixed 16-byte patterns.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class DecFloatType extends PaddedType {

	private static String revision = "$Revision: #1 $";

	/**
	 * This scratch array is shared by all calls on the instance and only ever grows. It is used
	 * when the stream cannot supply the whole value from its current buffer.
	 */
	private byte[] buffer = DrdaConstants2.EMPTY;
	
	/**
	 * These patterns are copied verbatim by writeFloat and writeDouble. They are 16 bytes whatever
	 * length the descriptor holds.
	 */
	static final byte[] positiveInfinity = {120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final byte[] negativeInfinity = {-8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final byte[] nan = {124, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public DecFloatType(DrdaConnection aConnection) {
		super(aConnection, (short) 0xBA, 0x3E4, "DECFLOAT", Types.DECIMAL);
		maxBytes = 16;
		// With the descriptor length equal to maxBytes, a fresh type describes a 16-byte field.
		descriptorLength = maxBytes;
 	}
 		
	@Override
	public final void initDescriptor(DrdaStatement aStatement, int aSqlLength, int aSqlPrecision, int aSqlScale, long aLAF) {
		// A 16-byte length sets sendOffset 34 and sqlStatementIndex 43. Every other length gets 16
		// and 23.
		if (aSqlLength == 16) {
			aStatement.sendOffset = 34;
			aStatement.sqlStatementIndex = 43;
		} else {
			aStatement.sendOffset = 16;
			aStatement.sqlStatementIndex = 23;
		}
		// The length stored here is the number of bytes readDecimal and readString consume for
		// each value.
		aStatement.resultSetConcurrency = aSqlLength;
		aStatement.resultSetType = 0;
		aStatement.sendLength = 0;
	}

	@Override
	public Db2DataAccessor createValue(DrdaStatement aStatement) {
		return new DecimalData(((ConnectionContext)session.connection).baseConnection);
	}

	@Override
	public final int readBytes(DrdaDssReader aStream, DrdaStatement aStatement, byte[] aBytes, int aIndex, int aLength) throws DbUtilException, SQLException {
		// The bytes are copied as they are, without decoding.
		return aStream.readBytes(aBytes, aIndex, aLength);
	}

	@Override
	public final void writeBytes(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, byte[] aBytes, int aIndex, int aLength) throws DbUtilException, SQLException {
		aBuffer.writeBytesRange(aBytes, aIndex, aLength);
	}	
	
	@Override
	public final boolean readBoolean(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// The test uses longValue, so the fraction is cut off first: 0.5 reads as false and 1.5 as
		// true.
		return readDecimal(aStream, aStatement).longValue() != 0;
	}

	@Override
	public final void writeBoolean(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, boolean aBoolean) throws DbUtilException, SQLException {
		writeDecimal(aRequest, aBuffer, aStatement, aBoolean ? BigDecimal.ONE : BigDecimal.ZERO);
	}
	
	@Override
	public final byte readByte(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// byteValue keeps only the low 8 bits, so a stored 300 reads as 44.
		return readDecimal(aStream, aStatement).byteValue();
	}
	
	@Override
	public final void writeByte(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, byte aByte) throws DbUtilException, SQLException {
		writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(aByte));
	}
	
	@Override
	public final short readShort(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return readDecimal(aStream, aStatement).shortValue();
	}
	
	@Override
	public final void writeShort(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, short aShort) throws DbUtilException, SQLException {
		writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(aShort));
	}
	
	@Override
	public final int readInt(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return readDecimal(aStream, aStatement).intValue();
	}

	@Override
	public final void writeInt(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, int aInt) throws DbUtilException, SQLException {
		writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(aInt));
	}

	@Override
	public final long readLong(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return readDecimal(aStream, aStatement).longValue();
	}

	@Override
	public final void writeLong(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, long aLong) throws DbUtilException, SQLException {
		writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(aLong));
	}

	@Override
	public final float readFloat(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return readDecimal(aStream, aStatement).floatValue();
	}
	
	@Override
	public final void writeFloat(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, float aFloat) throws SQLException, DbUtilException {
		// Infinities are caught first because BigDecimal cannot represent them, and Float.toString
		// would produce text that BigDecimal rejects.
		if (aFloat == Float.POSITIVE_INFINITY) {
			writeBytes(aRequest, aBuffer, aStatement, positiveInfinity, 0, positiveInfinity.length);
		} else if (aFloat == Float.NEGATIVE_INFINITY) {
			writeBytes(aRequest, aBuffer, aStatement, negativeInfinity, 0, negativeInfinity.length);
		} else if (Float.floatToIntBits(aFloat) == 0x7FC00000) {
			writeBytes(aRequest, aBuffer, aStatement, nan, 0, nan.length);
		} else {
			// Going through Float.toString keeps the short decimal form: 0.1f is sent as 0.1, not
			// as the long binary expansion of the float.
			writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(Float.toString(aFloat)));
		}
	}
	
	@Override
	public final double readDouble(DrdaDssReader aStream, DrdaStatement aStatement) throws DbUtilException, SQLException {
		return readDecimal(aStream, aStatement).doubleValue();
	}
	
	@Override
	public final void writeDouble(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, double aDouble) throws DbUtilException, SQLException {
		if (aDouble == Double.POSITIVE_INFINITY) {
			writeBytes(aRequest, aBuffer, aStatement, positiveInfinity, 0, positiveInfinity.length);
		} else if (aDouble == Double.NEGATIVE_INFINITY) {
			writeBytes(aRequest, aBuffer, aStatement, negativeInfinity, 0, negativeInfinity.length);
		} else if (Double.doubleToLongBits(aDouble) == 0x7FF8000000000000L) {
			writeBytes(aRequest, aBuffer, aStatement, nan, 0, nan.length);
		} else {
			writeDecimal(aRequest, aBuffer, aStatement, new BigDecimal(Double.toString(aDouble)));
		}
	}
	
	@Override
	public final BigDecimal readDecimal(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		//	the value length is taken from the statement descriptor
		int lLength = aStatement.resultSetConcurrency;
		// When the whole value is in the current buffer, it is decoded in place and the stream is
		// advanced. Otherwise, for example 16 bytes needed but only 10 available, readBytes copies
		// it into the scratch buffer first.
		if (aStream.getAvailableBytes() >= lLength) {
			BigDecimal lBigDecimal = DrdaConstants2.decodeDecimal(aStream.getCurrentBuffer(), aStream.getCurrentPosition(), lLength);
			aStream.advance(lLength);
			return lBigDecimal;
		}
		if (buffer.length < lLength) buffer = new byte[lLength];
		aStream.readBytes(buffer, 0, lLength);
		return DrdaConstants2.decodeDecimal(buffer, 0, lLength);
	}

	@Override
	public final void writeDecimal(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, BigDecimal aBigDecimal) throws SQLException, DbUtilException {
		// Sixteen bytes are reserved before encode writes directly into the backing array. The
		// position and length are then moved by the count that encode returns.
		aBuffer.ensureCapacity(16);
		int lLen = session.typeIndexMapper.encode(aBigDecimal, aBuffer.buffer, aBuffer.position);
		aBuffer.position += lLen;
		aBuffer.length += lLen;
	}

	@Override
	public final String readString(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		//	the value length is taken from the statement descriptor
		int lSqllen = aStatement.resultSetConcurrency;
		if (aStream.getAvailableBytes() >= lSqllen) {
			// The decoded BigDecimal's toString produces the text, so the read path matches
			// readDecimal.
			String lAscii = DrdaConstants2.decodeDecimal(aStream.getCurrentBuffer(), aStream.getCurrentPosition(), lSqllen).toString();
			aStream.advance(lSqllen);
			return lAscii;
		}
		if (buffer.length < lSqllen) buffer = new byte[lSqllen];
		aStream.readBytes(buffer, 0, lSqllen);
		return DrdaConstants2.decodeDecimal(buffer, 0, lSqllen).toString();
	}
	
	@Override
	public final void writeString(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, String aString) throws SQLException, DbUtilException {
		aBuffer.ensureCapacity(16);
		try {
			// Text that BigDecimal cannot parse, such as "abc", is reported as the statement
			// type's conversion exception instead of a NumberFormatException.
			int lLength = session.typeIndexMapper.encode(new BigDecimal(aString), aBuffer.buffer, aBuffer.position);
			aBuffer.position += lLength;
			aBuffer.length += lLength;
		} 
		catch (NumberFormatException e) {
			throw aStatement.dataType.conversionException();
		}
	}

	@Override
	public final boolean writeDescriptor(DrdaRequest2 aRequest, DrdaStatement aStatement, Db2DataAccessor aHandle, byte[] aSqlda, int aSqldaIndex, boolean aCreateFlag) throws DbUtilException, SQLException {
		// for DECFLOAT, handle is ignored
		if (aStatement.resultSetConcurrency != 16) {
			initDescriptor(aStatement, 16, 0, 0, 0L);
		}
		// The entry is sqlType, plus 1 when this type is not nullable and the statement is
		// prepared, then the length high byte first. A length of 16 becomes bytes 0 and 16.
		aSqlda[aSqldaIndex++] = (byte) (aStatement.dataType.sqlType + ((!nullable && aStatement.isPrepared) ? 1 : 0));
		aSqlda[aSqldaIndex++] = (byte) ((aStatement.resultSetConcurrency >> 8) & 0xFF);
		aSqlda[aSqldaIndex] = (byte) (aStatement.resultSetConcurrency & 0xFF);
		return false;
	}

 }
