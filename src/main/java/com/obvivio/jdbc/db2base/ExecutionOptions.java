package com.obvivio.jdbc.db2base;

/**
 * Appears only in signatures (BaseClassCreator, BaseSQLTreeTraversalVisitor); no job of this driver
 * creates one.
 */
public class ExecutionOptions
{
}
