/*
 * TEST STAND-IN, NOT PART OF THE DRIVER.
 * Part of the DB2 stand-in (see Db2StandIn): rewrites the few identity strings in the first DRDA
 * exchanges of a connection between the driver and Apache Derby's network server, at equal
 * length, so that Derby accepts the driver and the driver sees a DB2 server. Nothing else is
 * changed.
 */
package com.obvivio.stubs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Rewrites identity parameters inside one DSS frame (6-byte DSS header followed by its body).
 * Strings may be EBCDIC (CCSID 500, before the UNICODEMGR switch) or UTF-8/ASCII (after it); the
 * encoding the sender used is kept.
 */
class IdentityRewriter
{
  // DDM code points
  static final int ACCRDB = 0x2001;
  static final int ACCRDBRM = 0x2201;
  static final int EXCSATRD = 0x1443;
  static final int PRDID = 0x112E;
  static final int SRVCLSNM = 0x1147;
  static final int SRVRLSLV = 0x115A;

  /** What the relay makes the server look like: DB2 for Linux, version 7.2. */
  static final String DB2_CLASS_NAME = "QDB2/LINUX";
  static final String DB2_PRODUCT_ID = "SQL07020";
  /** Prefix of the driver's product id, and the one Derby requires of its clients. */
  static final String DRIVER_PREFIX = "DDT";
  static final String DERBY_CLIENT_PREFIX = "DNC";
  /** Prefix of Derby's own product id ("CSSvvrrm"). */
  static final String DERBY_SERVER_PREFIX = "CSS";

  static final Charset EBCDIC = Charset.forName("IBM500");
  static final Charset ASCII = StandardCharsets.US_ASCII;

  private final Consumer<String> log;

  IdentityRewriter(Consumer<String> log)
  {
    this.log = log;
  }

  /**
   * Rewrites a client-to-server DSS in place. Returns true if the frame carried an ACCRDB.
   */
  boolean rewriteRequest(byte[] dss, int length)
  {
    boolean[] sawAccrdb = new boolean[1];
    forEachObject(dss, length, (cp, off, ll) -> {
      if (cp != ACCRDB) return;
      sawAccrdb[0] = true;
      forEachParameter(dss, off, ll, (pcp, poff, pll) -> {
        if (pcp == PRDID) replacePrefix(dss, poff + 4, pll - 4, DRIVER_PREFIX, DERBY_CLIENT_PREFIX, 0, "ACCRDB PRDID");
      });
    });
    return sawAccrdb[0];
  }

  /** The DB2 product id (level) the server is presented with. */
  String productId()
  {
    return DB2_PRODUCT_ID;
  }

  /**
   * Rewrites a server-to-client DSS in place. Returns true if the frame carried an ACCRDBRM (the
   * last reply of the handshake).
   */
  boolean rewriteReply(byte[] dss, int length)
  {
    boolean[] sawAccrdbrm = new boolean[1];
    forEachObject(dss, length, (cp, off, ll) -> {
      if (cp == EXCSATRD)
      {
        forEachParameter(dss, off, ll, (pcp, poff, pll) -> {
          if (pcp == SRVCLSNM) replaceWhole(dss, poff + 4, pll - 4, DB2_CLASS_NAME, "EXCSATRD SRVCLSNM");
          else if (pcp == SRVRLSLV) replacePrefix(dss, poff + 4, pll - 4, DERBY_SERVER_PREFIX, productId(), 5, "EXCSATRD SRVRLSLV");
        });
      }
      else if (cp == ACCRDBRM)
      {
        sawAccrdbrm[0] = true;
        forEachParameter(dss, off, ll, (pcp, poff, pll) -> {
          if (pcp == PRDID) replacePrefix(dss, poff + 4, pll - 4, DERBY_SERVER_PREFIX, productId(), 5, "ACCRDBRM PRDID");
        });
      }
    });
    return sawAccrdbrm[0];
  }

  // ---------------------------------------------------------------------------------------------

  interface Visitor
  {
    void visit(int codePoint, int offset, int length);
  }

  /** Top-level DDM objects of a DSS body (after the 6-byte header). Stops at anything odd. */
  static void forEachObject(byte[] b, int length, Visitor v)
  {
    int off = 6;
    while (off + 4 <= length)
    {
      int ll = u16(b, off);
      if (ll < 4 || (ll & 0x8000) != 0 || off + ll > length) return; // extended length or broken
      v.visit(u16(b, off + 2), off, ll);
      off += ll;
    }
  }

  /** Parameters (LL, CP, data) inside the DDM object at objOff with length objLl. */
  static void forEachParameter(byte[] b, int objOff, int objLl, Visitor v)
  {
    int end = objOff + objLl;
    int off = objOff + 4;
    while (off + 4 <= end)
    {
      int ll = u16(b, off);
      if (ll < 4 || (ll & 0x8000) != 0 || off + ll > end) return;
      v.visit(u16(b, off + 2), off, ll);
      off += ll;
    }
  }

  /**
   * If the data starts with oldPrefix followed by digitCount digits (in ASCII/UTF-8 or EBCDIC),
   * overwrites the start with replacement in the same encoding.
   */
  private void replacePrefix(byte[] b, int off, int len, String oldPrefix, String replacement,
                             int digitCount, String what)
  {
    int need = Math.max(oldPrefix.length() + digitCount, replacement.length());
    if (len < need)
    {
      log.accept(what + ": too short to rewrite, passed unchanged");
      return;
    }
    for (Charset cs : new Charset[] {ASCII, EBCDIC})
    {
      String text = new String(b, off, need, cs);
      if (text.startsWith(oldPrefix) && allDigits(text, oldPrefix.length(), oldPrefix.length() + digitCount))
      {
        byte[] rep = replacement.getBytes(cs);
        String before = new String(b, off, len, cs);
        System.arraycopy(rep, 0, b, off, rep.length);
        log.accept(what + " (" + (cs == ASCII ? "UTF-8" : "EBCDIC") + "): \"" + before + "\" -> \""
          + new String(b, off, len, cs) + "\"");
        return;
      }
    }
    log.accept(what + ": no \"" + oldPrefix + "\" prefix, passed unchanged");
  }

  /** Overwrites the whole string with replacement padded with blanks, in the sender's encoding. */
  private void replaceWhole(byte[] b, int off, int len, String replacement, String what)
  {
    if (len < replacement.length())
    {
      log.accept(what + ": shorter than \"" + replacement + "\", passed unchanged");
      return;
    }
    Charset cs = looksLikeText(b, off, len, ASCII) ? ASCII : EBCDIC;
    String before = new String(b, off, len, cs);
    StringBuilder padded = new StringBuilder(replacement);
    while (padded.length() < len) padded.append(' ');
    byte[] rep = padded.toString().getBytes(cs);
    System.arraycopy(rep, 0, b, off, len);
    log.accept(what + " (" + (cs == ASCII ? "UTF-8" : "EBCDIC") + "): \"" + before + "\" -> \""
      + padded + "\"");
  }

  private static boolean allDigits(String s, int from, int to)
  {
    for (int i = from; i < to; i++)
    {
      if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
    }
    return true;
  }

  /** True if the bytes decode to letters, digits, blanks and common punctuation only. */
  private static boolean looksLikeText(byte[] b, int off, int len, Charset cs)
  {
    String s = new String(b, off, len, cs);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (!(Character.isLetterOrDigit(c) && c < 0x80) && " /.-_()".indexOf(c) < 0) return false;
    }
    return true;
  }

  static int u16(byte[] b, int off)
  {
    return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
  }
}
