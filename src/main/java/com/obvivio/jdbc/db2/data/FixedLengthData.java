/*
 * Carries a single byte value, created with type code 60 on the FixedWidthData base, between the
 * DRDA reader and writer. Row and parameter reads decode the byte through the statement's current
 * data type. A parameter read is also pushed to the statement's cursor unless the cursor's current
 * data is this object. Writing sends the null indicator and then, for a non-null value, the byte
 * from getByte.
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

public class FixedLengthData extends FixedWidthData implements Db2DataAccessor
{
    private static String revision = "$Revision: #1 $";

    public FixedLengthData(BaseConnection connection)
    {
        super(connection, 60);
    }

    public void convert() throws SQLException {}

    public void readRowData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        value = statement.dataType.readByte(responseBuffer, statement);
    }
    
    public void readParameterData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        value = statement.dataType.readByte(responseBuffer, statement);
        // Copying to the cursor is skipped when the cursor's current data is this object, which
        // already holds the new value.
        if( statement.dbCursor.getCurrentData() != this )
            statement.dbCursor.setValue(value);
    }

    public final void writeParameterData(DrdaRequest2 currentRequest, DrdaOutputBuffer outputBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        if( AbstractDrdaType.writeFlag(outputBuffer,nullFlag) ) {
            return;
        }
        statement.dataType.writeByte(currentRequest, outputBuffer, statement, getByte(null));
    }

    /**
     * The length is fixed at one byte.
     */
    public final int getLength() throws SQLException
    {
       return 1;
    }
   
    public final int loadStream(CcsidConverter converter) throws SQLException
    {
        return 1;
    }
    
    public final boolean isMarkSupported()
    {
        return false;
    }
    
    
    public void setNull(boolean v) throws SQLException
    {
        // Only false is accepted; true always throws a conversion error.
        if( v )
           throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
    }
    
	@Override
	public final boolean matchesType(int type)
    {
		// Accepts its own code and also 9.
		return sqlType == type || type == 9;
	}
}
