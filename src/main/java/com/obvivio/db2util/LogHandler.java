package com.obvivio.db2util;

import java.util.logging.ConsoleHandler;

/**
 * The driver's default log handler: records go to standard error, at the level that the
 * java.util.logging configuration gives ConsoleHandler.
 */
public class LogHandler extends ConsoleHandler
{
}
