package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * Puts a null indicator check in front of the parent's reads and accepts null in setNull.
 */
public class Db2ObjectValueData extends ObjectData implements Db2ValueAccessor {

    private static String revision = "$Revision: #1 $"; // NOI18N

    public Db2ObjectValueData(BaseConnection connection) {
        super(connection);
    }

    /**
     * @return If the value for this data cache has been flagged as NULL from the server.
     */
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // Must run before any value bytes are read, since it consumes the indicator that precedes
        // them.
        nullFlag = (AbstractDrdaType.readFlag(reader));
        return nullFlag;
    }

    /**
     * Read the data from a cursor.
     *  
     * @param drdaRequest
     * @param reader
     * @param statement
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // Only a non-null row is passed on for the parent to read its value.
        if (!readNullFlag(reader, statement)) {
            super.readRowData(drdaRequest, reader, statement);
        }
    }

    /**
     * Read the data from an OUT or INOUT parameter.
     * 
     * @param drdaRequest
     * @param reader
     * @param statement
     * @throws SQLException
     */
    @Override
    public final void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // On null the cursor receives only the SQL type, and no value is read.
        if (readNullFlag(reader, statement)) {
            // A null value only passes its type on to the cursor.
            statement.dbCursor.setSqlType(sqlType);
        } else {
            super.readParameterData(drdaRequest, reader, statement);
        }
    }
    
    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Sets the inherited flag directly, so true is accepted without error.
        super.nullFlag = nullFlag;
    }

}
