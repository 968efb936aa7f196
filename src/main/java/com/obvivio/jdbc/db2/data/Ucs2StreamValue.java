package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * Wraps the parent's reads in a null indicator check and lets setNull accept null.
 */
public class Ucs2StreamValue extends Ucs2StreamData implements Db2ValueAccessor {

    private static String revision = "$Revision: #1 $"; // NOI18N

    /**
     * Constructor and initialiser for the class.
     * 
     * @param connection the connection to bind the response to.
     */
    public Ucs2StreamValue(BaseConnection connection) {
        super(connection);
    } 

    /**
     * Reads the null indicator and records it as the null flag.
     */
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // The indicator precedes the value on the wire, so it is read before any value bytes.
        nullFlag = AbstractDrdaType.readFlag(reader);
        return nullFlag;
    }
    
    /**
     * Read the data from a cursor.
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // A null row consumes only the indicator; the parent is not asked to read.
        if (!readNullFlag(reader, statement)) {
            super.readRowData(drdaRequest, reader, statement);
        }
    }

    /**
     * Read the data from an OUT or INOUT parameter.
     */
    @Override
    public final void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        if (readNullFlag(reader, statement)) {
            // On null the cursor receives only the SQL type and no bytes.
            statement.dbCursor.setSqlType(sqlType);
        } else {
            super.readParameterData(drdaRequest, reader, statement);
        }
    }

    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Sets the inherited flag instead of throwing on true.
        super.nullFlag = nullFlag;
    }
}
