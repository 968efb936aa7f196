package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one short value (SMALLINT, 2 bytes). The value converts through the typed
 * getters of BaseData; getShortValue() gives it without a conversion.
 */
public abstract class AbstractSmallintData extends BaseData {

    /** The held value. */
    protected short value;

    protected AbstractSmallintData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = 0;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : Short.valueOf(value);
    }

    /** The held value; 0 when null. */
    public short getShortValue() throws SQLException {
        return nullFlag ? 0 : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object == null ? 0 : toDecimalIn(object, Short.MIN_VALUE, Short.MAX_VALUE, "short").shortValue();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractSmallintData)
            value = ((AbstractSmallintData) other).value;
    }
}
