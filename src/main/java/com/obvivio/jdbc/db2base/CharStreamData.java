package com.obvivio.jdbc.db2base;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * The base of a parameter value given as a character stream. The holder is built without a
 * connection and is joined to it through setConnection. A String is kept as a reader over it.
 */
public abstract class CharStreamData extends BaseData {

    /** The reader of the value; null when the value is null or has been consumed. */
    protected Reader reader;

    protected CharStreamData() {
    }

    @Override
    public void initialize() {
        super.initialize();
        reader = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return nullFlag ? null : reader;
    }

    @Override
    public void setData(int type, Object object) throws SQLException {
        nullFlag = object == null;
        dirty = true;
        cachedValue = null;
        if (object == null)
            reader = null;
        else if (object instanceof Reader)
            reader = (Reader) object;
        else if (object instanceof String)
            reader = new StringReader((String) object);
        else
            throw conversionError("Reader", null);
    }

    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        if (other instanceof CharStreamData)
            reader = ((CharStreamData) other).reader;
    }
}
