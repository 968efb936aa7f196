package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one double value (DOUBLE, 8-byte floating point). The value converts through the typed
 * getters of BaseData; getDouble() gives it without a conversion.
 */
public abstract class AbstractDoubleData extends BaseData {

    /** The held value. */
    protected double value;

    protected AbstractDoubleData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = 0;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : Double.valueOf(value);
    }

    /** The held value; 0 when null. */
    public double getDouble() throws SQLException {
        return nullFlag ? 0 : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object == null ? 0 : toNumber(object).doubleValue();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractDoubleData)
            value = ((AbstractDoubleData) other).value;
    }
}
