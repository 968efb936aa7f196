/*
 * Handles DB2 TIME values as fixed-length text of at most 8 bytes. initDescriptor records the
 * described length in the statement, and the read methods use it as the exact byte count. readTime
 * and writeTruncatedObject share one lazily created scratch array of maxBytes bytes with TimeData,
 * which parses and formats it. Because that array is a field, all calls on one instance share it.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.TimeData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

public class TimeDataType extends PaddedType {

	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$
	/**
	 * This scratch array is allocated on first use and reused afterwards.
	 */
	private byte [] buffer;
	
	public TimeDataType(DrdaConnection sess)
	{
		super(sess, (short) 34, 
				388, "TIME",  //$NON-NLS-1$
				Types.TIME);
		this.variableLength = false;
		this.maxBytes = 8;
		this.displayLength = this.maxBytes;
		// Text from writeString goes out through lobConverter, while reads use the statement's
		// textConverter.
		this.defaultFormat = session.ccsidTextCurrent;
		this.defaultConverter = session.ccsidCurrentConverter;
		this.defaultCharset = session.serverLabel;
		this.lobConverter = session.ccsidConverter;
	}
	public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength)
	{
		// The length is stored in every field and later used as the value's byte length.
		stmt.resultSetConcurrency = length;
		stmt.sendOffset = length;
		stmt.resultSetType = 0;
		stmt.sendLength = 0;
		stmt.sqlStatementIndex = length;
	}
	public Db2DataAccessor createValue(DrdaStatement stmt)
	{
		return new TimeData(
				((ConnectionContext)this.session.connection).
					baseConnection);
	}
	
	public final String readString(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		// Exactly the described length is read and decoded, with no trimming or padding.
		return dss.readStringWithConverter(stmt.resultSetConcurrency,
				stmt.textConverter);		
	}

	public final void writeString(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			String value)
	throws DbUtilException, SQLException
	{
		// This write does no length check against the descriptor, unlike writeBytes.
		buffer.writeStringWithConverter(value, this.lobConverter);
	}

	public final DateTimeValue readTime(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		if (buffer == null)
			buffer = new byte[maxBytes];
		// Only the len bytes actually read are parsed, and no Calendar is supplied.
		int len = dss.readBytes(buffer, 0, stmt.resultSetConcurrency);
		return TimeData.parseTime((Calendar) null, buffer, 0, len);
	}

	public final void writeTruncatedObject(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			DateTimeValue value)
	throws SQLException, DbUtilException
	{
		// Here the buffer parameter is the output stream and this.buffer is the scratch array,
		// because the parameter shadows the field.
		if (this.buffer == null)
			this.buffer = new byte[maxBytes];

		int len = TimeData.writeTime(value, this.buffer, 0, maxBytes);
		// Only the len bytes that TimeData produced are sent, with no padding up to the descriptor
		// length.
		buffer.writeBytesRange(this.buffer, 0, len);
	}

	public final int readBytes(DrdaDssReader dss, DrdaStatement stmt, 
			byte[] buffer, int start, int len)
	throws DbUtilException, SQLException
	{
		return dss.readBytes(buffer, start, len);
	}

	public final void writeBytes(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			byte[] value,
			int start, int len)
	throws DbUtilException, SQLException
	{
		// The limit is the described length rather than maxBytes. Shorter values are sent as they
		// are, without padding.
		if (len > stmt.resultSetConcurrency)
			throw truncationException();
		buffer.writeBytesRange(value, start, len);
	}

}
