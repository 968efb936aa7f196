package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2base.BaseLocalMessages;

/**
 * The DB2 driver's messages, from the Db2Local bundle beside this class.
 */
public class Db2LocalMessages extends BaseLocalMessages
{
}
