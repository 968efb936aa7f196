package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.CcsidConverter;

/**
 * What the driver knows of a column or parameter when it creates the holder of its value.
 */
public interface ColumnInfo
{
    int getPrecision();

    int getScale();

    /** The converter of the column's character data for a connection with these properties. */
    CcsidConverter getConverter( DriverProperties properties );
}
