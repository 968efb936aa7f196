package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.SizedCursorValue;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

/**
 * Nullable VARCHAR type. Its configure maps fewer CCSIDs than NullableVarcharDataType does.
 */
public final class NullableVarcharType extends VarcharType {

    private static String revision
            = "$Revision: #2 $";

    public NullableVarcharType(DrdaConnection connection) {
        super(connection);
        // Use the nullable type codes.
        ++this.sqlLength;
        ++this.sqlType;
        // The codes are already the nullable ones. Where a descriptor writer checks nullable,
        // true keeps it from adding 1 to sqlType again.
        this.nullable = true;
    }

    @Override
    public final Db2DataAccessor createValue(DrdaStatement statement) {
        return new SizedCursorValue(((ConnectionContext) this.session.connection).baseConnection,
                statement.resultSetConcurrency);
    }

    @Override
    public final AbstractDrdaType configure(boolean forBitData, int length, int ccsid) {
        if (forBitData) {
            return this.session.getDatatype(41);
        } else {
            // Only CCSIDs 1200 and 1386 switch to datatype 57. Every other CCSID, 1208 included,
            // keeps this type.
            return ccsid != 1200 && ccsid != 1386
                ? this : this.session.getDatatype(57);
        }
    }
}
