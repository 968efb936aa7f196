package com.obvivio.jdbc.db2base;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Turns the text a caller gives for a binary value into bytes. Without a charset the text is
 * read as hexadecimal, two digits per byte ("0A1b" gives 0x0A 0x1B), the form binary values
 * are shown in as text; with a charset the text is encoded in it.
 */
public final class StringCodec
{
    private StringCodec()
    {
    }

    public static byte[] encode( String value, String charset, ExceptionFactory exceptions ) throws SQLException
    {
        if ( charset != null )
        {
            try
            {
                return value.getBytes( charset );
            }
            catch ( UnsupportedEncodingException e )
            {
                throw exceptions.wrap( e );
            }
        }
        int length = value.length();
        // An odd number of digits or a character that is not a hex digit cannot be converted.
        if ( ( length & 1 ) != 0 )
            throw exceptions.create( 6104 );
        byte[] bytes = new byte[length / 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            int high = Character.digit( value.charAt( 2 * i ), 16 );
            int low = Character.digit( value.charAt( 2 * i + 1 ), 16 );
            if ( high < 0 || low < 0 )
                throw exceptions.create( 6104 );
            bytes[i] = (byte) ( ( high << 4 ) | low );
        }
        return bytes;
    }
}
