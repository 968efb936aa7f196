package com.obvivio.jdbc.db2base;

/**
 * Renders a double as text for servers that are not sent Java's Double.toString form. The
 * shortest digits that read back as the same double are kept; the value is written without an
 * exponent when that fits in the caller's buffer ("12345678901234567000", "0.000125"), and
 * otherwise with a signed exponent ("1.7976931348623157E+308"). NaN and the infinities keep
 * their Java names.
 */
public final class DoubleFormatter
{
    private DoubleFormatter()
    {
    }

    /**
     * Formats value into buffer and returns the text. The buffer is scratch space; callers pass
     * one of at least 32 chars, which every exponent form fits.
     */
    public static String format( double value, char[] buffer )
    {
        if ( Double.isNaN( value ) || Double.isInfinite( value ) )
            return Double.toString( value );

        // Double.toString gives the shortest round-trip digits, as "d.dddE[-]x" or "ddd.ddd".
        String java = Double.toString( value );
        boolean negative = java.charAt( 0 ) == '-';
        int start = negative ? 1 : 0;
        int ePos = java.indexOf( 'E' );
        String mantissa = ePos < 0 ? java.substring( start ) : java.substring( start, ePos );
        int exponent = ePos < 0 ? 0 : Integer.parseInt( java.substring( ePos + 1 ) );

        // Collect the significant digits and the position of the decimal point within them.
        StringBuilder digits = new StringBuilder( 20 );
        int point = -1;
        for ( int i = 0; i < mantissa.length(); i++ )
        {
            char c = mantissa.charAt( i );
            if ( c == '.' )
                point = digits.length();
            else
                digits.append( c );
        }
        if ( point < 0 )
            point = digits.length();
        point += exponent;
        // Drop leading zeros (they only move the point) and trailing zeros.
        int lead = 0;
        while ( lead < digits.length() - 1 && digits.charAt( lead ) == '0' )
        {
            lead++;
            point--;
        }
        digits.delete( 0, lead );
        int end = digits.length();
        while ( end > 1 && digits.charAt( end - 1 ) == '0' )
            end--;
        digits.setLength( end );
        if ( digits.length() == 1 && digits.charAt( 0 ) == '0' )
            point = 1;

        int n = 0;
        if ( negative )
            buffer[n++] = '-';
        int nDigits = digits.length();
        int plainLength = n + ( point <= 0 ? 2 - point + nDigits
                : ( point >= nDigits ? point : nDigits + 1 ) );
        if ( plainLength <= buffer.length )
        {
            if ( point <= 0 )
            {
                buffer[n++] = '0';
                buffer[n++] = '.';
                for ( int i = point; i < 0; i++ )
                    buffer[n++] = '0';
                for ( int i = 0; i < nDigits; i++ )
                    buffer[n++] = digits.charAt( i );
            }
            else
            {
                for ( int i = 0; i < Math.max( point, nDigits ); i++ )
                {
                    if ( i == point )
                        buffer[n++] = '.';
                    buffer[n++] = i < nDigits ? digits.charAt( i ) : '0';
                }
            }
            return new String( buffer, 0, n );
        }

        // Too long without an exponent: one digit before the point, then E and a signed exponent.
        StringBuilder sb = new StringBuilder( 32 );
        if ( negative )
            sb.append( '-' );
        sb.append( digits.charAt( 0 ) ).append( '.' );
        if ( nDigits > 1 )
            sb.append( digits, 1, nDigits );
        else
            sb.append( '0' );
        int e = point - 1;
        sb.append( 'E' ).append( e < 0 ? '-' : '+' ).append( Math.abs( e ) );
        return sb.toString();
    }
}
