package com.obvivio.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayDeque;

/**
 * Converts between Java chars and the bytes of one CCSID (one java.nio Charset). Instances come
 * from CcsidManager.getConverter or forName. The whole-value methods share one encoder and one
 * decoder and are synchronized; newEncoder/newDecoder hand out streaming coders of their own.
 */
public class CcsidConverter
{
    // decoders kept by releaseDecoder for the next newDecoder
    private static final int DECODER_POOL_SIZE = 4;

    private final Charset charset;

    // what to do with malformed input and unmappable characters
    private final CodingErrorAction policy;

    private final CharsetEncoder encoder;

    private final CharsetDecoder decoder;

    private final int maxBytesPerChar;

    private final boolean variableWidth;

    private final ArrayDeque<ByteDecoder> decoders = new ArrayDeque<ByteDecoder>();

    CcsidConverter(Charset charset, CodingErrorAction policy)
    {
        this.charset = charset;
        this.policy = policy;
        this.encoder = createEncoder();
        this.decoder = createDecoder();
        this.maxBytesPerChar = (int) Math.ceil(encoder.maxBytesPerChar());
        // Fixed width means a blank already takes the widest encoding: 1 byte for SBCS, 2 for
        // UTF-16 and DBCS-only sets. UTF-8 and mixed SBCS/DBCS sets encode it in fewer bytes.
        this.variableWidth = blankWidth() < maxBytesPerChar;
    }

    /**
     * Converter for a Java charset name (e.g. "UTF-16BE"). With a registry, the converter is
     * shared through its cache and uses its error policy.
     */
    public static CcsidConverter forName(String charsetName, CcsidManager registry)
            throws DbUtilException
    {
        if (registry != null)
            return registry.getCharsetConverter(charsetName);
        return new CcsidConverter(lookup(charsetName), CodingErrorAction.REPLACE);
    }

    static Charset lookup(String charsetName) throws DbUtilException
    {
        try
        {
            return Charset.forName(charsetName);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException e)
        {
            throw new DbUtilException(1019, charsetName);
        }
    }

    /** Worst-case number of bytes one char can take. */
    public int maxBytesPerChar()
    {
        return maxBytesPerChar;
    }

    /** True when chars take different numbers of bytes (UTF-8, mixed SBCS/DBCS). */
    public boolean isVariableWidth()
    {
        return variableWidth;
    }

    public boolean isFixedWidth()
    {
        return !variableWidth;
    }

    /** True for fixed two bytes per char (UTF-16, DBCS). */
    public boolean isDoubleByte()
    {
        return !variableWidth && maxBytesPerChar == 2;
    }

    public byte[] encode(String s) throws DbUtilException
    {
        ByteBuffer out = encodeAll(CharBuffer.wrap(s));
        byte[] result = new byte[out.remaining()];
        out.get(result);
        return result;
    }

    /**
     * Encodes s; encodedLength[0] receives the number of valid bytes, which may be fewer than the
     * length of the returned array.
     */
    public byte[] encode(String s, int[] encodedLength) throws DbUtilException
    {
        ByteBuffer out = encodeAll(CharBuffer.wrap(s));
        encodedLength[0] = out.remaining();
        return out.array();
    }

    public byte[] encode(char[] chars, int offset, int length) throws DbUtilException
    {
        ByteBuffer out = encodeAll(CharBuffer.wrap(chars, offset, length));
        byte[] result = new byte[out.remaining()];
        out.get(result);
        return result;
    }

    /** Encodes s into target from position; returns the number of bytes written. */
    public int encode(String s, byte[] target, int position) throws DbUtilException
    {
        return encodeInto(CharBuffer.wrap(s), target, position);
    }

    /** Encodes length chars into target from position; returns the number of bytes written. */
    public int encode(char[] chars, int offset, int length, byte[] target, int position)
            throws DbUtilException
    {
        return encodeInto(CharBuffer.wrap(chars, offset, length), target, position);
    }

    public String decode(byte[] bytes, int offset, int length) throws DbUtilException
    {
        return decodeAll(ByteBuffer.wrap(bytes, offset, length)).toString();
    }

    /** Decodes length bytes into target from position; returns the number of chars written. */
    public int decode(byte[] bytes, int offset, int length, char[] target, int position)
            throws DbUtilException
    {
        CharBuffer out = CharBuffer.wrap(target, position, target.length - position);
        synchronized (decoder)
        {
            decoder.reset();
            ByteBuffer in = ByteBuffer.wrap(bytes, offset, length);
            check(decoder.decode(in, out, true));
            check(decoder.flush(out));
        }
        return out.position() - position;
    }

    /** A streaming encoder of its own. */
    public ByteSource newEncoder()
    {
        return new ByteSource(createEncoder());
    }

    /** A streaming decoder, reused from the ones given back through releaseDecoder. */
    public ByteDecoder newDecoder()
    {
        synchronized (decoders)
        {
            ByteDecoder d = decoders.poll();
            if (d != null)
                return d;
        }
        return new ByteDecoder(createDecoder());
    }

    public void releaseDecoder(ByteDecoder d)
    {
        d.reset();
        synchronized (decoders)
        {
            if (decoders.size() < DECODER_POOL_SIZE)
                decoders.push(d);
        }
    }

    private CharsetEncoder createEncoder()
    {
        return charset.newEncoder().onMalformedInput(policy).onUnmappableCharacter(policy);
    }

    private CharsetDecoder createDecoder()
    {
        return charset.newDecoder().onMalformedInput(policy).onUnmappableCharacter(policy);
    }

    private int blankWidth()
    {
        try
        {
            return charset.newEncoder().encode(CharBuffer.wrap(" ")).remaining();
        }
        catch (java.nio.charset.CharacterCodingException e)
        {
            // a set without a blank (e.g. DBCS-only without a mapping): treat it as fixed width
            return maxBytesPerChar;
        }
    }

    private ByteBuffer encodeAll(CharBuffer in) throws DbUtilException
    {
        // room for the worst case plus a shift byte, so one pass normally suffices
        ByteBuffer out = ByteBuffer.allocate(in.remaining() * maxBytesPerChar + 1);
        synchronized (encoder)
        {
            encoder.reset();
            CoderResult cr;
            while ((cr = encoder.encode(in, out, true)).isOverflow())
                out = grow(out);
            check(cr);
            while ((cr = encoder.flush(out)).isOverflow())
                out = grow(out);
            check(cr);
        }
        out.flip();
        return out;
    }

    private int encodeInto(CharBuffer in, byte[] target, int position) throws DbUtilException
    {
        ByteBuffer out = ByteBuffer.wrap(target, position, target.length - position);
        synchronized (encoder)
        {
            encoder.reset();
            check(encoder.encode(in, out, true));
            check(encoder.flush(out));
        }
        return out.position() - position;
    }

    private CharBuffer decodeAll(ByteBuffer in) throws DbUtilException
    {
        CharBuffer out = CharBuffer.allocate(
                (int) Math.ceil(in.remaining() * (double) decoder.maxCharsPerByte()) + 1);
        synchronized (decoder)
        {
            decoder.reset();
            CoderResult cr;
            while ((cr = decoder.decode(in, out, true)).isOverflow())
                out = grow(out);
            check(cr);
            while ((cr = decoder.flush(out)).isOverflow())
                out = grow(out);
            check(cr);
        }
        out.flip();
        return out;
    }

    private static ByteBuffer grow(ByteBuffer b)
    {
        ByteBuffer n = ByteBuffer.allocate(b.capacity() * 2 + 16);
        b.flip();
        n.put(b);
        return n;
    }

    private static CharBuffer grow(CharBuffer b)
    {
        CharBuffer n = CharBuffer.allocate(b.capacity() * 2 + 16);
        b.flip();
        n.put(b);
        return n;
    }

    /** Turns an error or a full target into DbUtilException 1020. */
    static void check(CoderResult cr) throws DbUtilException
    {
        if (cr.isOverflow())
            throw new DbUtilException(1020, "the target buffer is too small");
        if (cr.isError())
            throw new DbUtilException(1020, cr.toString());
    }
}
