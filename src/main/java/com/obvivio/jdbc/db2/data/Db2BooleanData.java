package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * Adds a null indicator check in front of the parent's reads; setNull here accepts null, which the
 * parent rejects.
 */
public class Db2BooleanData extends Db2Utf8StreamData implements Db2ValueAccessor {

    private static String revision = "$Revision: #1 $"; // NOI18N

    public Db2BooleanData(BaseConnection connection) {
        super(connection);
    }

    /**
     * Reads the null indicator and records it as the null flag.
     */
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // The indicator comes before any value bytes, so it must be read first.
        nullFlag = AbstractDrdaType.readFlag(reader);
        return nullFlag;
    }
    
    /**
     * Read the data from a cursor.
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // On null, no value bytes are read and nullFlag stays true.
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
            // A null value only passes its type on to the cursor.
            statement.dbCursor.setSqlType(sqlType);
        } else {
            super.readParameterData(drdaRequest, reader, statement);
        }
    }

    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Stores the flag directly instead of throwing on true as the parent does.
        this.nullFlag = nullFlag;
    }
}
