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
        if (object == null)
            value = 0;
        else if (object instanceof Number)
            value = ((Long) convertNumber((Number) object));
        else if (object instanceof Boolean)
            value = ((long) (((Boolean) object).booleanValue() ? 1 : 0));
        else
            value = ((Long) convertNumber(toBigDecimal(object, null)));
    }

    private Long convertNumber(Number n) throws SQLException {
        final java.math.BigDecimal d = n instanceof java.math.BigDecimal ? (java.math.BigDecimal) n
                : (n instanceof Double || n instanceof Float) ? java.math.BigDecimal.valueOf(n.doubleValue())
                : java.math.BigDecimal.valueOf(n.longValue());
        if (d.compareTo(java.math.BigDecimal.valueOf(Long.MIN_VALUE)) < 0
                || d.compareTo(java.math.BigDecimal.valueOf(Long.MAX_VALUE)) > 0)
            throw conversionError("long", null);
        return Long.valueOf(d.longValue());
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractBigintData)
            value = ((AbstractBigintData) other).value;
    }
}
