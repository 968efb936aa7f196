package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The cursor over the values a statement returns in parameters. A statement keeps one cursor;
 * the cursor points at the holder of the current parameter. When a data holder reads a returned
 * parameter value and is not itself the cursor's current holder, it pushes the value to the cursor,
 * which sets it into the current holder. A null value pushes only its type code.
 */
public class BaseCursor {

    /** The holder of the current parameter value; null when none. */
    protected BaseData currentData;

    /** The scale of the current decimal value. */
    public int scale;

    /** The type code of the last pushed value. */
    protected int sqlType;

    public BaseCursor() {
    }

    /** The holder the cursor currently points at, or null. */
    public BaseData getCurrentData() {
        return currentData;
    }

    public void setCurrentData(BaseData data) {
        currentData = data;
        if (data != null)
            sqlType = data.sqlType;
    }

    /** The type code of the last pushed value. */
    public int getSqlType() {
        return sqlType;
    }

    /** A null value of the given type code. */
    public void setSqlType(int type) throws SQLException {
        sqlType = type;
        if (currentData != null)
            currentData.setData(type, null);
    }

    public void setValue(int value) throws SQLException {
        push(Integer.valueOf(value));
    }

    public void setValue(short value) throws SQLException {
        push(Short.valueOf(value));
    }

    public void setValue(long value) throws SQLException {
        push(Long.valueOf(value));
    }

    public void setValue(float value) throws SQLException {
        push(Float.valueOf(value));
    }

    public void setValue(double value) throws SQLException {
        push(Double.valueOf(value));
    }

    public void setValue(String value) throws SQLException {
        push(value);
    }

    public void setValue(Object value) throws SQLException {
        push(value);
    }

    public void setValue(DateTimeValue value) throws SQLException {
        push(value);
    }

    /** Raw bytes of the given type code. */
    public void setValue(byte[] value, int type) throws SQLException {
        sqlType = type;
        if (currentData != null)
            currentData.setData(type, value);
    }

    private void push(Object value) throws SQLException {
        if (currentData != null)
            currentData.setData(currentData.sqlType, value);
    }
}
