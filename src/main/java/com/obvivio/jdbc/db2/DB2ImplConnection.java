/*
 * Implements a DB2 connection over the DRDA protocol on top of the generic ConnectionContext
 * framework. open() first turns the connection properties into the public fields below
 * (loadProperties), then logs on (connectTo), retrying when the server refuses encryption or the
 * code page. It then runs setup SQL such as schema, path, optimization and client information. The
 * shared session, output buffer, reader and TransactionEnd created at logon carry commit and
 * rollback, savepoints, cancellation through a second connection, query timeouts, user switching
 * and catalog lookups. Nearly every method dereferences session, so open() must have succeeded
 * before anything else is called.
 */
package com.obvivio.jdbc.db2;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Ucs2StreamValue;
import com.obvivio.jdbc.db2.data.Db2BooleanData;
import com.obvivio.jdbc.db2.data.Db2ScaledNumericData;
import com.obvivio.jdbc.db2.data.Db2TimeData;
import com.obvivio.jdbc.db2.data.ExtendedColumnValue;
import com.obvivio.jdbc.db2.data.LongColumnValue;
import com.obvivio.jdbc.db2.data.NullableRowValue;
import com.obvivio.jdbc.db2.data.DB2TimestampWithTimeZoneData;
import com.obvivio.jdbc.db2.data.DecimalColumnValue;
import com.obvivio.jdbc.db2.data.SizedCursorValue;
import com.obvivio.jdbc.db2.data.Type10Data;
import com.obvivio.jdbc.db2.data.DateValue;
import com.obvivio.jdbc.db2.data.Type12Data;
import com.obvivio.jdbc.db2.data.DB2TimestampData;
import com.obvivio.jdbc.db2.data.DecimalValue;
import com.obvivio.jdbc.db2.data.Db2StreamedLobData;
import com.obvivio.jdbc.db2.data.CharacterStreamValue;
import com.obvivio.jdbc.db2.data.BlobValue;
import com.obvivio.jdbc.db2.data.ClobValue;
import com.obvivio.jdbc.db2.data.Type21Data;
import com.obvivio.jdbc.db2.data.BinaryValue;
import com.obvivio.jdbc.db2.data.SmallIntColumnValue;
import com.obvivio.jdbc.db2.data.IntegerValue;
import com.obvivio.jdbc.db2.data.StreamValue;
import com.obvivio.jdbc.db2.data.Db2ObjectValueData;
import com.obvivio.jdbc.db2.data.FixedLengthValue;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaRequestSender;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.TransactionEnd;
import com.obvivio.jdbc.db2base.BaseBulkLoad;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseHandler;
import com.obvivio.jdbc.db2base.BaseImplDatabaseMetaData;
import com.obvivio.jdbc.db2base.BaseImplResultSet;
import com.obvivio.jdbc.db2base.BaseImplStatement;
import com.obvivio.jdbc.db2base.BaseSQL;
import com.obvivio.jdbc.db2base.ColumnInfo;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DriverPropertyList;
import com.obvivio.jdbc.db2base.ExtendedOptions;
import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.Properties;

/**
 * The framework calls the overridden hooks below. Every DRDA object created here (session, output
 * buffer, requests, statements) receives this connection in its constructor, which is why most
 * settings are kept in public fields.
 */
public class DB2ImplConnection extends ConnectionContext {
  private static String footprint = "$Revision: #9 $";

  // Network
  public DrdaOutputBuffer drdaStream;
  /**
   * Reader taken from session.getCachedCommand() at logon; the TransactionEnd sender and the logon
   * request share it, and closeConnection closes it.
   */
  public DrdaDssReader drdaChannel;
  /**
   * Replaced by a new DrdaConnection on every logon attempt in connectTo, so after a retry it
   * refers only to the last attempt.
   */
  public DrdaConnection session;
  /**
   * Only mark(), unmark() and isMarked() touch this flag in this class.
   */
  private boolean marked;
  /**
   * Set before the first logon attempt; commitTransaction and rollbackTransaction in distributed
   * mode send nothing while it is false.
   */
  public boolean initialized;
  /**
   * Copy of super.distributed, taken at open().
   */
  public boolean strict;
  /**
   * Null until the first cancelStatement opens it, and set back to null when a server refuses an
   * interrupt, so the next cancel opens a new one.
   */
  DrdaRequestSender auxSession;
  public byte[] buffer;
  /**
   * Every statement made by createImplStatement is pushed on the front; resetStatements walks this
   * list to release sections and clear pending cursor flags.
   */
  LinkedList<DB2ImplStatement> statements;

  /**
   * host and port copy serverName and portNumber in loadProperties; openAuxConnection connects
   * with them.
   */
  public String host;
  public String port;
  public String databaseName;
  /**
   * Read from the addtoCreateTable property and handed to each new statement by
   * createImplStatement.
   */
  public String createTableSuffix;
  /**
   * After loadProperties this always holds an upper-case value: either packageCollection, or
   * collectionId when packageCollection is left at its default and collectionId is not.
   */
  public String collectionId;
  public String packageCollection;
  public String dynamicSections;
  /**
   * Transaction mode: open() starts it at 2, and setTransactionMode accepts only 1, 2, 4 and 8, or
   * 0 on a server with platform code 8.
   */
  public int mode;
  public String grantee;
  public String grantExecute;
  public String replacePackage;
  public String packageOwner;
  public String defaultQualifier;
  /**
   * Built from the property's password characters; stays null when there are none, which
   * loadProperties rejects with 7091 unless the mechanism is Kerberos or Client.
   */
  public String password;
  public String serverName;
  public String portNumber;
  public String withholdCursors;
  public String stripNewlines;
  public String alternateId;
  /**
   * True when the catalogIncludesSynonyms property is absent.
   */
  public boolean catalogIncludesSynonyms;
  public String codePageOverride;
  public boolean batchPerformanceWorkaround;
  public String securityMechanism;
  public String authenticationMethod;
  public String charSetFor65535;
  public String catalogSchema;
  public boolean useCurrentSchema;
  /**
   * Cleared by open() for some server levels; once false, the setClient* methods send nothing and
   * only truncate and return the value.
   */
  private boolean clientInfoEnabled = true;
  public boolean allowImplicitResultSetCloseForXA;
  public int resultsetMetaDataOptions = 0;
  public boolean enableCancelTimeout;
  /**
   * True unless the AutoCommitResults property says otherwise.
   */
  public boolean autoCommitResults = true;
  public String servicePrincipalName;
  public boolean kerberos;
  public boolean skipConnectionChecks;
  public String encryptionMethod;
  /**
   * Clamped by loadProperties to 32767..0x200000; when absent it is 0x200000 (2097152).
   */
  public int queryBlockSize;

  // XML type
  public int xmlDescribeType;

  // Security/Encryption
  public String keyPassword;
  public String keyStore;
  public String keyStorePassword;
  public String trustStore;
  public String trustStorePassword;
  public boolean validateServerCertificate = true;
  public String hostNameInCertificate;

  /**
   * When set, open() sends it unquoted as SET PATH = value, so it must already be valid SQL path
   * syntax.
   */
  public String currentFunctionPath;

  // Client info
  public String programId;
  /**
   * Padded with '0' or cut to exactly eight characters by loadProperties when the property is not
   * empty.
   */
  public String accountingPrefix;
  public String applicationName;

  // Lobs
  public long maxClobLength = 2147483647L; // the largest CLOB DB2 holds
  /**
   * Defaults to 2048 when the property is absent.
   */
  public int longDataCacheSize = 2048;
  public String lobStreamingProtocol;
  /**
   * Defaults to 1048576 when maxLOBChunkSize is absent.
   */
  public int maxLobChunkSize;
  /**
   * Never negative after loadProperties and never above queryBlockSize; negative input falls back
   * to 131072.
   */
  public int smallDynamicLobSize;
  /**
   * Never below smallDynamicLobSize; open() raises it to Integer.MAX_VALUE on platform code 8
   * unless the property was given.
   */
  public int mediumDynamicLobSize;
  /**
   * Records whether mediumDynamicLobSize came from a property, so open() overrides only a
   * defaulted value.
   */
  boolean mediumLobSizeSet;

  // Optimization
  public int concurrentAccessResolution;
  /**
   * -1 means not set; loadProperties maps anything outside 0..9 to -1, and open() sends SET
   * CURRENT QUERY OPTIMIZATION only for 0..9.
   */
  public int currentQueryOptimization;
  public String optimizationProfile;
  public String optimizationProfileToFlush;

  public boolean useLegacyMetaDataQueries;
  /**
   * Keeps its previous value when the property is not a number.
   */
  public int columnNameBehavior;

  // timestamptz
  public boolean fetchTswtzAsTimestamp = false;

  /**
   * -1 until SBCSCodePage parses as an int; open() passes it as the first code page setting to
   * logon.
   */
  public int sbcsCodePage = -1;
  /**
   * Starts at 1 in the constructor and is increased by each commit, rollback and rollback to
   * savepoint that returns normally.
   */
  public int operationCount;
  public boolean busy;
  /**
   * Built in connectTo on the same session, reader and output buffer as the logon request; it
   * carries commit and rollback.
   */
  protected TransactionEnd sender;
  /**
   * The logon request of the last attempt; open() reads its encryptionUnsupported flag after a
   * failure and then hands it to session.wireWriter.
   */
  public DrdaRequest2 mainStream;
  public boolean useForUpdateWithConcurUpdatable;
  public boolean explicitlyCloseStoredProcedureCursors;

  /**
   * defaultSchema, defaultPath and currentPath are captured by the first switchUser that needs
   * them and stay set; restoreUser returns to the two defaults.
   */
  private String defaultSchema = null;
  private String defaultPath = null;
  private String currentPath = null;

  // MetaData
  DB2ImplDatabaseMetaData metaData;

  /**
   * Only sets fields; no network work happens until open().
   */
  public DB2ImplConnection() {
    // 0x27 is the apostrophe, the quote of SQL string literals.
    super.quoteChar = 0x27;
    statements = new LinkedList<>();
    // The counter starts at 1 rather than 0.
    operationCount = 1;
    super.driverMode  = 2;
  }

  /**
   * Registers the connection properties, each with a description and a default value; a few also
   * name the values they accept. loadProperties later reads them by name.
   */
  @Override
  protected void addDriverProperties(final DriverPropertyList props)
  {
    props.add("databaseName",
        "Database name, Used for connections to UDB",
        null, null, false);

    props.add("portNumber",
        "Port number",
        "50000", null, false);

    props.add("locationName",
        "Location Name, Used for connections to OS/390, zOS, and AS/400",
        null, null, false);

    props.add("password", "Login Password", "", null, false);

    props.add("user", "User name", "", null, false);

    props.add("ServerName",
        "Name of server to connect to",
        null, null, false);

    props.add("packageCollection",
        "Collection where the system packages reside",
        DrdaConstants.NULL_PACKAGE_COLLECTION, null, false);

    props.add("createDefaultPackage",
        "Creates DB2 JDBC Default Package.",
        DrdaConstants.FALSE_VALUE, null, false);

    props.add("dynamicSections", "Specifies the number of statements\tthat the the DB2 driver package can\tprepare for a single user.",
        DrdaConstants.VERSION_200, null, false);

    props.add("grantee",
        "The userId to GRANT execute privileges to",
        DrdaConstants.PUBLIC_AUTH_ID,
        null, false);

    props.add("grantExecute",
        "Performs GRANT execute privileges to the specified grantee",
        DrdaConstants.TRUE_VALUE,
        null, false);

    props.add("packageOwner","Owner of the package.",null, null, false);

    props.add("replacePackage", "Replace Existing Package",
        DrdaConstants.FALSE_VALUE, null, false);

    props.add("allowImplicitResultSetCloseForXA",
        "Allows server to implicitly close resultSets",
        DrdaConstants.TRUE_VALUE, null, false);

    props.add("catalogSchema",
        "Allows user to specify alternate catalog for catalog functions",
        null, null, false);

    props.add("useCurrentSchema",
        "Restricts unqualified catalog queries and wildcard queries to the current schema",
        DrdaConstants.FALSE_VALUE, null, false);

    props.add("enableCancelTimeout",
        "Subjects cancel requests to same query timeout value as the statement",
        DrdaConstants.FALSE_VALUE, null, false);

    props.add("charSetFor65535", "Specifies charset for translating binary data",
        "", null, false);

    props.add("addtoCreateTable", "Specifies the String to append to each CREATE statement.",
        null, null, false);

    props.add("stripNewlines",
        "Strips newline characters from SQL statements before prepare.",
        DrdaConstants.FALSE_VALUE, null, false);

    props.add("alternateID", "Alternate Schema for qualifying database objects.",
        null, null, false);

    props.add("codePageOverride", "Code page override",
        null, null, false);

    // securityMechanism and authenticationMethod accept the same choices; loadProperties merges
    // the two into securityMechanism.
    String[] mechs = new String[] {"None", "ClearText", "EncryptedPassword", "EncryptedUIDPassword",
        "Client", "Kerberos", "EncryptedPasswordAES", "EncryptedUIDPasswordAES"};

    props.add("securityMechanism", "Specifies securityMechanism for db connection",
        "ClearText", mechs, false);

    props.add("authenticationMethod", "Authentication method used to connect",
        "ClearText", mechs, false);

    props.add("encryptionMethod", "Type of encryption to use for the connection",
        "noEncryption", new String[] {"noEncryption", "DBEncryption", "requestDBEncryption", "SSL"}, false);

    props.add("XMLDescribeType", "Specify whether the driver describes XML columns as BLOB or CLOB", "",
        new String[] {"BLOB", "CLOB", ""}, false);

    props.add("keyStore", "The location of the key store used for SSL client authentication", "", null, false);

    props.add("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);

    props.add("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null, false);

    props.add("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);

    props.add("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);

    props.add("validateServerCertificate", "Specifies whether the driver will validate the server certificate returned by the database server.",
        "true", null, false);

    props.add("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.","", null, false);

    props.add("currentFunctionPath", "A comma separated list of schema names which identify the path to use when resolving unqualified function, data type, and stored procedure references.", "", null, false);

    props.add("lobStreamingProtocol", "Indicates the protocol to use for fetching LOB/XML data from the server",
        "streaming", new String[] { "streaming", "materialize"}, false);

    props.add("longDataCacheSize", "Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data",
        "2048", null, false);

    props.add("concurrentAccessResolution", "Specifies whether the read transaction can access a rows that are currently locked by write transactions",
        "auto", new String[] { "auto", "useCurrentlyCommitted", "waitForOutcome"}, false);

    props.add("currentQueryOptimization", "Specifies a value that controls the class of query optimization that is performed by the database manager when SQL is executed.",
        "-1", null, false);

    // Passed to the server as SET CURRENT OPTIMIZATION PROFILE = value
    props.add("optimizationProfile", "Specifies an optimization profile that is used during SQL execution by setting the server's OPTIMIZATION PROFILE special register",
        null, null, false);

    // Passed to the server as FLUSH OPTIMIZATION PROFILE CACHE
    props.add("optimizationProfileToFlush", "Specifies an optimization profile that is to be removed from the optimization profile cache",
        null, null, false);

    props.add("FetchTSWTZasTimestamp","Turn on to fetch TIMESTAMP WITH TIME ZONE values as timestamps", "false", null, false);

    // These two properties exist only with extended options, and loadProperties reads
    // withholdcursors under the same condition.
    if (ExtendedOptions.available()) {
      props.add("withholdcursors", "Hold Cursors Over Commit", DrdaConstants.TRUE_VALUE, null, false);
      props.add("sendStreamAsBlob", "Limits binary streams to the BLOB datatype", DrdaConstants.FALSE_VALUE, null, false);
    }

    // The following properties are deprecated.
    props.add("collectionId", "Deprecated.",
        null, null, false);

    props.add("defaultQualifier", "Deprecated.",
        null, null, false);

    props.add("packageName", "Deprecated.",
        DrdaConstants.VENDOR_ID, null, false);

    props.add("versionName", "Deprecated.",
        DrdaConstants.VERSION_ONE, null, false);

    props.add("isolationLevel", "Deprecated.",
        DrdaConstants.CURSOR_STABILITY, null, false);

    props.add("forceFixRow", "Deprecated.",
        DrdaConstants.FALSE_VALUE, null, false);
  }

  /**
   * Created once on first use and then reused; getSchemaName shares the same instance.
   */
  @Override
  public BaseImplDatabaseMetaData getImplDatabaseMetaData() throws SQLException
  {
    if (metaData == null)
      metaData = new DB2ImplDatabaseMetaData(this);

    return metaData;
  }

  @Override
  public BaseHandler createHandler() throws SQLException {
    return new DB2Handler(this);
  }

  @Override
  public Socket getSocket()
  {
    // Needs the session that open() creates.
    return session.socket;
  }

  /**
   * Connects and prepares the session: loads properties, logs on with retries, checks server
   * features, handles the default package options, runs the setup statements and applies client
   * information. Failures in the path and optimization steps become warnings, but other failures
   * end open() with an exception.
   */
  @Override
  public void open() throws SQLException {
    boolean done = false;

    // The connection is marked busy for the whole open sequence.
    busy = true;

    this.mode = 2;

    this.initialized = true;
    // strict follows the distributed setting.
    this.strict = super.distributed;

    // Must come first: connectTo reads serverName, portNumber, securityMechanism and
    // encryptionMethod, which are set here.
    loadProperties();

    // -1 when SBCSCodePage was not given.
    int ccsidSetting = sbcsCodePage;

    // Retry without encryption, or with UTF-8, when the server rejects the first attempt.
    while (!done) {
      // Each pass builds a completely new session; the loop ends on success or when one of the
      // branches below rethrows.
      try {
        connectTo(ccsidSetting);
        done = true;
      }
      catch (SQLException e) {
        // When the server cannot encrypt and encryption was only requested, the field switches to
        // noEncryption and warning 7132 is added. The next connectTo builds a new request with
        // that field, so the retry logs on unencrypted, and a second such failure is rethrown
        // because the setting no longer matches requestDBEncryption.
        if (mainStream != null && mainStream.encryptionUnsupported && encryptionMethod.equalsIgnoreCase("requestDBEncryption")) {
          encryptionMethod = "noEncryption";
          mainStream.setSecurity(securityMechanism, encryptionMethod);
          // Clears statement state and closes the refused session's socket before the retry.
          resetSession(2);
          super.warnings.add(7132);
        }
        else
          if (e.getMessage().indexOf("0x119c") != -1) {
            if (sbcsCodePage != -1 || session.ccsidSetting == 1208)
              throw super.exceptions.create(7137, new String [] { Integer.toString(session.ccsidSetting) } );
            else
              ccsidSetting = 1208;
          }
          else
            throw e;
      } // end catch
    } // end while()

    // Platform detection must run before the checks below, which read serverPlatformCode and
    // serverLevel.
    session.detectServerPlatform();

    // Distributed use needs LOB locators; a server without them fails with 7094.
    if (super.distributed && !session.supportsLobLocators)
      throw session.exceptionFactory.create(7094);

    session.downgradeProtocolLevel();

    // Later package and section work on wireWriter goes through the logon request of the
    // successful attempt.
    session.wireWriter.setRequest(mainStream);

    // With dropDefaultPackage=true the package is dropped and open() always ends with 7133, so
    // such a connection is never usable.
    String dropDefaultPackage = super.connectProperties.get("dropDefaultPackage");
    if (dropDefaultPackage != null)
      if (dropDefaultPackage.equalsIgnoreCase("true"))
      {
        session.wireWriter.dropDefaultPackage(this, new DB2Handler(this));
        throw session.exceptionFactory.create(7133);
      }

    if (super.connectProperties.get("createDefaultPackage").equalsIgnoreCase("true"))
      session.wireWriter.createDefaultPackage(this);

    // Upper-cases the alternate id and doubles each apostrophe, so O'HARA is sent as 'O''HARA'.
    // Platform code 3 uses SET CURRENT SQLID and the others SET CURRENT SCHEMA; unlike the blocks
    // below, an error here aborts open().
    if (alternateId != null)
    {
      if (session.serverPlatformCode == 3)
      {
        final String sql = new String("SET CURRENT SQLID = '" + alternateId.toUpperCase().replace("'", "''") + "'");

        // Every internal statement follows the same order: create (sharing the connection's output
        // buffer), attach to the warnings, set the SQL, prepare, execute, and release.
        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();
      }
      else
      {
        final String sql = new String("SET CURRENT SCHEMA = '" + alternateId.toUpperCase().replace("'", "''") + "'");

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();
      }
    }

    // The path list is spliced in without quoting; a failure is kept as a warning so the
    // connection still opens.
    if (currentFunctionPath != null && currentFunctionPath != "")
    {
      try
      {
        final String sql = new String("SET PATH = " + currentFunctionPath);

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();

      }
      catch (SQLException se)
      {
        super.warnings.add(se);
      }
    }

    // Sent only when the value is 0..9 and the server supports V8R2; errors become warnings.
    if (currentQueryOptimization >= 0 && session.supportsV8R2())
    {
      try
      {
        final String sql = new String("SET CURRENT QUERY OPTIMIZATION " + currentQueryOptimization);

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();

      }
      catch (SQLException se)
      {
        super.warnings.add(se);
      }
    }

    // The profile name is spliced into the statement as given; this needs a V9R0 server, and
    // errors become warnings.
    if (optimizationProfile != null && session.supportsV9R0())
    {
      try
      {
        final String sql = new String("SET CURRENT OPTIMIZATION PROFILE = " + optimizationProfile);

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();

      }
      catch (SQLException se)
      {
        super.warnings.add(se);
      }
    }

    // Also V9R0 only; the flush runs after the profile is set, and errors become warnings.
    if (optimizationProfileToFlush != null && session.supportsV9R0())
    {
      try
      {
        final String sql = new String("FLUSH OPTIMIZATION PROFILE CACHE " + optimizationProfileToFlush);

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();

      }
      catch (SQLException se)
      {
        super.warnings.add(se);
      }
    }


    // For these server levels every later setClient* call is skipped.
    if (session.serverLevel == 5 ||
        session.serverLevel == 2 ||
        session.serverLevel == 3 ||
        session.serverLevel == 1 ||
        session.serverLevel == 5 ||
        session.serverLevel == 8 )

      clientInfoEnabled = false;

    // The application name is sent only when client info is enabled and the name is not empty.
    if (clientInfoEnabled)
      if (applicationName.length() > 0)
        setClientApplicationName(applicationName);

    // A defaulted medium LOB size becomes unbounded on platform code 8; an explicit one is kept.
    if (mediumLobSizeSet == false && session.serverPlatformCode == 8)
      mediumDynamicLobSize = Integer.MAX_VALUE;
  }

  /**
   * One logon attempt. It creates the session, selects the code page, then builds the output
   * buffer (encoded with the session's ccsid500Converter), the reader, the commit/rollback sender
   * and the logon request in that order, because each later object takes the earlier ones. It then
   * sends the logon and reads the reply.
   */
  private final void connectTo(int ccsidSetting) throws SQLException
  {
    session = new DrdaConnection(this,serverName,portNumber,super.exceptions);
    session.initCcsid(ccsidSetting);
    drdaStream = new DrdaOutputBuffer(session,session.ccsid500Converter);

    drdaChannel = session.getCachedCommand();

    sender = new TransactionEnd(this, session, drdaChannel, drdaStream);

    mainStream = new DrdaRequest2(this,
        session,
        drdaChannel,
        drdaStream);
    // Security is applied before send(), from the current fields, so a retry after open() changes
    // encryptionMethod uses the new value.
    mainStream.setSecurity(securityMechanism, encryptionMethod);

    if (super.distributed)
      mainStream.distributed = true;

    try
    {
      mainStream.send();
      // Server warnings in the reply are added to the connection's warnings.
      mainStream.receive(super.warnings);
    }
    catch (SQLException e)
    {
      // Servers without LOB locator support report 7094 unless they are recent enough to return the original error.
      try{
        // For a distributed connection to a server without LOB locators, the original error is
        // kept when the server speaks protocol 7 or higher and its product id is unknown or not
        // one of the listed older prefixes. Otherwise 7094 replaces it: for example protocol 7
        // with an id starting DSN07 gives 7094.
        if (super.distributed && !session.supportsLobLocators) {

          if ((session.protocolVersion >= 7) &&
              ((session.serverProductId == null) ||
                  !session.serverProductId.startsWith("SQL07") &&
                  !session.serverProductId.startsWith("DSN07") &&
                  !session.serverProductId.startsWith("V05R01") &&
                  !session.serverProductId.startsWith("V05R02") &&
                  !session.serverProductId.startsWith("V05R03")))  {
            throw e;
          }
          throw session.exceptionFactory.create(7094);
        }
        else throw e;
      }
      catch (NullPointerException npe) {
        throw e;
      }
    }

  }

  /**
   * Copies the connection properties into fields, applying defaults, clamps and derived values. It
   * checks the credentials and database name and throws 7116, 7091, 7092 or 7083 on an invalid
   * combination. It does no network work and must run before connectTo.
   */
  private final void loadProperties() throws SQLException
  {
    collectionId = super.connectProperties.get("collectionId");

    packageCollection = super.connectProperties.get("packageCollection");

    databaseName = super.connectProperties.get("databaseName");

    createTableSuffix = super.connectProperties.get("addtoCreateTable");

    dynamicSections = super.connectProperties.get("dynamicSections");

    grantee = super.connectProperties.get("grantee");

    grantExecute = super.connectProperties.get("grantExecute");

    replacePackage = super.connectProperties.get("replacePackage");

    packageOwner = super.connectProperties.get("packageOwner");

    defaultQualifier = super.connectProperties.get("defaultQualifier");

    char [] chars = super.connectProperties.getPasswordChars();
    if (chars != null) password = new String(chars);

    serverName = super.connectProperties.get("serverName");

    portNumber = super.connectProperties.get("portNumber");

    // Kept separately for openAuxConnection, which connects with host and port.
    host = serverName;
    port = portNumber;

    withholdCursors = super.connectProperties.get("withholdcursors");

    stripNewlines = super.connectProperties.get("stripNewlines");

    alternateId = super.connectProperties.get("alternateID");

    securityMechanism = super.connectProperties.get("securityMechanism");

    encryptionMethod = super.connectProperties.get("encryptionMethod");

    authenticationMethod = super.connectProperties.get("authenticationMethod");

    charSetFor65535 = super.connectProperties.get("charSetFor65535");

    // new Boolean(text) is true only for "true" in any letter case; null or any other text gives
    // false, which is the rule for every new Boolean below.
    String catalogIncludesSynonyms_str = super.connectProperties.get("catalogIncludesSynonyms");
    if (catalogIncludesSynonyms_str != null)
      catalogIncludesSynonyms = new Boolean(catalogIncludesSynonyms_str).booleanValue();
    else
      catalogIncludesSynonyms = true ;

    codePageOverride = super.connectProperties.get("codePageOverride");

    catalogSchema = super.connectProperties.get("catalogSchema");

    useCurrentSchema = new Boolean(super.connectProperties.get("useCurrentSchema")).booleanValue();

    enableCancelTimeout = new Boolean(super.connectProperties.get("enableCancelTimeout")).booleanValue();

    allowImplicitResultSetCloseForXA = new Boolean(super.connectProperties.get("allowImplicitResultSetCloseForXA")).booleanValue();

    servicePrincipalName = super.connectProperties.get("servicePrincipalName");

    resultsetMetaDataOptions = Integer.parseInt(super.connectProperties.get("resultsetMetaDataOptions"));

    keyStore = super.connectProperties.get("keyStore");
    keyStorePassword = super.connectProperties.get("keyStorePassword");
    keyPassword = super.connectProperties.get("keyPassword");
    trustStore = super.connectProperties.get("trustStore");
    trustStorePassword = super.connectProperties.get("trustStorePassword");
    validateServerCertificate = new Boolean(super.connectProperties.get("validateServerCertificate")).booleanValue();
    hostNameInCertificate = super.connectProperties.get("hostNameInCertificate");

    currentFunctionPath = super.connectProperties.get("currentFunctionPath");

    programId = super.connectProperties.get("programID");

    applicationName = super.connectProperties.get("applicationName");

    accountingPrefix = super.connectProperties.get("accountingPrefix");

    lobStreamingProtocol = super.connectProperties.get("lobStreamingProtocol");

    // Integer.parseInt here and below throws NumberFormatException for text that is not a number,
    // and that ends open().
    String longDataCacheSize_str = super.connectProperties.get("longDataCacheSize");
    if (longDataCacheSize_str != null)
      longDataCacheSize = Integer.parseInt(longDataCacheSize_str);
    else
      longDataCacheSize = 2048;

    String maxLobChunkSize_str = super.connectProperties.get("maxLOBChunkSize");
    if (maxLobChunkSize_str != null)
      maxLobChunkSize = Integer.parseInt(maxLobChunkSize_str);
    else
      maxLobChunkSize = 1048576;


    // auto gives 0, useCurrentlyCommitted 1 and waitForOutcome 2; any other text leaves the field
    // unchanged, which is 0 on a new connection.
    String concurrentAccessResolution_str = super.connectProperties.get("concurrentAccessResolution");

    if (concurrentAccessResolution_str != null)
    {
      if (concurrentAccessResolution_str.equalsIgnoreCase("auto")) concurrentAccessResolution = 0;
      else if (concurrentAccessResolution_str.equalsIgnoreCase("useCurrentlyCommitted")) concurrentAccessResolution = 1;
      if (concurrentAccessResolution_str.equalsIgnoreCase("waitForOutcome")) concurrentAccessResolution = 2;
    }
    else
      concurrentAccessResolution = 0;

    // BLOB and CLOB choose those JDBC types; otherwise, including the empty default, the base
    // connection decides between CLOB and SQLXML.
    String xmlDescribeType_str = super.connectProperties.get("XMLDescribeType");

    if (xmlDescribeType_str.equalsIgnoreCase("BLOB"))
      xmlDescribeType = Types.BLOB;
    else if (xmlDescribeType_str.equalsIgnoreCase("CLOB"))
      xmlDescribeType = Types.CLOB;
    else if (super.baseConnection.describesXmlAsClob())
    {
      xmlDescribeType = Types.CLOB;
    }
    else
    {
      xmlDescribeType = Types.SQLXML;
    }

    // The program id is padded with zeros to exactly 8 characters.
    if ((programId != null) && (programId.length() != 0))
    {
      while (programId.length() < 8) programId += "0";
      // Cuts longer ids, so APP becomes APP00000 and PAYROLL01 becomes PAYROLL0.
      programId = programId.substring(0, 8);
    }

    // Clamps to 32767..2097152: 1000 becomes 32767, 4000000 becomes 2097152, and an absent value
    // gives 2097152.
    String queryBlockSize_str = super.connectProperties.get("queryBlockSize");

    if (queryBlockSize_str != null)
    {
      queryBlockSize = Integer.parseInt(queryBlockSize_str);

      if (queryBlockSize < 32767)
        queryBlockSize = 32767;
      else if (queryBlockSize > 0x200000) //  upper limit for queryBlockSize
        queryBlockSize = 0x200000;
    }
    else
      queryBlockSize = 0x200000;

    // Defaults to 131072 (128*1024); a negative value also returns to 131072, and the result is
    // capped at queryBlockSize, so 500000 with a 65536 block gives 65536.
    String smallDynamicLobSize_str = super.connectProperties.get("smallDynamicLobSize");
    if (smallDynamicLobSize_str != null)
      smallDynamicLobSize = Integer.parseInt(smallDynamicLobSize_str);
    else
      smallDynamicLobSize = 128*1024;

    if (smallDynamicLobSize < 0) smallDynamicLobSize = 128*1024;
    if (smallDynamicLobSize > queryBlockSize) smallDynamicLobSize = queryBlockSize;


    // An absent value copies the small size; a given value below it is raised, so small 131072
    // with medium 65536 gives 131072.
    String mediumDynamicLobSize_str = super.connectProperties.get("mediumDynamicLobSize");

    if (mediumDynamicLobSize_str != null)
    {
      mediumLobSizeSet = true;
      mediumDynamicLobSize = Integer.parseInt(mediumDynamicLobSize_str);
    }
    else
    {
      mediumLobSizeSet = false;
      mediumDynamicLobSize = smallDynamicLobSize;
    }
    if (mediumDynamicLobSize < smallDynamicLobSize) mediumDynamicLobSize = smallDynamicLobSize;
    if (mediumDynamicLobSize > Integer.MAX_VALUE) mediumDynamicLobSize = Integer.MAX_VALUE;

    String skipConnectionChecks_str = super.connectProperties.get("skipConnectionChecks");
    if (skipConnectionChecks_str != null)
      skipConnectionChecks = new Boolean(skipConnectionChecks_str).booleanValue();

    String autoCommitResults_str = super.connectProperties.get("AutoCommitResults");
    if (autoCommitResults_str != null)
      autoCommitResults = new Boolean(autoCommitResults_str).booleanValue();

    // collectionId has been marked as deprecated.
    if (collectionId == null)
      collectionId = this.packageCollection.toUpperCase();

    else
      if (packageCollection.equalsIgnoreCase(DrdaConstants.NULL_PACKAGE_COLLECTION) && // defaulted packageCollection
          collectionId != null &&
          !collectionId.equalsIgnoreCase(DrdaConstants.NULL_PACKAGE_COLLECTION)) // and a non-default id
        collectionId = collectionId.toUpperCase(); // use collectionId
      else
        collectionId = this.packageCollection.toUpperCase();


    // Without extended options, batchPerformanceWorkaround is off and cursors are always held over
    // commit; createImplStatement passes holdCursors to each statement.
    if (ExtendedOptions.available())  {
      batchPerformanceWorkaround = new Boolean(super.connectProperties.get("batchPerformanceWorkaround")).booleanValue();
      holdCursors = new Boolean(withholdCursors).booleanValue();
    }
    else {
      batchPerformanceWorkaround = false;
      holdCursors = true;
    }

    if (createTableSuffix != null)
      createTableSuffix.toUpperCase();

    // Process securityMechanism and authenticationMethod
    if(!securityMechanism.equalsIgnoreCase(authenticationMethod)) {
      // When the two differ, a ClearText securityMechanism takes authenticationMethod's value
      // (ClearText plus Kerberos gives Kerberos). Two different non-ClearText values, such as
      // Client and Kerberos, fail with 7116; a ClearText authenticationMethod leaves
      // securityMechanism as it is.
      if(securityMechanism.equalsIgnoreCase("ClearText"))
        securityMechanism = authenticationMethod;
      else
        if(!authenticationMethod.equalsIgnoreCase("ClearText"))
          throw super.exceptions.create(7116);
    }
    // Both Kerberos and Client logons are allowed without a password or user.
    kerberos = securityMechanism.equalsIgnoreCase("kerberos");

    // The password is checked before the user: an empty password gives 7091 even when the user is
    // missing too.
    if ((password == null || password.length() == 0) && !kerberos && !securityMechanism.equalsIgnoreCase("client"))
      throw super.exceptions.create(7091);
    else if ((!super.connectProperties.hasUser() || super.connectProperties.getUserChars().length == 0) && !kerberos && !securityMechanism.equalsIgnoreCase("client"))
      throw super.exceptions.create(7092);

    // databaseName falls back to locationName; either is upper-cased, and with neither, 7083 is
    // thrown.
    if (databaseName != null)
      databaseName = databaseName.toUpperCase();
    else {
      databaseName = super.connectProperties.get("locationName");

      if (databaseName != null)
        databaseName = databaseName.toUpperCase();

      if (databaseName == null)
        throw super.exceptions.create(7083);
    }

    String currentQueryOptimizationStr = super.connectProperties.get("currentQueryOptimization");
    if (currentQueryOptimizationStr != null) {
      currentQueryOptimization = Integer.parseInt(currentQueryOptimizationStr);
      // Values outside 0..9 mean "not set".
      if (currentQueryOptimization < 0 || currentQueryOptimization > 9)
        currentQueryOptimization = -1;
    }
    else
      currentQueryOptimization = -1;

    optimizationProfile = super.connectProperties.get("optimizationProfile");
    optimizationProfileToFlush = super.connectProperties.get("optimizationProfileToFlush");

    // Text that is not a number adds warning 7135 and leaves sbcsCodePage at -1.
    String SBCSCodePage_str = super.connectProperties.get("SBCSCodePage");
    if (SBCSCodePage_str != null) {
      try {
        sbcsCodePage = Integer.parseInt(SBCSCodePage_str);
      }
      catch (Exception e) {
        super.warnings.add(7135, new String[] { SBCSCodePage_str } );
      }
    }

    // This can only switch the flag on.
    if (super.connectProperties.get("fetchTSWTZasTimestamp").equalsIgnoreCase("true"))
      fetchTswtzAsTimestamp = true;

    // Trims and lower-cases the value first, so " TRUE " counts as true.
    String useLegacyMetaDataQueriesStr = super.connectProperties.get("useLegacyMetaDataQueries");
    if (useLegacyMetaDataQueriesStr == null)
      useLegacyMetaDataQueries = false;
    else
      useLegacyMetaDataQueries = useLegacyMetaDataQueriesStr.trim().toLowerCase().equals("true") == true;

    String useForUpdateWithConcurUpdatableStr = super.connectProperties.get("useForUpdateWithConcurUpdatable");
    if (useForUpdateWithConcurUpdatableStr == null)
      useForUpdateWithConcurUpdatable = false;
    else
      useForUpdateWithConcurUpdatable = Boolean.parseBoolean(useForUpdateWithConcurUpdatableStr) == true;

    String explicitlyCloseStoredProcedureCursorsStr = super.connectProperties.get("explicitlyCloseStoredProcedureCursors");
    if (explicitlyCloseStoredProcedureCursorsStr == null)
      explicitlyCloseStoredProcedureCursors = false;
    else
      explicitlyCloseStoredProcedureCursors = Boolean.parseBoolean(explicitlyCloseStoredProcedureCursorsStr);

    String columnNameBehaviorStr = super.connectProperties.get("columnNameBehavior");
    if (columnNameBehaviorStr != null)
      try {
        columnNameBehavior = Integer.parseInt(columnNameBehaviorStr);
      }
      catch (NumberFormatException discard) {
        // keep the previous value
      }
  }

  /**
   * Builds a second DRDA connection to the same host and port, with the main session's code page
   * and security settings, and its own reader and output buffer. cancelStatement sends its
   * interrupts over it, so they do not wait behind the busy main session.
   */
  public void openAuxConnection() throws SQLException
  {
    DrdaConnection auxConnection = new DrdaConnection(this,host,port,super.exceptions);
    auxConnection.initCcsid(session.ccsidSetting);
    DrdaOutputBuffer auxDrdaStream = new DrdaOutputBuffer(auxConnection,auxConnection.ccsid500Converter);
    DrdaDssReader auxDrdaChannel = auxConnection.getCachedCommand();


    auxSession = new DrdaRequestSender(this,
        auxConnection,
        auxDrdaChannel,
        auxDrdaStream);
    auxSession.setSecurity(securityMechanism, encryptionMethod);

    // The auxiliary connection uses the same socket timeout as the main one.
    if (enableCancelTimeout) {

      try {
        auxConnection.getSocket().setSoTimeout(session.getSocket().getSoTimeout());
      } catch (SocketException e) {
        throw super.exceptions.wrap(e);
      }
    }
  }

  /**
   * Sends the interrupt request (INTRDBRQS) with the session's interrupt token, empty when the
   * server gave none, on the auxiliary connection, opened at the first cancel.
   */
  @Override
  public synchronized void cancelStatement() throws SQLException
  {
    // The method is synchronized, so two cancels at once cannot both find auxSession null and open
    // two connections.
    if (auxSession == null)
      openAuxConnection();
    try {
      auxSession.sendData(session.interruptToken == null ? new byte[0] : session.interruptToken);
      auxSession.completeRequest();
      auxSession.receive(super.warnings);
    } catch (SQLException refused) {
      // a server that refuses the interrupt may end the auxiliary connection: the next cancel
      // opens a new one
      auxSession.connection.closeSocket();
      auxSession = null;
      throw refused;
    }
  }

  /**
   * No reply came within the statement's query timeout: the statement is cancelled as by
   * Statement.cancel. A server that refuses the interrupt still answers when the statement ends,
   * so the late reply is then waited for, read to its end and dropped, and the session stays in
   * step. Returns the timeout error (HYT00).
   */
  public SQLException queryTimedOut(DrdaDssReader reader)
  {
    SQLException timeout;
    try {
      // The seconds are read from the socket before setQueryTimeout(0) clears them: a 30000 ms
      // timeout reports 30.
      timeout = super.exceptions.create(6110,
          new String[] { Integer.toString(session.getSocket().getSoTimeout() / 1000) }, "HYT00");
      try {
        cancelStatement();
      } catch (SQLException refused) {
        timeout.addSuppressed(refused);
      }
      // A read timeout of 0 makes the socket wait without limit, so the late reply of the
      // cancelled statement is always awaited.
      setQueryTimeout(0);
      reader.readSegmentFromSocket();
      reader.resetState();
    } catch (SocketException | SQLException | DbUtilException e) {
      // If reading the late reply fails, that wrapped error is returned in place of the timeout
      // error.
      return super.exceptions.wrap(e);
    }
    return timeout;
  }

  /** The query timeout of the statement that runs: the read timeout of the session's socket. */
  @Override
  public void setQueryTimeout(final int seconds) throws SQLException
  {
    try {
      // A 0-second timeout gives a socket that blocks without limit.
      session.getSocket().setSoTimeout(seconds * 1000);
    } catch (SocketException e) {
      throw super.exceptions.wrap(e);
    }
  }

  @Override
  protected void clearBusy() throws SQLException {
    busy = false;
  }

  @Override
  protected void commitAndSetBusy() throws SQLException {
    // If the commit throws, busy keeps its old value.
    commitTransaction();

    busy = true;
  }

  /**
   * A distributed connection sends only after open() has begun. With compact LOBs it uses
   * close/send/receive on the sender; otherwise it uses section 1. A non-distributed connection
   * always uses section 1. operationCount is raised after any of these paths, including a
   * distributed one that sent nothing.
   */
  @Override
  protected void commitTransaction() throws SQLException
  {
    if (super.distributed && initialized) {
      if (session.useCompactLobs) {
        sender.close();
        sender.send();
        sender.receive(super.warnings);
      }
      else {
        sender.sendSection(1);
        sender.receive(super.warnings);
      }
    }
    else
      if (!super.distributed) {
        sender.sendSection(1);
        sender.receive(super.warnings);
      }

    operationCount++;
  }

  /**
   * Mirrors commitTransaction, with terminate() and section 2 in place of close() and section 1.
   */
  @Override
  protected void rollbackTransaction() throws SQLException
  {
    if (super.distributed && initialized) {
      if (session.useCompactLobs) {
        sender.terminate();
        sender.send();
        sender.receive(super.warnings);
      }
      else {
        sender.sendSection(2);
        sender.receive(super.warnings);
      }
    }
    else
      if (!super.distributed) {
        sender.sendSection(2);
        sender.receive(super.warnings);
      }

    operationCount++;
  }

  // The server's version from its product id PPPvvrrm (vv version, rr release), read at logon; a
  // server that named no class of its own is placed by the product prefix (DSN z/OS, QSQ IBM i).
  public void refreshServerInfo()
  {
    String productId = session.serverProductId;

    // Ids shorter than seven characters leave the version as it was; SQL09075 gives major 9 and
    // minor 7.
    if (productId != null && productId.length() >= 7)
      try {
        session.serverVersionMajor = Integer.parseInt(productId.substring(3, 5));
        session.serverVersionMinor = Integer.parseInt(productId.substring(5, 7));
      }
      catch (NumberFormatException e) {
        // not a DB2 product id: the version stays unknown
      }

    // For example DSN10015 gives QDB2, QSQ07020 gives QAS, and a null id gives an empty string.
    if (session.serverPlatform == null)
      session.serverPlatform = productId == null ? ""
          : productId.startsWith("DSN") ? "QDB2" : productId.startsWith("QSQ") ? "QAS" : "";
    if (session.serverClass == null)
      session.serverClass = "";
  }

  // On the open platforms the session starts with no package sections held.
  public void prepareSession()
  {
    session.wireWriter.clear();
  }

  // The session asks for code page 1252 unless SBCSCodePage names another; UTF-8 (1208) is asked
  // for after a server refuses 1252.
  public boolean isLegacyCcsidEnabled()
  {
    return false;
  }

  // Writes what the session's socket still holds before the output buffer is sent.
  public void flushOutput() throws SQLException
  {
    try {
      session.getSocket().getOutputStream().flush();
    }
    catch (java.io.IOException e) {
      throw super.exceptions.wrap(e);
    }
  }

  // Drops the session of a failed logon and the statements' state, before a new attempt.
  private void resetSession(int session_reuse_state) throws SQLException
  {
    // Statements are reset first because releasing their sections goes through the session, whose
    // socket is closed only afterwards.
    resetStatements(session_reuse_state);
    if (session != null)
      session.closeSocket();
  }

  // Releases open sections and clears the pending cursor state of every statement.
  public void resetStatements(int session_reuse_state) throws SQLException
  {
    // For each statement: a section still open on a statement that is neither closed nor held over
    // commit is released on the server, and its number becomes 0. A non-persistent request and its
    // cached result sets then lose their pending open and fetch flags. Server level 5 with reuse
    // state 2 also clears persistent ones.
    if (statements != null) {
      final int nStatements = statements.size();

      for (int iStatement = 0; iStatement < nStatements; iStatement++) {
        DB2ImplStatement cmd = statements.get(iStatement);

        if (!cmd.closed && !cmd.holdOverCommit)
          if (cmd.hasOpenSection())
            if (cmd.section != null && session != null && session.wireWriter != null) {
              session.wireWriter.releaseSection(cmd.section.sectionNumber, cmd.holdOverCommit && !session.autoReleasesSections);
              cmd.section.sectionNumber = 0;
              if (cmd.section != null)
                cmd.section.sectionNumber = 0;
            }

        // Inside this branch persistent is false, so copying it clears pendingOpen and
        // pendingFetch.
        if (cmd.request != null && !cmd.request.persistent) {
          cmd.request.pendingOpen = cmd.request.persistent;
          cmd.request.pendingFetch = cmd.request.persistent;
          // A single cached result takes precedence; otherwise the first resultSetCount entries of
          // the array are visited, and null entries are skipped.
          if (cmd.cachedResult != null && ((DB2CachedResult)cmd.cachedResult).resultSet != null)
          {
            ((DB2CachedResult)cmd.cachedResult).resultSet.pendingOpen = ((DB2CachedResult)cmd.cachedResult).resultSet.persistent;
            ((DB2CachedResult)cmd.cachedResult).resultSet.pendingFetch = ((DB2CachedResult)cmd.cachedResult).resultSet.persistent;
          }
          else
          if (cmd.cachedResults != null) {
            for (int iResult = 0; iResult < cmd.request.resultSetCount; iResult++) {
              if (cmd.cachedResults[iResult] != null && ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet != null) {
                ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.pendingOpen = ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.persistent;
                ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.pendingFetch = ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.persistent;
              }
            }
          }
        }

        // At level 5 with state 2 the flags are cleared whether or not the request is persistent.
        if (session.serverLevel == 5 && session_reuse_state == 2
            && cmd.request != null) {
          cmd.request.pendingOpen = false;
          cmd.request.pendingFetch = false;
          if (cmd.cachedResult != null && ((DB2CachedResult)cmd.cachedResult).resultSet != null)
          {
            ((DB2CachedResult)cmd.cachedResult).resultSet.pendingOpen = false;
            ((DB2CachedResult)cmd.cachedResult).resultSet.pendingFetch = false;
          }
          else
          if (cmd.cachedResults != null) {
            for (int iResult = 0; iResult < cmd.request.resultSetCount; iResult++) {
              if (cmd.cachedResults[iResult] != null && ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet != null) {
                ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.pendingOpen = false;
                ((DB2CachedResult)cmd.cachedResults[iResult]).resultSet.pendingFetch = false;
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    // Each statement gets its own reader from the session cache but shares the connection's output
    // buffer drdaStream; it takes the current holdCursors and table suffix.
    DB2ImplStatement cmd = new DB2ImplStatement(this, resultSetType, resultSetConcurrency, super.exceptions);
    cmd.setHoldCursors(holdCursors);
    cmd.setCreateTableSuffix(createTableSuffix);

    cmd.setDssReader(session.getCachedCommand());
    cmd.setOutputBuffer(drdaStream);

    statements.addFirst(cmd);

    return cmd;
  }

  @Override
  protected int getTransactionMode() throws SQLException
  {
    return mode;
  }

  @Override
  protected void setTransactionMode(int mode) throws SQLException
  {
    // For example 0 is accepted only on platform code 8 and otherwise gives 7072 with "0"; 3
    // always gives 7072 with "3".
    switch (mode) {
      case 0:
        if (session.serverPlatformCode != 8) {
          final String[] args = new String[1];
          args[0] = new String(Integer.toString(mode));

          throw super.exceptions.create(7072, args);
        }
        this.mode = mode;
        break;
      case 1:
      case 2:
      case 4:
      case 8:
        this.mode = mode;
        break;
      default:
        final String[] args = new String[1];
        args[0] = new String(Integer.toString(mode));
        throw super.exceptions.create(7072, args);
    }
  }

  // closes every network I/O stream
  @Override
  public void closeConnection() throws SQLException
  {
    // Readers are closed and writers cleared for the main, auxiliary and logon streams; the main
    // socket is closed last, once they are all done.
    try {
      if (drdaChannel != null)
        drdaChannel.close();
      if (drdaStream != null)
        drdaStream.clear();
      if (auxSession != null) {
        if (auxSession.reader != null)
          auxSession.reader.close();
        if (auxSession.writer != null)
          auxSession.writer.clear();
      }
      if (mainStream != null) {
        if (mainStream.reader != null)
          mainStream.reader.close();
        if (mainStream.writer != null)
          mainStream.writer.clear();
      }
    }
    catch (DbUtilException ex) {
      throw super.exceptions.wrap(ex);
    }
    if (session != null)
      session.closeSocket();
  }

  @Override
  public void commitAndReset() throws SQLException {
    // The converter factory is reset only after the commit returns.
    commitTransaction();
    session.ccsidConverterFactory.reset();
  }

  public boolean isMarked()
  {
    return marked;
  }

  public void mark()
  {
    marked = true;
  }

  public void unmark()
  {
    marked = false;
  }

  @Override
  protected void setImplSavepoint(final String savepoint) throws SQLException
  {
    // The savepoint name is spliced in as given; RETAIN CURSORS keeps cursors open when the
    // transaction rolls back to this savepoint.
    final String sql = new String("SAVEPOINT " + savepoint + " ON ROLLBACK RETAIN CURSORS");

    DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

    cmd.attach(this, super.warnings);
    cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
    cmd.prepareRequest();
    cmd.executeRequest();
    cmd.release();
  }

  @Override
  protected void releaseSavepointIfSupported(final String savepoint) throws SQLException
  {
    // Below V8R0 the release is skipped without an error.
    if (session.supportsV8R0())
    {
      final String sql = new String("RELEASE SAVEPOINT " + savepoint);

      DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

      cmd.attach(this, super.warnings);
      cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
      cmd.prepareRequest();
      cmd.executeRequest();
      cmd.release();
    }
  }

  @Override
  protected void releaseImplSavepoint(final String savepoint) throws SQLException
  {
    final String sql = new String("RELEASE SAVEPOINT " + savepoint);

    DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

    cmd.attach(this, super.warnings);
    cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
    cmd.prepareRequest();
    cmd.executeRequest();
    cmd.release();
  }

  @Override
  protected void rollbackToImplSavepoint(final String savepoint) throws SQLException
  {
    final String sql = new String("ROLLBACK TO SAVEPOINT " + savepoint);

    DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

    cmd.attach(this, super.warnings);
    cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
    cmd.prepareRequest();
    cmd.executeRequest();
    cmd.release();

    // Counted like a full rollback.
    operationCount++;
  }

  @Override
  public String getDatabaseName() throws SQLException
  {
    return databaseName.toUpperCase();
  }

  @Override
  public boolean supportsRowsets()
  {
    return session.supportsRowsets;
  }

  @Override
  public boolean supportsCompositeTypes()
  {
    return false;
  }

  @Override
  public int getDriverTypeCode()
  {
    return 4;
  }

  @Override
  public boolean supportsNamedParameters()
  {
    return false;
  }

  /**
   * Returns true for a generated column. A null table or platform code 8 gives false without a
   * query; a column that is not found leaves identity empty, so the result is false.
   */
  @Override
  protected boolean isGeneratedColumn(final String table, final String column) throws SQLException
  {
    String identity;

    if (table != null && session.serverPlatformCode != 8)
    {
      identity = "";

      // Platform code 3 reads the DEFAULT column and accepts A, D or Y; the other platforms read
      // GENERATED and accept A or D, ignoring letter case.
      if (session.serverPlatformCode == 3)
      {
        final String sql = new StringBuilder().append("SELECT DEFAULT FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='")
            .append(table.toUpperCase().replace("'", "''"))
            .append("'")
            .append("AND NAME='")
            .append(column.toUpperCase().replace("'", "''"))
            .append("'")
            .toString();

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        // The result set needs its statement and the warnings before fetchNext reads the first
        // row.
        BaseImplResultSet cursor = cmd.getImplResultSet();

        cursor.setStatement(cmd);

        cursor.setWarnings(super.warnings);

        if (cursor.fetchNext(0))
          identity = cursor.getData(1, 1).getString(-1, super.exceptions);

        // The cursor is closed before the statement is released.
        cursor.closeCursor();
        cmd.release();

        if (identity.equalsIgnoreCase("A") || identity.equalsIgnoreCase("D") || identity.equalsIgnoreCase("Y"))
          return true;

        return false;
      }
      else
      {
        final String sql = new StringBuilder().append("SELECT GENERATED FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='")
            .append(table.toUpperCase().replace("'", "''"))
            .append("'")
            .append("AND NAME='")
            .append(column.toUpperCase().replace("'", "''"))
            .append("'")
            .toString();

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

        cmd.attach(this, super.warnings);
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, new DB2Handler(this), super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();

        BaseImplResultSet cursor = cmd.getImplResultSet();

        cursor.setStatement(cmd);

        cursor.setWarnings(super.warnings);

        if (cursor.fetchNext(0))
          identity = cursor.getData(1, 1).getString(-1, super.exceptions);

        cursor.closeCursor();
        cmd.release();

        if (identity.equalsIgnoreCase("A") || identity.equalsIgnoreCase("D"))
          return true;

        return false;
      }
    }

    return false;
  }

  /*
  The following methods convey the client information to the server.
  */
  @Override
  protected String setClientApplicationName(final String clientApplication) throws SQLException
  {
    // Trims the name to 255 characters (300 become the first 255) and returns that value even when
    // nothing is sent.
    int id = 0;
    String value = clientApplication;

    if (value.length() > 255)
      value = value.substring(0, 255);

    if (clientInfoEnabled)
    {

      try
      {

        // V9R5 servers get the WLM_SET_CLIENT_INFO procedure with the name as its third argument;
        // older ones get SET CLIENT APPLNAME. Setting id to 1 records that the procedure was
        // tried.
        if (session.supportsV9R5()) {
          id = 1;

          final String sql = new String("CALL SYSPROC.WLM_SET_CLIENT_INFO(NULL,NULL,'" + value.replace("'", "''") + "',NULL,NULL)");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();
        }
        else {

          final String sql = new String("SET CLIENT APPLNAME '" + value.replace("'", "''") + "'");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.clientInfoRequest = true;
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();
        }
      }
      catch (SQLException se)
      {
        // Only a failed procedure call leads to the one SET CLIENT retry, whose own error
        // propagates; a failed SET CLIENT with id 0 is silently dropped.
        if (id != 0) // the procedure call failed, fall back to SET CLIENT
        {
          final String sql = new String("SET CLIENT APPLNAME '" + value.replace("'", "''") + "'");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.clientInfoRequest = true;
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();
        }
      }// end of catch
    }

    return value;
  }

  @Override
  protected String setClientWorkstation(final String clientWorkstation) throws SQLException
  {
    // Truncated to 255 characters like the other client values; any SQL error is ignored.
    String value = clientWorkstation;

    if (value.length() > 255)
      value = value.substring(0, 255);

    if (clientInfoEnabled)
    {

      try
      {

        final String sql = new String("SET CLIENT WRKSTNNAME '" + value.replace("'", "''") + "'");

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.clientInfoRequest = true;
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();
      }
      catch (SQLException se)
      {
        // client info is optional
      }
    }

    return value;
  }

  @Override
  protected String setClientUser(final String clientUserid) throws SQLException
  {
    // Same 255-character truncation; an SQL error is ignored.
    String value = clientUserid;

    if (value.length() > 255)
      value = value.substring(0, 255);

    if (clientInfoEnabled)
    {

      try
      {

        final String sql = new String("SET CLIENT USERID '" + value.replace("'", "''") + "'");

        DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
        cmd.attach(this, super.warnings);
        cmd.clientInfoRequest = true;
        cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
        cmd.prepareRequest();
        cmd.executeRequest();
        cmd.release();
      }
      catch (SQLException se)
      {
        // client info is optional
      }
    }

    return value;
  }

  @Override
  protected String setClientAccounting(final String clientAccounting) throws SQLException
  {
    int id = 0;
    String value = clientAccounting;

    if (value.length() > 255)
      value = value.substring(0, 255);

    if (clientInfoEnabled)
    {

      try
      {

        // Same procedure-then-fallback scheme as the application name, with the value as the
        // fourth argument. The SET CLIENT form sends the session's product identifier as the first
        // accounting literal.
        if (session.supportsV9R5()) {
          id = 1;

          final String sql = new String("CALL SYSPROC.WLM_SET_CLIENT_INFO(NULL,NULL,NULL,'" + value.replace("'", "''") + "',NULL)");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();

        }
        else {

          final String sql = new String("SET CLIENT ACCTNG '" + session.productIdentifier + "','" + value.replace("'", "''") + "'");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.clientInfoRequest = true;
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();
        }
      }
      catch (SQLException se)
      {
        if (id != 0) // the procedure call failed, fall back to SET CLIENT
        {
          final String sql = new String("SET CLIENT ACCTNG '" + session.productIdentifier + "','" + value.replace("'", "''") + "'");

          DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
          cmd.attach(this, super.warnings);
          cmd.clientInfoRequest = true;
          cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
          cmd.prepareRequest();
          cmd.executeRequest();
          cmd.release();
        }
      }
    }

    return value;
  }

  @Override
  public boolean supportsMultipleOpenResults()
  {
    return false;
  }

  @Override
  protected boolean supportsReleaseSavepoint() {
    return (session.supportsV8R0() ? true : false) ;
  }

  @Override
  protected String getSchemaName() throws SQLException
  {
    // Shares the lazily created metadata with getImplDatabaseMetaData.
    if (metaData == null)
      metaData = new DB2ImplDatabaseMetaData(this);

    return metaData.getCurrentSchema();
  }

  /**
   * Switches the session authorization to the given user and sets the schema and path
   * from the CURRENT_SCHEMA and CURRENT_PATH properties ("#USER#" or absent means the user).
   * The original schema and path are remembered for restoreUser().
   */
  @Override
  protected void switchUser(final String user, final Properties properties) throws SQLException
  {
    String text = "";
    String schema = null;
    String path = null;
    boolean setSchema = false;
    boolean setPath = false;

    if (properties != null)
    {
      schema = properties.getProperty("CURRENT_SCHEMA");
      path = properties.getProperty("CURRENT_PATH");
    }

    // The user is bound to the parameter marker rather than spliced into the SQL.
    final String authorizationSql = "set session authorization ?";

    DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
    cmd.attach(this, super.warnings);
    cmd.setSql(new BaseSQL(authorizationSql, 0, super.sqlSettings, null, super.exceptions));
    cmd.prepareRequest();
    cmd.setParameter(1, Types.VARCHAR, user);
    cmd.executeRequest();
    cmd.release();

    // An absent or #USER# schema becomes the user's name; an empty one leaves the schema
    // unchanged; any other value is used as given.
    if (schema != null && !schema.equals("#USER#"))
    {
      if (!schema.equals(""))
        setSchema = true;
    }
    else
    {
      schema = user;
      setSchema = true;
    }

    if (setSchema)
    {
      // The schema in force before the first change is saved once, so restoreUser can return to it
      // even after several switches.
      if (defaultSchema == null)
      {
        final String sql = "select current_schema from sysibm.sysdummy1";

        DB2ImplStatement query = (DB2ImplStatement) createImplStatement(1000, 1003);
        query.attach(this, super.warnings);
        query.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
        query.prepareRequest();
        query.executeRequest();
        BaseImplResultSet cursor = query.getImplResultSet();
        cursor.fetchNext(0);
        defaultSchema = cursor.getData(1, 10).asString();
        query.release();
      }

      // Apostrophes are doubled, so O'HARA is sent as 'O''HARA'.
      final String sql = "SET CURRENT SCHEMA = '" + schema.replace("'", "''") + "'";

      DB2ImplStatement schemaCmd = (DB2ImplStatement) createImplStatement(1000, 1003);
      schemaCmd.attach(this, super.warnings);
      schemaCmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
      schemaCmd.prepareRequest();
      schemaCmd.executeRequest();
      schemaCmd.release();
    }

    // An empty path leaves the path unchanged; a given path is sent verbatim. An absent or #USER#
    // path is derived from currentPath.
    if (path != null && !path.equals("#USER#"))
    {
      if (!path.equals(""))
        setPath = true;
    }
    else
    {
      setPath = true;

      if (defaultPath == null)
      {
        final String sql = "select current_path from sysibm.sysdummy1";

        DB2ImplStatement query = (DB2ImplStatement) createImplStatement(1000, 1003);
        query.attach(this, super.warnings);
        query.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
        query.prepareRequest();
        query.executeRequest();
        BaseImplResultSet cursor = query.getImplResultSet();
        cursor.fetchNext(0);
        defaultPath = cursor.getData(1, 10).asString();
        currentPath = defaultPath;
        query.release();
      }

      // Replace the previous user in the current path, or append the new one.
      final String sessionUser = super.baseConnection.sessionUser;
      // indexOf finds the first occurrence of the session user. For example, with currentPath
      // SYSIBM,APPUSER the session user APPUSER becomes BATCHUSER, giving SYSIBM,BATCHUSER; when
      // the session user is absent, ",BATCHUSER" is appended.
      StringBuilder builder = new StringBuilder(currentPath);
      int index = builder.indexOf(sessionUser);
      if (index != -1)
        path = builder.replace(index, index + sessionUser.length(), user).toString();
      else
        path = builder + "," + user;
    }

    if (setPath)
    {
      // An explicitly given path reaches here without the capture above, so the default path is
      // saved here first.
      if (defaultPath == null)
      {
        final String sql = "select current_path from sysibm.sysdummy1";

        DB2ImplStatement query = (DB2ImplStatement) createImplStatement(1000, 1003);
        query.attach(this, super.warnings);
        query.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
        query.prepareRequest();
        query.executeRequest();
        BaseImplResultSet cursor = query.getImplResultSet();
        cursor.fetchNext(0);
        defaultPath = cursor.getData(1, 10).asString();
        currentPath = defaultPath;
        query.release();
      }

      // The path is inserted without quoting.
      final String sql = "SET PATH = " + path;

      DB2ImplStatement pathCmd = (DB2ImplStatement) createImplStatement(1000, 1003);
      pathCmd.attach(this, super.warnings);
      pathCmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
      pathCmd.prepareRequest();
      pathCmd.executeRequest();
      pathCmd.release();

      // Remembering the path lets the next switch replace this user rather than the original one.
      currentPath = path;
    }
  }

  /**
   * Restores the login session authorization and the remembered default schema and path.
   */
  @Override
  protected void restoreUser() throws SQLException
  {
    // The login user is spliced into the SQL.
    final String authorizationSql = new String("set session authorization " + super.baseConnection.loginUser);

    DB2ImplStatement cmd = (DB2ImplStatement) createImplStatement(1000, 1003);

    cmd.attach(this, super.warnings);
    cmd.setSql(new BaseSQL(authorizationSql, 0, super.sqlSettings, null, super.exceptions));
    cmd.prepareRequest();
    cmd.executeRequest();
    cmd.release();

    // Only what an earlier switchUser captured is restored; both saved values stay set for later
    // switches.
    if (defaultSchema != null)
    {
      final String sql = "SET CURRENT SCHEMA = '" + defaultSchema + "'";

      cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
      cmd.attach(this, super.warnings);
      cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
      cmd.prepareRequest();
      cmd.executeRequest();
      cmd.release();
    }

    if (defaultPath != null)
    {
      final String sql = "SET PATH = " + defaultPath;

      cmd = (DB2ImplStatement) createImplStatement(1000, 1003);
      cmd.attach(this, super.warnings);
      cmd.setSql(new BaseSQL(sql, 0, super.sqlSettings, null, super.exceptions));
      cmd.prepareRequest();
      cmd.executeRequest();
      cmd.release();
    }

  }

  /**
   * Creates the data value for a driver type code. DRDA statements create their own values.
   */
  @Override
  public BaseData createData(final int type, final ColumnInfo metaData)
  {
    // A DrdaStatement column builds its own value from its data type. Other columns map each pair
    // of codes, such as 4 and 55, to one class, and unknown codes go to the base class. Only
    // values built by the switch are initialized here.
    BaseData value;

    if (metaData instanceof DrdaStatement)
    {
      final DrdaStatement drdaStatement = (DrdaStatement) metaData;

      return (BaseData) drdaStatement.dataType.createValue(drdaStatement);
    }

    switch (type) {
      case 1:
      case 51:
        value = new ExtendedColumnValue(super.baseConnection);
        break;

      case 2:
      case 52:
        value = new BinaryValue(super.baseConnection, metaData.getPrecision());
        break;

      case 3:
      case 54:
        value = new SmallIntColumnValue(super.baseConnection);
        break;

      case 4:
      case 55:
        value = new IntegerValue(super.baseConnection);
        break;

      case 5:
      case 56:
        value = new StreamValue(super.baseConnection);
        break;

      case 6:
      case 57:
        value = new LongColumnValue(super.baseConnection);
        break;

      case 7:
      case 58:
        value = new NullableRowValue(super.baseConnection);
        break;

      case 8:
      case 59:
        value = new Db2ObjectValueData(super.baseConnection);
        break;

      case 9:
      case 60:
        value = new FixedLengthValue(super.baseConnection);
        break;

      case 10:
      case 61:
        value = new Type10Data(super.baseConnection);
        break;

      case 11:
      case 151:
      case 201:
        value = new DateValue(super.baseConnection);
        break;

      case 12:
      case 152:
      case 202:
        value = new Type12Data(super.baseConnection);
        break;

      case 13:
      case 116:
      case 153:
        value = new DB2TimestampData(super.baseConnection);
        break;

      case 14:
      case 62:
        value = new Db2TimeData(super.baseConnection);
        break;

      case 15:
      case 63:
        value = new Db2StreamedLobData(super.baseConnection);
        break;

      case 16:
      case 64:
        value = new Db2BooleanData(super.baseConnection);
        break;

      case 17:
      case 65:
        value = new Ucs2StreamValue(super.baseConnection);
        break;

      case 18:
      case 66:
        {
          // A converter named by the column's metadata wins; otherwise the session's converter is
          // used.
          CcsidConverter ccsidConverter = metaData.getConverter(super.connectProperties);
          if (ccsidConverter == null)
            ccsidConverter = session.ccsidConverter;
          value = new CharacterStreamValue(super.baseConnection, ccsidConverter);
          break;
        }

      case 19:
      case 67:
        value = new BlobValue(super.baseConnection, session);
        break;

      case 20:
      case 68:
        value = new ClobValue(super.baseConnection, session, session.ccsidConverter);
        break;

      case 21:
      case 69:
        value = new Type21Data(super.baseConnection);
        break;

      case 53:
        value = new SizedCursorValue(super.baseConnection, metaData.getPrecision());
        break;

      case 117:
      case 154:
        value = new DB2TimestampWithTimeZoneData(super.baseConnection);
        break;

      case 155:
        value = new DecimalValue(super.baseConnection);
        break;

      case 156:
        {
          // A precision of 0 is taken as 31, and the length passed is size / 2 + 1: precision 31
          // gives 16, precision 10 gives 6.
          int size = metaData.getPrecision();

          if (size == 0)
            size = 31;

          value = new DecimalColumnValue(super.baseConnection, size / 2 + 1, metaData.getScale());
          break;
        }

      case 157:
        value = new Db2ScaledNumericData(super.baseConnection, metaData.getPrecision(), metaData.getScale());
        break;

      default:
        return super.createData(type, metaData);
    }

    value.initialize();

    return value;
  }

  @Override
  public DDBulkLoad createBulkLoad() throws SQLException
  {
    return new BaseBulkLoad(super.baseConnection);
  }

  /**
   * Returns the capability values of this connection, depending on the server platform and level.
   */
  @Override
  public int[] getCapabilities() throws SQLException
  {
    // Fixed values except entries 3, 7, 8, 23, 24 and 25, which depend on the server. Entry 3 is 9
    // on platform code 3, otherwise 15 with V9R7, else 1. Entries 7 and 8 are 7 for levels 1, 2,
    // 3, 11 and 12, else 1.
    final int[] capabilities = new int[30];

    capabilities[0] = 2;
    capabilities[1] = 10;
    capabilities[2] = 0;
    capabilities[3] = session.serverPlatformCode == 3 ? 9 : session.supportsV9R7() ? 15 : 1;
    capabilities[4] = 15;
    capabilities[5] = 1;
    capabilities[6] = 0;

    if (session.serverLevel != 12 && session.serverLevel != 11 && session.serverLevel != 3
        && session.serverLevel != 2 && session.serverLevel != 1)
    {
      capabilities[7] = 1;
      capabilities[8] = 1;
    }
    else
    {
      capabilities[7] = 7;
      capabilities[8] = 7;
    }

    capabilities[9] = 0;
    capabilities[10] = 0;
    capabilities[11] = 57345;
    capabilities[12] = 4097;
    capabilities[13] = 0;
    capabilities[14] = 0;
    capabilities[15] = 7537;
    capabilities[16] = 2;
    capabilities[17] = 16255;
    capabilities[18] = 472;
    capabilities[19] = 30081;
    capabilities[20] = 15;
    capabilities[21] = 13;
    capabilities[22] = 0;
    // Level 1 gives 10, level 5 gives 8, levels 6 and 10 give 18, levels 7 and 8 give 30, and all
    // others give 128.
    capabilities[23] = session.serverLevel == 1 ? 10
        : session.serverLevel == 5 ? 8
        : session.serverLevel != 6 && session.serverLevel != 10
            ? (session.serverLevel != 7 && session.serverLevel != 8 ? 128 : 30)
            : 18;
    capabilities[24] = session.serverLevel != 5 && session.serverLevel != 6 ? 128 : 18;
    // 128 when the server supports V9R5 or is LUW V9 or later, otherwise 18.
    capabilities[25] = !session.supportsV9R5() && !session.isLuwV9OrLater() ? 18 : 128;
    capabilities[26] = 0;
    capabilities[27] = 128;
    capabilities[28] = 1;
    capabilities[29] = 3;

    if (30 != capabilities.length)
      throw super.exceptions.create(6194);

    return capabilities;
  }
}
