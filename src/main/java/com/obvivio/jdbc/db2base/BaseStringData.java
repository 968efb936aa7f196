package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The base of a holder of one value kept as a Java String. The holder is built without a
 * connection and is joined to it through setConnection.
 */
public abstract class BaseStringData extends BaseData {

    /** The held value; null when the value is null. */
    protected String stringValue;

    protected BaseStringData() {
    }

    @Override
    public void initialize() {
        super.initialize();
        stringValue = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : stringValue;
    }

    @Override
    public String getString() throws SQLException {
        return nullFlag ? null : stringValue;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        if (object == null)
            stringValue = null;
        else if (object instanceof byte[])
            stringValue = new String((byte[]) object);
        else
            stringValue = object.toString();
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof BaseStringData)
            stringValue = ((BaseStringData) other).stringValue;
        else
            stringValue = other.nullFlag ? null : other.getString();
    }
}
