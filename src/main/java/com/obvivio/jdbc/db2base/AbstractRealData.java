package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one float value (REAL, 4-byte floating point). The value converts through the typed
 * getters of BaseData; getFloat() gives it without a conversion.
 */
public abstract class AbstractRealData extends BaseData {

    /** The held value. */
    protected float value;

    protected AbstractRealData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = 0;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : Float.valueOf(value);
    }

    /** The held value; 0 when null. */
    public float getFloat() throws SQLException {
        return nullFlag ? 0 : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object == null ? 0 : toNumber(object).floatValue();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractRealData)
            value = ((AbstractRealData) other).value;
    }
}
