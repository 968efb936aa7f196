package com.obvivio.jdbc.db2base;

/**
 * Whether the extended connection options (withholdcursors, sendStreamAsBlob,
 * batchPerformanceWorkaround) are offered. This driver offers them.
 */
public final class ExtendedOptions
{
    private ExtendedOptions()
    {
    }

    public static boolean available()
    {
        return true;
    }
}
