package com.obvivio.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Streaming byte-to-char decoder (CcsidConverter.newDecoder). Input is taken whole as long as the
 * output has room: bytes that do not yet make a complete char (for example half of a UTF-16
 * unit) are kept and decoded with the next call. A call with end set finishes the sequence, after
 * which the decoder starts over.
 */
public class ByteDecoder
{
    private static final char[] NO_CHARS = new char[0];

    private final CharsetDecoder decoder;

    // bytes taken but not yet decoded, between position 0 and pending.position()
    private ByteBuffer pending = ByteBuffer.allocate(64);

    private int consumed;

    ByteDecoder(CharsetDecoder decoder)
    {
        this.decoder = decoder;
    }

    /**
     * Decodes len bytes of src into at most dstLen chars of dst. Either array may be null (with
     * zero lengths) to finish without data. Returns the number of chars written.
     */
    public int decode(byte[] src, int off, int len, char[] dst, int dstOff, int dstLen,
            boolean end) throws DbUtilException
    {
        if (src == null)
            len = 0;
        if (pending.remaining() < len)
        {
            ByteBuffer n = ByteBuffer.allocate(pending.position() + len + 64);
            pending.flip();
            n.put(pending);
            pending = n;
        }
        int held = pending.position();
        if (len > 0)
            pending.put(src, off, len);

        CharBuffer out = dst == null ? CharBuffer.wrap(NO_CHARS) : CharBuffer.wrap(dst, dstOff, dstLen);
        int outStart = out.position();

        pending.flip();
        CoderResult cr = decoder.decode(pending, out, end);
        if (!cr.isError() && end && cr.isUnderflow())
            cr = decoder.flush(out);
        if (cr.isOverflow())
        {
            // The output is full: new bytes that were not decoded stay with the caller, and only
            // bytes held from earlier calls are kept.
            consumed = Math.max(0, pending.position() - held);
            pending.limit(held + consumed);
        }
        else
        {
            // Everything was taken; an incomplete tail waits here for the next call.
            consumed = len;
        }
        pending.compact();
        if (cr.isError())
        {
            reset();
            CcsidConverter.check(cr);
        }
        if (end && (dst == null || !cr.isOverflow()))
            reset();
        return out.position() - outStart;
    }

    /** New bytes taken by the last decode (bytes kept for the next call count as taken). */
    int getConsumed()
    {
        return consumed;
    }

    /** Chars that len more bytes can yield at most, counting the bytes held back. */
    int maxChars(int len)
    {
        return (int) Math.ceil((pending.position() + len) * (double) decoder.maxCharsPerByte()) + 2;
    }

    void reset()
    {
        decoder.reset();
        pending.clear();
    }
}
