package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * Puts a null indicator check in front of the parent's LOB reads and accepts null in setNull.
 */
public class Db2StreamedLobData extends StreamData implements Db2ValueAccessor  {
    
    private static String revision = "$Revision: #1 $"; // NOI18N

    /**
     * Constructor and initialiser for the class.
     * 
     * @param connection the connection to bind the response to.
     */
    public Db2StreamedLobData(BaseConnection connection) {
        super(connection);
    }
    
    /**
     * Returns a new instance bound to the same connection.
     */
    @Override
    public final LobDataAccessor getCopy() {
        // Returns an empty instance on the same connection; no value or null flag is carried over.
        return new Db2StreamedLobData(connection);
    }

    /**
     * Reads the null indicator and records it as the null flag.
     */
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // The indicator is read before any LOB bytes, which follow it only when not null.
        nullFlag = AbstractDrdaType.readFlag(reader);
        return nullFlag;
    }

    /**
     * Read the data from a cursor.
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // A null row reads no LOB data and leaves nullFlag true.
        if (!readNullFlag(reader, statement)) {
            super.readRowData(drdaRequest, reader, statement);
        }
    }

    /**
     * Read the data from an OUT or INOUT parameter.
     */
    @Override
    public final void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // On null the cursor receives only the SQL type; the parent is asked for data only when a
        // value is present.
        if (readNullFlag(reader, statement)) {
            // A null value only passes its type on to the cursor.
            statement.dbCursor.setSqlType(sqlType);
        } else {
            super.readParameterData(drdaRequest, reader, statement);
        }
    }

    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Stores the flag as given, so true marks the value null without throwing.
        this.nullFlag = nullFlag;
    }

}
