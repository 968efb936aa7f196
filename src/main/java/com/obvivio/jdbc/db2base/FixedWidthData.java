package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one value kept as a Java object, read and written whole by the
 * statement's data type.
 */
public abstract class FixedWidthData extends BaseData {

    /** The held value; null when the value is null. */
    protected Object value;

    protected FixedWidthData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object;
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof FixedWidthData)
            value = ((FixedWidthData) other).value;
    }
}
