package com.obvivio.db2util;

/**
 * Byte conversions.
 */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    /** The chars as big-endian UTF-16 units, two bytes each, high byte first. */
    public static byte[] toBytes(char[] chars, int offset, int length)
    {
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++)
        {
            char c = chars[offset + i];
            bytes[2 * i] = (byte) (c >>> 8);
            bytes[2 * i + 1] = (byte) c;
        }
        return bytes;
    }
}
