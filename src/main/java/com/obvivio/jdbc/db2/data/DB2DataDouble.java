package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.AbstractDoubleData;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

//------------------------------------------------------------------------------
// TYPE: class
//------------------------------------------------------------------------------
//
/**
 * This is the class used by the Db2 JDBC Driver for interaction with a
 * double column. This object is implemented by a data type, and contains the
 * contents of a double.
 */
public class DB2DataDouble
		extends AbstractDoubleData
		implements Db2DataAccessor
{

	//
	// Fields.
	//

	private static String revision = "$Revision: #1 $";

	//
	// Constructors.
	//

	/** Creates the data holder for the given connection. */
	public
	DB2DataDouble(BaseConnection connection)
	{
		// The fixed code passed here becomes this holder's sqlType, which matchesType compares
		// against.
		super(connection, 58);
	}

	//
	// Abstract Methods
	//

	public void convert() throws SQLException {
	}

	/**
	 * Decoding goes through the statement's current data type, not straight to the reader, so the
	 * server's declared type decides how the value is read.
	 */
	public void readRowData(DrdaRequest2 request, DrdaDssReader reader,
			DrdaStatement statement) throws SQLException, DbUtilException {
		value = statement.dataType.readDouble(reader, statement);
	}

	public void readParameterData(DrdaRequest2 request, DrdaDssReader reader,
			DrdaStatement statement) throws SQLException, DbUtilException {
		value = statement.dataType.readDouble(reader, statement);
		// When the cursor already holds this object it sees the new value; only another holder
		// needs the copy.
		if (statement.dbCursor.getCurrentData() != this)
			statement.dbCursor.setValue(value);
	}

	public final void writeParameterData(DrdaRequest2 request,
			DrdaOutputBuffer outputBuffer, DrdaStatement statement)
			throws SQLException, DbUtilException {
		// For a null, only the indicator is written; the value follows only when writeFlag returns
		// false.
		if (!AbstractDrdaType.writeFlag(outputBuffer, nullFlag))
			statement.dataType.writeDouble(request, outputBuffer, statement,
					value);
	}

	/**
	 * A double always occupies 8 bytes; keep this and loadStream in step.
	 */
	public final int getLength() throws SQLException
	{
		return 8;
	}

	public final int loadStream(CcsidConverter converter) throws SQLException {
		return 8;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	/**
	 * Only setting null is refused; setNull(false) does nothing.
	 */
	public void setNull(boolean isNull) throws SQLException {
		if (isNull) {
			throw AbstractDrdaType.unsupportedConversion(getClass().toString(),
					"null");
		}
	}

	/** Used to match the incoming types */
	public final boolean matchesType(int type)
	{
		// Besides its own sqlType, type 7 is also accepted for this holder.
		return type == sqlType || type == 7;
	}

	/**
	 * Returns the double value
	 */
	public final double getDouble() throws SQLException
	{
		return value;
	}

}
