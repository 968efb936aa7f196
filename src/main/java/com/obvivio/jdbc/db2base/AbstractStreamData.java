package com.obvivio.jdbc.db2base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The base of a parameter value given as a byte stream. The holder is built without a
 * connection and is joined to it through setConnection. A byte array or a String (its bytes in
 * the default charset) is kept as a stream over it.
 */
public abstract class AbstractStreamData extends BaseData {

    /** The stream of the value; null when the value is null or has been consumed. */
    protected InputStream stream;

    protected AbstractStreamData() {
    }

    @Override
    public void initialize() {
        super.initialize();
        stream = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : stream;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, ExceptionFactory exceptions) throws SQLException {
        return nullFlag ? null : stream;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        if (object == null)
            stream = null;
        else if (object instanceof InputStream)
            stream = (InputStream) object;
        else if (object instanceof byte[])
            stream = new ByteArrayInputStream((byte[]) object);
        else if (object instanceof String)
            stream = new ByteArrayInputStream(((String) object).getBytes());
        else
            throw conversionError("InputStream", null);
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof AbstractStreamData)
            stream = ((AbstractStreamData) other).stream;
    }
}
