package com.obvivio.jdbc.db2.drda;

/**
 * A source of LOB data on the server that a data value can read from later (a LOB locator held
 * by an open query).
 */
public interface DrdaStreamSource
{
}
