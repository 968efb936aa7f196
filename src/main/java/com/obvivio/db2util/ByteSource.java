package com.obvivio.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Streaming char-to-byte encoder (CcsidConverter.newEncoder). Each transfer encodes as many of the
 * offered chars as fit into the target; getConsumed tells how many chars were taken and
 * getResult how many bytes were written. A transfer with end set finishes the sequence, after
 * which the encoder starts over.
 */
public class ByteSource
{
    private static final char[] NO_CHARS = new char[0];

    private static final byte[] NO_BYTES = new byte[0];

    private final CharsetEncoder encoder;

    private int consumed;

    private int result;

    ByteSource(CharsetEncoder encoder)
    {
        this.encoder = encoder;
    }

    /**
     * Encodes up to srcLen chars of src into at most dstLen bytes of dst. Either array may be
     * null (with zero lengths) to finish without data. Returns the number of bytes written.
     */
    public int transfer(char[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen,
            boolean end) throws DbUtilException
    {
        CharBuffer in = src == null ? CharBuffer.wrap(NO_CHARS) : CharBuffer.wrap(src, srcOff, srcLen);
        ByteBuffer out = dst == null ? ByteBuffer.wrap(NO_BYTES) : ByteBuffer.wrap(dst, dstOff, dstLen);
        int inStart = in.position();
        int outStart = out.position();

        CoderResult cr = encoder.encode(in, out, end);
        if (cr.isError())
        {
            encoder.reset();
            CcsidConverter.check(cr);
        }
        if (end && cr.isUnderflow())
            cr = encoder.flush(out);
        // The sequence is over once everything was taken with end set, or when there is no
        // target left to finish into.
        if (end && (dst == null || !cr.isOverflow()))
            encoder.reset();

        consumed = in.position() - inStart;
        result = out.position() - outStart;
        return result;
    }

    /** Chars taken by the last transfer. */
    public int getConsumed()
    {
        return consumed;
    }

    /** Bytes written by the last transfer. */
    public int getResult()
    {
        return result;
    }
}
