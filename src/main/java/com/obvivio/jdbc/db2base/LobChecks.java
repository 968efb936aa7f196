package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/** The argument checks of the Clob side (AbstractLob) and the Blob side (LobDescriptor). Positions are 1-based. */
final class LobChecks
{
    private LobChecks()
    {
    }

    // driver message 6070: invalid argument {0} = {1}
    static SQLException invalidArgument(ExceptionFactory exceptions, String name, Object value)
    {
        return exceptions.create(6070, new String[] { name, String.valueOf(value) }, "22023");
    }

    static void checkPosition(ExceptionFactory exceptions, String name, long pos) throws SQLException
    {
        if (pos < 1)
            throw invalidArgument(exceptions, name, pos);
    }

    /** Checks that offset and len pick a part of a string or array of the given size. */
    static void checkPart(ExceptionFactory exceptions, int size, int offset, int len) throws SQLException
    {
        if (offset < 0 || offset > size)
            throw invalidArgument(exceptions, "offset", offset);
        if (len < 0 || offset + len > size)
            throw invalidArgument(exceptions, "len", len);
    }
}
