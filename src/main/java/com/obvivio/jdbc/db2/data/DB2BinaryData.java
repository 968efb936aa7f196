/*
 * Holds a byte-array value that the DRDA layer reads into and writes out for result rows and
 * parameters. Reads fill the inherited data buffer through the statement's data type and keep the
 * returned byte count in length. Parameter reads also hand the bytes to the cursor, trimmed to
 * that count. Writes send the null flag first and send the bytes only when writeFlag returns
 * false. A null value cannot be set.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;

import java.sql.SQLException;

public class DB2BinaryData extends BaseData implements Db2DataAccessor {

	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	public DB2BinaryData(BaseConnection connection, int maxLength) {
		super(connection, 52, maxLength);
	}

	public void convert() throws SQLException {
	}

	public void readRowData(DrdaRequest2 readMethods, DrdaDssReader reader,
			DrdaStatement stmtHolder) throws SQLException, DbUtilException {
		// length is the count readBytes returns and can be smaller than data.length; the copy and
		// the write both use it.
		length = stmtHolder.dataType.readBytes(reader, stmtHolder,
				data, 0, stmtHolder.resultSetConcurrency);
	}

	public void readParameterData(DrdaRequest2 readMethods,
			DrdaDssReader reader, DrdaStatement stmtHolder) throws SQLException,
			DbUtilException {
		length = stmtHolder.dataType.readBytes(reader, stmtHolder,
				data, 0, stmtHolder.resultSetConcurrency);
		// The value is handed to the cursor only when the cursor's current data is not this
		// object.
		if (stmtHolder.dbCursor.getCurrentData() != this) {
			byte[] bytes = data;
			// Copies only when the buffer is longer than the value, e.g. a 100-byte buffer holding
			// 10 bytes yields a new 10-byte array.
			if (bytes.length != length) {
				bytes = new byte[length];
				System.arraycopy(data, 0, bytes, 0, length);
			}
			stmtHolder.dbCursor.setValue(bytes, sqlType);
		}
	}

	public final void writeParameterData(DrdaRequest2 writeMethods,
			DrdaOutputBuffer output, DrdaStatement stmtHolder)
			throws SQLException, DbUtilException {
		if (!AbstractDrdaType.writeFlag(output, nullFlag))
			stmtHolder.dataType.writeBytes(writeMethods, output, stmtHolder,
					data, 0, length);
	}

	public final int getLength() throws SQLException {
		return length;
	}

	/**
	 * No encoding is done for binary data, so the converter is ignored and the stored byte count
	 * is returned.
	 */
	public final int loadStream(CcsidConverter annotation) throws SQLException {
		return this.length;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	/**
	 * setNull(false) does nothing.
	 */
	public void setNull(boolean isNull) throws SQLException {
		if (isNull)
			throw AbstractDrdaType.unsupportedConversion(this.getClass()
					.toString(), "null");
	}

	@Override
	public final boolean matchesType(int otherDrdaType) {
		// Accepts this object's own sqlType (52 from the constructor) or type 2.
		return otherDrdaType == sqlType
				|| otherDrdaType == 2;
	}
}
