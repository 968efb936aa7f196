package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.DB2TimestampData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

/**
 * Nullable TIMESTAMP type. Only the type codes and the nullable flag differ from
 * TimestampDataType.
 */
public final class NullableTimestampDataType extends TimestampDataType {

    private static String revision = "$Revision: #1 $";

    public NullableTimestampDataType(DrdaConnection connection) {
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
        return new DB2TimestampData(((ConnectionContext) this.session.connection).baseConnection);
    }
}
