package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * Adds the null indicator that Db2NumericData lacks; until set, the parent's getters assume a
 * value is present.
 */
public class Db2ScaledNumericData extends Db2NumericData implements Db2ValueAccessor {
  
    private static String revision = "$Revision: #1 $"; // NOI18N

    public Db2ScaledNumericData(BaseConnection connection, int maxLength, int scale) {
        super(connection, maxLength, scale);
    }
    
    public final boolean readNullFlag(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // This is a null indicator variable--not the actual length.
        nullFlag = AbstractDrdaType.readFlag(reader);
        return nullFlag;
    }
    
    /**
     * Read the data from a cursor.
     */
    @Override
    public final void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
        // Only a non-null row reads value bytes. A null one leaves nullFlag true, so numeric
        // getters return 0 and object getters null.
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
            // On the non-null path the parent reads the value and hands the bytes to the cursor.
            super.readParameterData(drdaRequest, reader, statement);
        }
    }

    @Override
    public final void setNull(boolean nullFlag) throws SQLException {
        // Accepts null, unlike the parent, which throws on true.
        this.nullFlag = nullFlag;
    }
}
