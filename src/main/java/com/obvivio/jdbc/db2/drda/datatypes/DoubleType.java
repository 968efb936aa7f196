/*
 * Handles 8-byte DOUBLE values. Every typed reader, including readDecimal and readString, goes
 * through readDouble and converts its result. Every typed writer converts to double and goes
 * through writeDouble, which hands the value to the output buffer. readDouble reverses the byte
 * order when session.isLuw() is true, and otherwise reads the stream's own double. configure
 * redirects precision 4 to datatype 12, and writeDescriptor can pass a NaN parameter to datatype
 * 187.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DB2DataDouble;
import com.obvivio.jdbc.db2.data.DB2DataReal;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class DoubleType extends PaddedType {

	private static String revision = "$Revision: #1 $";

	public DoubleType(DrdaConnection aConnection) {
		super(aConnection, (short) 0xA, 0x1E0, "DOUBLE", Types.DOUBLE);
		maxBytes = 8;
		descriptorLength = 8;
 	}
 		
	@Override
	public final void initDescriptor(DrdaStatement aStatement, int aSqlLength, int aSqlPrecision, int aSqlScale, long aLAF) {
		// The arguments are ignored and the same fixed values are always stored. The 8 in
		// resultSetConcurrency is later emitted as the SQLDA length byte.
		aStatement.sendOffset = 15;
		aStatement.sqlStatementIndex = 22;
		aStatement.resultSetConcurrency = 8;
		aStatement.resultSetType = 0;
		aStatement.sendLength = 0;
	}

	@Override
	public AbstractDrdaType configure(boolean aSigned, int aSqlPrecision, int aSqlScale) {
		// Precision 4 returns datatype 12 in place of this type; every other precision keeps this
		// type.
		if (aSqlPrecision == 4) return session.getDatatype(12);
		return this;
	}

	@Override
	public Db2DataAccessor createValue(DrdaStatement aStatement) {
		return new DB2DataDouble(((ConnectionContext)session.connection).baseConnection);
	}

	@Override
	public final boolean writeDescriptor(DrdaRequest2 aRequest, DrdaStatement aStatement, Db2DataAccessor aHandle, byte[] aSqlda, int aSqldaIndex, boolean aCreateFlag) throws DbUtilException, SQLException {
		// NaN is checked only when the statement has no descriptor yet or the request's
		// useDescriptor flag is set. Otherwise the fixed entry is written directly.
		if (!aStatement.hasDescriptor || ((DrdaProtocolBase)aRequest).useDescriptor) {
			boolean isNaN = false;
			// a NaN value switches the descriptor to DECFLOAT
			if (aHandle != null && !aHandle.isNull()) {
				// The casts rely on matchesType(7) and matchesType(6) identifying double and real
				// handles. Bits are compared because NaN never equals itself, and the bit methods
				// collapse every NaN to one pattern.
				if (aHandle.matchesType(7)) {
					if (Double.doubleToLongBits(((DB2DataDouble)aHandle).getDouble()) == 0x7FF8000000000000L) 
						isNaN = true;
				} else if (aHandle.matchesType(6)) {
					if (Float.floatToIntBits(((DB2DataReal)aHandle).getFloat()) == 0x7FC00000)
						isNaN = true;
				}
			}
			// The switch needs all three conditions: the create flag, a NaN value, and session
			// support for large decimals. Without them a NaN is sent as an ordinary double. With
			// them the statement is re-initialised as a 16-byte field of datatype 187, and true
			// signals the replacement.
			if (aCreateFlag && isNaN && session.supportsLargeDecimals) {
				aStatement.dataType = ((DrdaProtocolBase)aRequest).connection.getDatatype(187);
				aStatement.dataType.initDescriptor(aStatement, 16, 0, 0, 0L);
				aStatement.dataType.writeDescriptor(aRequest, aStatement, aHandle, aSqlda, aSqldaIndex, aCreateFlag);
				return true;
			}
		}
		// The length is written as a single low byte after a zero high byte, so the stored 8
		// becomes bytes 0 and 8.
		aSqlda[aSqldaIndex++] = (byte) (aStatement.dataType.sqlType + ((!nullable && aStatement.isPrepared) ? 1 : 0));
		aSqlda[aSqldaIndex++] = 0;
		aSqlda[aSqldaIndex++] = (byte) aStatement.resultSetConcurrency;
		return false;
	}

	@Override
	public final boolean readBoolean(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return readDouble(aStream, aStatement) != 0;
	}
	
	@Override
	public final void writeBoolean(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, boolean aBoolean) throws DbUtilException, SQLException {
		writeDouble(aRequest, aBuffer, aStatement, (aBoolean ? 1.0 : 0.0));
	}
	
	@Override
	public final byte readByte(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// The double is converted to int and then to byte, so 3.9 reads as 3 and 300.0 as 44.
		return (byte) readDouble(aStream, aStatement);
	}
	
	@Override
	public final void writeByte(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, byte aByte) throws DbUtilException, SQLException {
		writeDouble(aRequest, aBuffer, aStatement, aByte);
	}
	
	@Override
	public final short readShort(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return (short) readDouble(aStream, aStatement);
	}
	
	@Override
	public final void writeShort(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, short aShort) throws DbUtilException, SQLException {
		writeDouble(aRequest, aBuffer, aStatement, aShort);
	}

	@Override
	public final int readInt(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return (int) readDouble(aStream, aStatement);
	}

	@Override
	public final void writeInt(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, int aInt) throws DbUtilException, SQLException {
		writeDouble(aRequest, aBuffer, aStatement, aInt);
	}

	@Override
	public final long readLong(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// The cast truncates toward zero, clamps huge values to Long.MAX_VALUE, and turns NaN into
		// 0.
		return (long) readDouble(aStream, aStatement);
	}
	
	@Override
	public final void writeLong(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, long aLong) throws DbUtilException, SQLException {
		// Widening to double loses exactness above 2^53, so 2^53 + 1 is sent as 2^53.
		writeDouble(aRequest, aBuffer, aStatement, aLong);
	}
	
	@Override
	public final float readFloat(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		return (float) readDouble(aStream, aStatement);
	}
	
	@Override
	public final void writeFloat(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, float aFloat) throws SQLException, DbUtilException {
		writeDouble(aRequest, aBuffer, aStatement, aFloat);
	}
	
	@Override
	public final double readDouble(DrdaDssReader aStream, DrdaStatement aStatement) throws DbUtilException, SQLException {
		if (session.isLuw()) {
			// swapLong reverses the 8 bytes before they are reinterpreted as a double.
			return Double.longBitsToDouble(DrdaConstants2.swapLong(aStream.readLongValue()));
		}
		return aStream.readDouble();
	}

	@Override
	public final void writeDouble(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, double aDouble) throws DbUtilException, SQLException {
		aBuffer.writeDouble(aDouble);
	}
	
	@Override
	public final BigDecimal readDecimal(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// new BigDecimal(double) gives the exact binary value, so 0.1 reads back with many
		// trailing digits. A NaN or infinite value throws NumberFormatException here.
		return new BigDecimal(readDouble(aStream, aStatement));
	}
	
	@Override
	public final void writeDecimal(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, BigDecimal aBigDecimal) throws SQLException, DbUtilException {
		// Values beyond DecimalData's maxDouble or minDouble raise error 6104 before anything is
		// written to the buffer.
		if ((aBigDecimal.compareTo(DecimalData.maxDouble) > 0) || (aBigDecimal.compareTo(DecimalData.minDouble) < 0)) 
			throw session.exceptionFactory.create(6104);
		writeDouble(aRequest, aBuffer, aStatement, aBigDecimal.doubleValue());
	}
	
	@Override
	public final String readString(DrdaDssReader aStream, DrdaStatement aStatement) throws SQLException, DbUtilException {
		// The text follows Double.toString, so 1e10 reads as "1.0E10".
		return Double.toString(readDouble(aStream, aStatement));
	}
	
	@Override
	public final void writeString(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, String aString) throws SQLException, DbUtilException {
		try {
			// parseDouble accepts text such as "NaN" and "Infinity" as well as ordinary numbers.
			// Text that is not a number, such as "abc", becomes the statement type's conversion
			// exception.
			writeDouble(aRequest, aBuffer, aStatement, Double.parseDouble(aString));
		} 
		catch (NumberFormatException e) {
			throw aStatement.dataType.conversionException();
		}
	}

 }
