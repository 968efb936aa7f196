/*
 * TEST STAND-IN, NOT PART OF THE DRIVER.
 * Part of the DB2 stand-in (see Db2StandIn): Derby has no DB2 catalog and refuses schemas whose
 * names begin with SYS, so at start this creates schema DB2CAT with views under the DB2 catalog's
 * table and column names (SYSSCHEMATA, SYSTABLES, SYSCOLUMNS, SYSINDEXES) over Derby's own catalog
 * (SYS.SYSSCHEMAS, SYS.SYSTABLES, SYS.SYSCOLUMNS, SYS.SYSCONSTRAINTS, SYS.SYSKEYS,
 * SYS.SYSCONGLOMERATES). The driver's catalog functions read them when a connection sets
 * catalogSchema=DB2CAT, and under their SYSIBM names without it: the relay hands each request's SQL
 * text to rewriteNames, which makes SYSIBM. DB2CAT. (equal length) before the four names. The
 * other static methods are the views' Java functions: they read Derby's type and index
 * descriptors (as text, such as "VARCHAR(20) NOT NULL" or "UNIQUE BTREE (2, 1)").
 */
package com.obvivio.stubs;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CatalogViews
{
  /** The schema of the views; a run connects with catalogSchema naming it. */
  public static final String SCHEMA = "DB2CAT";

  private static final String TYPE = "CAST(C.COLUMNDATATYPE AS VARCHAR(200))";

  /** DDM code point of the SQL text object (SQLSTT) of a request. */
  static final int SQLSTT = 0x2414;

  /** SYSIBM. before a view's whole name, in the SQL text's bytes read one to one (ISO-8859-1). */
  private static final Pattern SYSIBM_VIEW = Pattern.compile(
    "(?<![A-Z0-9_])SYSIBM\\.(SYSSCHEMATA|SYSTABLES|SYSCOLUMNS|SYSINDEXES)(?![A-Z0-9_])");

  private static final String[] DDL = {
    "CREATE SCHEMA " + SCHEMA,
    function("TYPENAME", "T VARCHAR(200)", "VARCHAR(128)", "typeName"),
    function("TYPELENGTH", "T VARCHAR(200)", "INTEGER", "typeLength"),
    function("TYPESCALE", "T VARCHAR(200)", "INTEGER", "typeScale"),
    function("KEYSEQ", "K VARCHAR(200), C INTEGER", "INTEGER", "keySeq"),
    "CREATE VIEW " + SCHEMA + ".SYSSCHEMATA (NAME, OWNER) AS"
      + " SELECT SCHEMANAME, AUTHORIZATIONID FROM SYS.SYSSCHEMAS",
    // Derby's system tables ('S') are tables to DB2; 'A' is a synonym (DB2's alias), 'V' a view.
    "CREATE VIEW " + SCHEMA + ".SYSTABLES (NAME, CREATOR, TYPE, REMARKS) AS"
      + " SELECT T.TABLENAME, S.SCHEMANAME, CASE T.TABLETYPE WHEN 'S' THEN 'T' ELSE T.TABLETYPE END,"
      + " CAST(NULL AS VARCHAR(254)) FROM SYS.SYSTABLES T JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID",
    // The indexes that back primary keys ('P') and unique constraints ('U'), named as their constraints.
    "CREATE VIEW " + SCHEMA + ".SYSINDEXES (NAME, CREATOR, TBNAME, TBCREATOR, UNIQUERULE, KEYS) AS"
      + " SELECT K.CONSTRAINTNAME, S.SCHEMANAME, T.TABLENAME, S.SCHEMANAME, K.TYPE,"
      + " CAST(G.DESCRIPTOR AS VARCHAR(200)) FROM SYS.SYSCONSTRAINTS K"
      + " JOIN SYS.SYSKEYS Y ON Y.CONSTRAINTID = K.CONSTRAINTID"
      + " JOIN SYS.SYSCONGLOMERATES G ON G.CONGLOMERATEID = Y.CONGLOMERATEID"
      + " JOIN SYS.SYSTABLES T ON T.TABLEID = K.TABLEID JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID",
    // COLNO counts from 0 and KEYSEQ is the column's place in the primary key (null outside it), as in DB2.
    // GENERATED: 'A' for an identity column GENERATED ALWAYS, 'D' BY DEFAULT (Derby keeps a default
    // only for the latter), blank for any other.
    "CREATE VIEW " + SCHEMA + ".SYSCOLUMNS (NAME, TBNAME, TBCREATOR, COLNO, TYPENAME, LENGTH, SCALE,"
      + " CODEPAGE, NULLS, \"DEFAULT\", KEYSEQ, REMARKS, GENERATED) AS"
      + " SELECT C.COLUMNNAME, T.TABLENAME, S.SCHEMANAME, C.COLUMNNUMBER - 1,"
      + " " + SCHEMA + ".TYPENAME(" + TYPE + "), " + SCHEMA + ".TYPELENGTH(" + TYPE + "),"
      + " CAST(" + SCHEMA + ".TYPESCALE(" + TYPE + ") AS SMALLINT),"
      + " CASE WHEN " + TYPE + " LIKE '%FOR BIT DATA%' THEN 0 ELSE 1208 END,"
      + " CASE WHEN " + TYPE + " LIKE '%NOT NULL' THEN 'N' ELSE 'Y' END,"
      + " CAST(C.COLUMNDEFAULT AS VARCHAR(254)), CAST(" + SCHEMA + ".KEYSEQ(I.KEYS, C.COLUMNNUMBER) AS SMALLINT),"
      + " CAST(NULL AS VARCHAR(254)), CASE WHEN C.AUTOINCREMENTINC IS NULL THEN ' '"
      + " WHEN C.COLUMNDEFAULT IS NULL THEN 'A' ELSE 'D' END FROM SYS.SYSCOLUMNS C"
      + " JOIN SYS.SYSTABLES T ON T.TABLEID = C.REFERENCEID JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID"
      + " LEFT JOIN " + SCHEMA + ".SYSINDEXES I ON I.TBCREATOR = S.SCHEMANAME AND I.TBNAME = T.TABLENAME"
      + " AND I.UNIQUERULE = 'P'",
  };

  private CatalogViews()
  {
  }

  private static String function(String name, String parameters, String returns, String method)
  {
    return "CREATE FUNCTION " + SCHEMA + "." + name + "(" + parameters + ") RETURNS " + returns
      + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME '" + CatalogViews.class.getName()
      + "." + method + "'";
  }

  /** Creates the schema, its functions and views in the stand-in's fresh database. */
  public static void create(Connection derby) throws SQLException
  {
    try (Statement s = derby.createStatement())
    {
      for (String ddl : DDL)
        s.execute(ddl);
    }
  }

  /**
   * Rewrites the SQL text (SQLSTT) of a client-to-server DSS in place: SYSIBM. becomes DB2CAT.
   * before the names of the views. Other SYSIBM names (SYSIBM.SYSDUMMY1, which Derby has) stay.
   */
  static void rewriteNames(byte[] dss, int length, Consumer<String> log)
  {
    byte[] schema = (SCHEMA + ".").getBytes(StandardCharsets.US_ASCII);
    IdentityRewriter.forEachObject(dss, length, (cp, off, ll) -> {
      if (cp != SQLSTT) return;
      Matcher names = SYSIBM_VIEW.matcher(new String(dss, off + 4, ll - 4, StandardCharsets.ISO_8859_1));
      while (names.find())
      {
        System.arraycopy(schema, 0, dss, off + 4 + names.start(), schema.length);
        log.accept("SQLSTT: SYSIBM." + names.group(1) + " -> " + SCHEMA + "." + names.group(1));
      }
    });
  }

  /** "CHAR (4) FOR BIT DATA NOT NULL" gives CHARACTER, "DECIMAL(7,2)" DECIMAL, as DB2 names them. */
  public static String typeName(String type)
  {
    String name = type.replace(" NOT NULL", "").replace(" FOR BIT DATA", "").replaceAll(" ?\\(.*", "");
    return name.equals("CHAR") ? "CHARACTER" : name;
  }

  /** The declared length or precision, else the size DB2 stores the type in. */
  public static int typeLength(String type)
  {
    int open = type.indexOf('(');
    if (open >= 0)
      return Integer.parseInt(type.substring(open + 1).split("[,)]")[0].trim());
    switch (typeName(type))
    {
      case "SMALLINT": return 2;
      case "INTEGER": case "REAL": case "DATE": return 4;
      case "TIME": return 3;
      case "TIMESTAMP": return 10;
      case "LONG VARCHAR": return 32700;
      default: return 8;
    }
  }

  /** The declared scale, else 0. */
  public static int typeScale(String type)
  {
    int comma = type.indexOf(',');
    return comma < 0 ? 0 : Integer.parseInt(type.substring(comma + 1, type.indexOf(')')).trim());
  }

  /** The place (from 1) of column number column in an index's column list, or null outside it. */
  public static Integer keySeq(String keys, int column)
  {
    if (keys == null)
      return null;
    String[] columns = keys.substring(keys.indexOf('(') + 1, keys.indexOf(')')).split(", ");
    int place = Arrays.asList(columns).indexOf(String.valueOf(column));
    return place < 0 ? null : place + 1;
  }
}
