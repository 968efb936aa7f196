package com.obvivio.db2util;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out CcsidConverters by CCSID (or by Java charset name) and keeps the most recently used
 * ones. The CCSIDs that have no Java alias of their own are mapped by a small table; the rest are
 * found under the JDK's IBM names ("Cp037", "IBM500", "x-IBM930", ...).
 */
public class CcsidManager
{
    private static final Map<Integer, String> CCSID_CHARSETS = new HashMap<Integer, String>();

    static
    {
        CCSID_CHARSETS.put(37, "IBM037");
        CCSID_CHARSETS.put(500, "IBM500");
        CCSID_CHARSETS.put(819, "ISO-8859-1");
        CCSID_CHARSETS.put(367, "US-ASCII");
        CCSID_CHARSETS.put(850, "IBM850");
        CCSID_CHARSETS.put(1208, "UTF-8");
        CCSID_CHARSETS.put(1200, "UTF-16BE");
        CCSID_CHARSETS.put(13488, "UTF-16BE");
        CCSID_CHARSETS.put(17584, "UTF-16BE");
        CCSID_CHARSETS.put(1202, "UTF-16LE");
        CCSID_CHARSETS.put(1252, "windows-1252");
        CCSID_CHARSETS.put(5348, "windows-1252");
        // 1382 (GB 2312 DBCS-PC) has no JDK charset; EUC-CN (1383) carries the same characters
        CCSID_CHARSETS.put(1382, "x-IBM1383");
        CCSID_CHARSETS.put(1383, "x-IBM1383");
        CCSID_CHARSETS.put(1386, "GBK");
        CCSID_CHARSETS.put(1392, "GB18030");
        CCSID_CHARSETS.put(5488, "GB18030");
        CCSID_CHARSETS.put(954, "EUC-JP");
        CCSID_CHARSETS.put(5026, "x-IBM930");
        CCSID_CHARSETS.put(5035, "x-IBM939");
    }

    private final int cacheSize;

    private final CodingErrorAction policy;

    private final LinkedHashMap<String, CcsidConverter> cache;

    /**
     * @param cacheSize how many converters are kept
     * @param policy what converters do with malformed input and unmappable characters (REPLACE
     *               substitutes, IGNORE drops, REPORT raises DbUtilException 1020); null means
     *               REPLACE
     */
    public CcsidManager(int cacheSize, CodingErrorAction policy)
    {
        this.cacheSize = cacheSize;
        this.policy = policy == null ? CodingErrorAction.REPLACE : policy;
        this.cache = new LinkedHashMap<String, CcsidConverter>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CcsidConverter> eldest)
            {
                return size() > CcsidManager.this.cacheSize;
            }
        };
    }

    /**
     * Converter for a CCSID given as decimal text ("500"), or for a Java charset name.
     * @throws DbUtilException 1019 when the CCSID has no charset in this Java runtime
     */
    public synchronized CcsidConverter getConverter(String ccsid) throws DbUtilException
    {
        String key = ccsid.trim();
        CcsidConverter c = cache.get(key);
        if (c == null)
        {
            c = new CcsidConverter(charsetFor(key), policy);
            cache.put(key, c);
        }
        return c;
    }

    /** Converter for a Java charset name, shared through the same cache. */
    synchronized CcsidConverter getCharsetConverter(String charsetName) throws DbUtilException
    {
        String key = "charset:" + charsetName;
        CcsidConverter c = cache.get(key);
        if (c == null)
        {
            c = new CcsidConverter(CcsidConverter.lookup(charsetName), policy);
            cache.put(key, c);
        }
        return c;
    }

    /** Drops every cached converter. */
    public synchronized void reset()
    {
        cache.clear();
    }

    private static Charset charsetFor(String ccsid) throws DbUtilException
    {
        int n;
        try
        {
            n = Integer.parseInt(ccsid);
        }
        catch (NumberFormatException e)
        {
            // not a number: a Java charset name such as "Cp1047" or "UTF-8"
            return CcsidConverter.lookup(ccsid);
        }

        String name = CCSID_CHARSETS.get(n);
        if (name != null && Charset.isSupported(name))
            return Charset.forName(name);

        if (n > 0)
        {
            String padded = n < 100 ? String.format("%03d", n) : Integer.toString(n);
            String[] candidates = {
                "Cp" + padded, "IBM" + padded, "x-IBM" + padded, "IBM0" + n, "windows-" + n
            };
            for (String candidate : candidates)
            {
                try
                {
                    if (Charset.isSupported(candidate))
                        return Charset.forName(candidate);
                }
                catch (IllegalCharsetNameException e)
                {
                    // not a usable name; try the next one
                }
            }
        }
        throw new DbUtilException(1019, ccsid);
    }
}
