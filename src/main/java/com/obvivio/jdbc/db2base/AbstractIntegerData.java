package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one int value (INTEGER, 4 bytes). The value converts through the typed
 * getters of BaseData; getInt() gives it without a conversion.
 */
public abstract class AbstractIntegerData extends BaseData {

    /** The held value. */
    protected int value;

    protected AbstractIntegerData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = 0;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : Integer.valueOf(value);
    }

    /** The held value; 0 when null. */
    public int getInt() throws SQLException {
        return nullFlag ? 0 : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object == null ? 0 : toDecimalIn(object, Integer.MIN_VALUE, Integer.MAX_VALUE, "int").intValue();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractIntegerData)
            value = ((AbstractIntegerData) other).value;
    }
}
