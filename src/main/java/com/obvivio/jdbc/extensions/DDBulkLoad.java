package com.obvivio.jdbc.extensions;

/**
 * The bulk load object a connection hands out (DB2ImplConnection.createBulkLoad).
 */
public interface DDBulkLoad
{
}
