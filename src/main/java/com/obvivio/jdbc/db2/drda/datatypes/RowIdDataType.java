/*
 * Maps DB2 ROWID columns to JDBC VARBINARY and moves their bytes on the wire as a short length
 * prefix followed by that many data bytes. initDescriptor stores the column length in the
 * statement, createValue passes it to DB2BinaryData, and writeBytes enforces the fixed 255-byte
 * limit before writing anything.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2BinaryData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Data type for DB2 ROWID columns.
 */
public class RowIdDataType extends AbstractVarLengthType {

	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	public RowIdDataType(DrdaConnection session)
	{
		super(session, (short) 30, 
				904, "ROWID",   //$NON-NLS-1$
				Types.VARBINARY);
		// ROWID values keep their own length prefix on the wire, but the type itself is marked
		// fixed-length.
		this.variableLength = false;
		this.scale = 1;
		this.streamable = true;
		this.maxBytes = 255;
		this.displayLength = 40;
	}
	public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength)
	{
		// The length stored here is what createValue later hands to DB2BinaryData.
		// sqlStatementIndex gets twice the length, for example 80 for a length of 40.
		stmt.resultSetConcurrency = length;
		stmt.sendOffset = length;
		stmt.resultSetType = 0;
		stmt.sendLength = 0;
		stmt.sqlStatementIndex = (length * 2);
	}
	public Db2DataAccessor createValue(DrdaStatement stmt)
	{
		return new DB2BinaryData(
				((ConnectionContext)this.session.connection).baseConnection, 
				stmt.resultSetConcurrency);
	}
	
	/**
	 * The len argument is ignored. The count of bytes copied comes from the prefix read off the
	 * wire, so buffer must have room for that many bytes from start.
	 */
	public final int readBytes(DrdaDssReader dss, DrdaStatement stmt, 
			byte[] buffer, int start, int len)
	throws DbUtilException, SQLException
	{
		short sLen = dss.readShort();
		dss.readBytes(buffer, start, sLen);
		return sLen;
	}
	
	public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer buffer, 
			DrdaStatement stmt, byte[] value,
			int start, int len)
	   throws DbUtilException, SQLException
	{
		// The check runs before the prefix is written, so a rejected value leaves the output
		// buffer unchanged. For example, len 40 writes the short 40 and then 40 bytes, while len
		// 256 throws.
		if (len > maxBytes) {
			throw truncationException();
		}
		buffer.writeShort(len);
		buffer.writeBytesRange(value, start, len);
	}
	
}
