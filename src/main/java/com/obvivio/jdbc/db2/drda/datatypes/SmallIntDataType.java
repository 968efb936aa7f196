/*
 * Converts between the two-byte SMALLINT wire value and Java types. Every read goes through
 * dss.readShortValue and then widens or narrows the result. Every write ends in writeShort. Writes
 * from types that can exceed a short are first range-checked against the short bounds, and
 * out-of-range values throw error 6104 from the session's exception factory. initDescriptor
 * ignores its arguments and always sets the same fixed descriptor values.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2DataSmallint;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class SmallIntDataType extends PaddedType {

	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	public SmallIntDataType(DrdaConnection session)
	{
		super(session, (short) 4, 
				500, "SMALLINT",   //$NON-NLS-1$
				Types.SMALLINT);
		// The two-byte size matches the fixed 2 stored in resultSetConcurrency by initDescriptor.
		this.maxBytes = 2;
		displayLength = 6;
	}
	public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength)
	{
		// Every argument is ignored, because a SMALLINT column has the same shape whatever the
		// server describes.
		stmt.sendOffset = 6;
		stmt.sqlStatementIndex = 6;
		stmt.resultSetConcurrency = 2;
		stmt.resultSetType = 0;
		stmt.sendLength = 0;
	}
	public Db2DataAccessor createValue(DrdaStatement stmt)
	{
		return new DB2DataSmallint(
				((ConnectionContext)this.session.connection).baseConnection);
	}

	/**
	 * Any non-zero value counts as true, so both -3 and 1 read as true.
	 */
	public final boolean readBoolean(DrdaDssReader dss, DrdaStatement stmt)
	throws SQLException, DbUtilException
	{
		return (dss.readShortValue() != 0);
	}


	public final void writeBoolean(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			boolean value)
	throws DbUtilException, SQLException
	{
		writeShort(request, buffer, stmt, (short)(value ? 1 : 0));
	}
	
	/**
	 * The narrowing cast keeps only the low 8 bits, so a stored 300 reads as 44 and no range error
	 * is raised.
	 */
	public final byte readByte(DrdaDssReader dss, DrdaStatement stmt)
	throws SQLException, DbUtilException 
	{
		return (byte)dss.readShortValue();
	}
	
	/**
	 * Every byte value fits in a short, so this write needs no range check.
	 */
	public final void writeByte(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			byte value)
	throws DbUtilException, SQLException
	{
		writeShort(request, buffer, stmt, (short)value);
	}
		
	public final short readShort(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		return dss.readShortValue();
	}

	public final void writeShort(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			short value)
	throws DbUtilException, SQLException
	{
		buffer.writeShort(value);
	}

	public final int readInt(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		return dss.readShortValue();
	}

	public final void writeInt(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			int value)
	throws DbUtilException, SQLException
	{
		// The bounds are inclusive: -32768 and 32767 are written, while 40000 throws.
		if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
			throw session.exceptionFactory.create(6104);
		writeShort(request, buffer, stmt, (short)value);
	}

	public final long readLong(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		return dss.readShortValue();
	}

	public final void writeLong(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			long value)
	throws DbUtilException, SQLException
	{
		if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
			throw session.exceptionFactory.create(6104);
		writeShort(request, buffer, stmt, (short)value);
	}
	
	public final float readFloat(DrdaDssReader dss, DrdaStatement stmt)
	throws SQLException, DbUtilException
	{
		return dss.readShortValue();
	}

	public final void writeFloat(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			float value)
	throws SQLException, DbUtilException
	{
		// The comparison is made on the float before the cast, so 12.9 passes and is written as 12
		// because the cast truncates toward zero. NaN fails both comparisons and is written as 0.
		if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
			throw session.exceptionFactory.create(6104);
		writeShort(request, buffer, stmt, (short)value);
	}

	public final double readDouble(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		return dss.readShortValue();
	}

	public final void writeDouble(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			double value)
	throws DbUtilException, SQLException
	{
		// The rule is the same as in writeFloat: -0.5 passes and is sent as 0.
		if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
			throw session.exceptionFactory.create(6104);
		writeShort(request, buffer, stmt, (short)value);
	}

	public final BigDecimal readDecimal(DrdaDssReader dss, DrdaStatement stmt)
	throws SQLException, DbUtilException
	{
		// The result has scale 0, so a stored 7 becomes the BigDecimal 7 with no fraction digits.
		return new BigDecimal(dss.readShortValue());
	}
	
	public final void writeDecimal(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			BigDecimal value)
	throws SQLException, DbUtilException
	{
		// The limits come from DecimalData.maxShort and DecimalData.minShort. A null value throws
		// NullPointerException from compareTo.
		if ((value.compareTo(DecimalData.maxShort) > 0) || 
			(value.compareTo(DecimalData.minShort) < 0))
			throw session.exceptionFactory.create(6104);
		// shortValue drops any fraction, so 12.7 is written as 12.
		writeShort(request, buffer, stmt, value.shortValue());
	}

	public final String readString(DrdaDssReader dss, DrdaStatement stmt)
	throws SQLException, DbUtilException
	{
		// The result is plain decimal text, for example "-5", with no padding.
		return Short.toString(dss.readShortValue());
	}

	public final void writeString(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			String value)
	throws SQLException, DbUtilException
	{
		try
		{
			// Only integer text within the short range parses. "1.0", " 5" and "40000" all end in
			// conversionException.
			writeShort(request, buffer, stmt, Short.parseShort(value));
		}
		catch (NumberFormatException nfe)
		{
			// The exception comes from the statement's own data type, not from this instance. A
			// null string also ends up here, because Short.parseShort throws NumberFormatException
			// for null.
			throw stmt.dataType.conversionException();
		}
	}

}
