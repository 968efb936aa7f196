package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.Type12Data;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

/**
 * Nullable TIME type. Only the type codes and the nullable flag differ from TimeDataType.
 */
public final class NullableTimeDataType extends TimeDataType {
    private static String revision = "$Revision: #1 $";

    public NullableTimeDataType(DrdaConnection connection) {
        super(connection);
        // Use the nullable type codes.
        ++this.sqlLength;
        ++this.sqlType;
        // Both codes are already bumped to the nullable form. Where a descriptor writer checks
        // nullable, true stops it from adding one more.
        this.nullable = true;
    }

    @Override
    public final Db2DataAccessor createValue(DrdaStatement statement) {
        return new Type12Data(((ConnectionContext) this.session.connection).baseConnection);
    }
}
