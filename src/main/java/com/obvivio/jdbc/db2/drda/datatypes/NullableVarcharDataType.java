package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.SizedCursorValue;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

/**
 * Nullable form of VarcharDataType. It inherits the writers and the overflow handling in
 * writeDescriptor.
 */
public final class NullableVarcharDataType extends VarcharDataType {

    private static String revision
            = "$Revision: #2 $";

    public NullableVarcharDataType(DrdaConnection connection) {
        super(connection);
        // Use the nullable type codes.
        ++this.sqlLength;
        ++this.sqlType;
        // The codes are already the nullable ones. Setting nullable true stops the inherited
        // writeDescriptor from adding 1 to sqlType again.
        this.nullable = true;
    }

    @Override
    public final AbstractDrdaType configure(boolean forBitData, int length, int ccsid) {
        if (forBitData) {
            return this.session.getDatatype(41);
        } else {
            // Pick a matching type for the column CCSID.
            switch(ccsid) {
            case 1200:
                return this.session.getDatatype(57);
            case 1208:
            case 1386:
                return this.session.getDatatype(63);
            default:
                return this;
            }
        }
    }

    @Override
    public final Db2DataAccessor createValue(DrdaStatement statement) {
        return new SizedCursorValue(((ConnectionContext) this.session.connection).baseConnection,
                statement.resultSetConcurrency);
    }
}
