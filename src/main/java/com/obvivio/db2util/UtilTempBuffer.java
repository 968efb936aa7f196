package com.obvivio.db2util;

/**
 * Scratch bytes that a request buffer keeps between uses.
 */
public class UtilTempBuffer
{
    private static final byte[] EMPTY = new byte[0];

    private byte[] bytes = EMPTY;

    private int used;

    /**
     * Empties the buffer. With release, the space is given up as well; otherwise it is kept for
     * the next use.
     */
    public void reset(boolean release)
    {
        used = 0;
        if (release)
            bytes = EMPTY;
    }
}
