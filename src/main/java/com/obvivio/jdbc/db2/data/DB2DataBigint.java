package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.AbstractBigintData;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

//------------------------------------------------------------------------------
// TYPE: class
//------------------------------------------------------------------------------
//
/**
 * This is the class used by the Db2 JDBC Driver for interaction with a
 * Bigint column. This object is implemented by a data type, and contains the
 * contents of a bigint.
 */
public class DB2DataBigint
		extends AbstractBigintData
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
	DB2DataBigint(BaseConnection connection)
	{
		// The fixed code passed here becomes this holder's sqlType, which matchesType compares
		// against.
		super(connection, 56);
	}

	//
	// Abstract Methods
	//

	public void convert() throws SQLException {
	}

	public void readRowData(DrdaRequest2 request, DrdaDssReader reader,
			DrdaStatement statement) throws SQLException, DbUtilException {
		// Row data is read as a raw long from the reader, while parameter data below goes through
		// the statement's data type.
		value = reader.readLongValue();
	}

	public void readParameterData(DrdaRequest2 request, DrdaDssReader reader,
			DrdaStatement statement) throws SQLException, DbUtilException {
		value = statement.dataType.readLong(reader, statement);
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
			statement.dataType.writeLong(request, outputBuffer, statement,
					value);
	}

	/**
	 * A bigint always occupies 8 bytes; keep this and loadStream in step.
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
	public final boolean matchesType(int type) {
		// Besides its own sqlType, type 5 is also accepted for this holder.
		return type == sqlType || type == 5;
	}

}
