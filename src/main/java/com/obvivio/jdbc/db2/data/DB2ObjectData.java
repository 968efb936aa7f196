/*
 * Holds a one-unit fixed-width value (sqlType 51) that the statement's data type reads and writes
 * as a boolean. Row reads store the value. Parameter reads also pass it to the cursor unless the
 * cursor's current data is this object. Writes send the null flag and then, when writeFlag returns
 * false, the boolean from getBoolean(null). The reported length is 1, and null cannot be set.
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
import com.obvivio.jdbc.db2base.FixedWidthData;

import java.sql.SQLException;

public class DB2ObjectData extends FixedWidthData implements Db2DataAccessor {

	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	public DB2ObjectData(BaseConnection connection) {
		super(connection, 51);
	}

	public void convert() throws SQLException {
	}

	public void readRowData(DrdaRequest2 readMethods, DrdaDssReader reader,
			DrdaStatement stmtHolder) throws SQLException, DbUtilException {
		// The boolean read here is stored into the inherited value field.
		value = stmtHolder.dataType.readBoolean(reader, stmtHolder);
	}

	public void readParameterData(DrdaRequest2 readMethods,
			DrdaDssReader reader, DrdaStatement stmtHolder) throws SQLException,
			DbUtilException {
		value = stmtHolder.dataType.readBoolean(reader, stmtHolder);
		// Hands the value to the cursor only when the cursor's current data is not this object.
		if (stmtHolder.dbCursor.getCurrentData() != this)
			stmtHolder.dbCursor.setValue(value);
	}

	public final void writeParameterData(DrdaRequest2 writeMethods,
			DrdaOutputBuffer output, DrdaStatement stmtHolder)
			throws SQLException, DbUtilException {
		if (!AbstractDrdaType.writeFlag(output, nullFlag))
			stmtHolder.dataType.writeBoolean(writeMethods, output, stmtHolder,
					getBoolean(null));
	}

	public final int getLength() throws SQLException {
		// The length is fixed at 1 whatever the value, and loadStream likewise ignores the
		// converter and returns 1.
		return 1;
	}

	public final int loadStream(CcsidConverter annotation) throws SQLException {
		return 1;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	public void setNull(boolean isNull) throws SQLException {
		if (isNull)
			throw AbstractDrdaType.unsupportedConversion(this.getClass()
					.toString(), "null");
	}

	@Override
	public final boolean matchesType(int otherDrdaType) {
		// Accepts this object's own sqlType (51) or type 1.
		return otherDrdaType == sqlType
				|| otherDrdaType == 1;
	}
}
