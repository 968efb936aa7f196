package com.obvivio.jdbc.db2base;

/**
 * Appears only in signatures (BaseClassCreator, BaseSQLTreeTraversalVisitor); the driver never
 * creates one.
 */
public class ComboCache
{
}
