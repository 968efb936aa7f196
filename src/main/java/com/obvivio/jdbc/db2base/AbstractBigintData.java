package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one long value (BIGINT, 8 bytes). The value converts through the typed
 * getters of BaseData; getLongValue() gives it without a conversion.
 */
public abstract class AbstractBigintData extends BaseData {

    /** The held value. */
    protected long value;

    protected AbstractBigintData(BaseConnection connection, int sqlType) {
        super(connection, sqlType);
    }

    @Override
    public void initialize() {
        super.initialize();
        value = 0;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : Long.valueOf(value);
    }

    /** The held value; 0 when null. */
    public long getLongValue() throws SQLException {
        return nullFlag ? 0 : value;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        value = object == null ? 0 : toDecimalIn(object, Long.MIN_VALUE, Long.MAX_VALUE, "long").longValue();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractBigintData)
            value = ((AbstractBigintData) other).value;
    }
}
