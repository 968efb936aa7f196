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
public class Db2TimeData extends StreamData implements Db2ValueAccessor {
    
    private static String revision = "$Revision: #1 $"; // NOI18N

    public Db2TimeData(BaseConnection connection) {
        super(connection);
    }
    
    /**
     * Returns a new instance bound to the same connection.
     */
    @Override
    public final LobDataAccessor getCopy() {
        // Returns an empty instance on the same connection; the current value and null flag are
        // not copied.
        return new Db2TimeData(connection);
    }
    
    /**
     * Reads the null indicator and records it as the null flag.
     */
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // The indicator precedes the value, so it is read first and stored as nullFlag.
        nullFlag = AbstractDrdaType.readFlag(reader);
        return nullFlag;
    }

    /**
     * Read the data from a cursor.
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // A null row consumes only the indicator; the parent reads the value otherwise.
        if (!readNullFlag(reader, statement)) {
            super.readRowData(drdaRequest, reader, statement);
        }
    }

    /**
     * Read the data from an OUT or INOUT parameter.
     */
    @Override
    public final void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // On null the cursor receives only the SQL type and no value.
        if (readNullFlag(reader, statement)) {
            // A null value only passes its type on to the cursor.
            statement.dbCursor.setSqlType(sqlType);
        } else {
            super.readParameterData(drdaRequest, reader, statement);
        }
    }

    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Stores the flag as given; true is accepted without error.
        this.nullFlag = nullFlag;
    }
}
