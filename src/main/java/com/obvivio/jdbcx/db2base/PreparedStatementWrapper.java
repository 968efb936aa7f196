package com.obvivio.jdbcx.db2base;

/**
 * Appears only in BaseClassCreator's signatures; no job of this driver creates one.
 */
public class PreparedStatementWrapper
{
}
