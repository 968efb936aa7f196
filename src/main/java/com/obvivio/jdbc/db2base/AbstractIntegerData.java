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
        if (object == null)
            value = 0;
        else if (object instanceof Number)
            value = ((Integer) convertNumber((Number) object));
        else if (object instanceof Boolean)
            value = ((int) (((Boolean) object).booleanValue() ? 1 : 0));
        else
            value = ((Integer) convertNumber(toBigDecimal(object, null)));
    }

    private Integer convertNumber(Number n) throws SQLException {
        final java.math.BigDecimal d = n instanceof java.math.BigDecimal ? (java.math.BigDecimal) n
                : (n instanceof Double || n instanceof Float) ? java.math.BigDecimal.valueOf(n.doubleValue())
                : java.math.BigDecimal.valueOf(n.longValue());
        if (d.compareTo(java.math.BigDecimal.valueOf(Integer.MIN_VALUE)) < 0
                || d.compareTo(java.math.BigDecimal.valueOf(Integer.MAX_VALUE)) > 0)
            throw conversionError("int", null);
        return Integer.valueOf(d.intValue());
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractIntegerData)
            value = ((AbstractIntegerData) other).value;
    }
}
