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
        if (object == null)
            value = 0;
        else if (object instanceof Number)
            value = ((Short) convertNumber((Number) object));
        else if (object instanceof Boolean)
            value = ((short) (((Boolean) object).booleanValue() ? 1 : 0));
        else
            value = ((Short) convertNumber(toBigDecimal(object, null)));
    }

    private Short convertNumber(Number n) throws SQLException {
        final java.math.BigDecimal d = n instanceof java.math.BigDecimal ? (java.math.BigDecimal) n
                : (n instanceof Double || n instanceof Float) ? java.math.BigDecimal.valueOf(n.doubleValue())
                : java.math.BigDecimal.valueOf(n.longValue());
        if (d.compareTo(java.math.BigDecimal.valueOf(Short.MIN_VALUE)) < 0
                || d.compareTo(java.math.BigDecimal.valueOf(Short.MAX_VALUE)) > 0)
            throw conversionError("short", null);
        return Short.valueOf(d.shortValue());
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractSmallintData)
            value = ((AbstractSmallintData) other).value;
    }
}
