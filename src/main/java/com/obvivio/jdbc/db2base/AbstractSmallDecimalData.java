package com.obvivio.jdbc.db2base;

/**
 * The base of the small decimal holder (driver type code 69). The holder is built without a
 * super constructor call and is joined to its connection through init.
 */
public abstract class AbstractSmallDecimalData extends BaseData {

    protected AbstractSmallDecimalData() {
    }

    /** Joins the holder to its connection and gives it the small decimal type code. */
    protected void init(BaseConnection connection) {
        this.connection = connection;
        this.sqlType = 69;
    }
}
