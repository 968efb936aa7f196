package com.obvivio.jdbcx.db2base;

/**
 * Appears only in BaseClassCreator's signatures; the driver never creates one.
 */
public class CursorInfo
{
}
