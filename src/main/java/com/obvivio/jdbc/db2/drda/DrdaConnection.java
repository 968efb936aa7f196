/*
 * Opens one client session to a DRDA database server and records what the server can do. The
 * constructor reads connection properties, builds the client identity strings, checks the
 * requested protocol version and opens a plain or SSL socket with sized buffers. initCcsid seeds
 * the current CCSID fields that initDatabaseCcsids turns into converters. detectServerPlatform
 * maps the server's platform and class strings to numeric codes and sets public capability flags
 * that the platform and version tests below read. serverFamily, set from the server class, picks
 * the reader class that newCommand, createCommand and the instance cache hand out. Column type
 * handlers are built on first request for each type code and kept for the life of the connection.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.CcsidManager;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.IUtilCacheableArgs;
import com.obvivio.db2util.SocketFactory;
import com.obvivio.db2util.UtilCacheableObjectCacheManager;
import com.obvivio.db2util.UtilInstanceCreator;
import com.obvivio.jdbc.db2.DB2CachedResult;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.StatementCache;
import com.obvivio.jdbc.db2.WireWriter;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2.drda.datatypes.BigIntType;
import com.obvivio.jdbc.db2.drda.datatypes.BinaryType;
import com.obvivio.jdbc.db2.drda.datatypes.BlobType;
import com.obvivio.jdbc.db2.drda.datatypes.CharType;
import com.obvivio.jdbc.db2.drda.datatypes.ClobType;
import com.obvivio.jdbc.db2.drda.datatypes.DateType;
import com.obvivio.jdbc.db2.drda.datatypes.DbClobType;
import com.obvivio.jdbc.db2.drda.datatypes.DecimalType;
import com.obvivio.jdbc.db2.drda.datatypes.DoubleType;
import com.obvivio.jdbc.db2.drda.datatypes.BooleanType;
import com.obvivio.jdbc.db2.drda.datatypes.BooleanType2;
import com.obvivio.jdbc.db2.drda.datatypes.CharForBitType;
import com.obvivio.jdbc.db2.drda.datatypes.ClobDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.ClobType2;
import com.obvivio.jdbc.db2.drda.datatypes.DecFloatType;
import com.obvivio.jdbc.db2.drda.datatypes.DecFloatType2;
import com.obvivio.jdbc.db2.drda.datatypes.GraphicType;
import com.obvivio.jdbc.db2.drda.datatypes.IntegerType;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarBinaryType;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarCharType;
import com.obvivio.jdbc.db2.drda.datatypes.DecimalType2;
import com.obvivio.jdbc.db2.drda.datatypes.DoubleType2;
import com.obvivio.jdbc.db2.drda.datatypes.DrdaDateType;
import com.obvivio.jdbc.db2.drda.datatypes.FixedChar;
import com.obvivio.jdbc.db2.drda.datatypes.GraphicType2;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarBinary;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarBitType;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarBitType2;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarCharType2;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarcharDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarcharDatatype2;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarcharType;
import com.obvivio.jdbc.db2.drda.datatypes.LongVarcharType2;
import com.obvivio.jdbc.db2.drda.datatypes.LongVargraphicDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.LongVargraphicDatatype2;
import com.obvivio.jdbc.db2.drda.datatypes.NullableFixedChar;
import com.obvivio.jdbc.db2.drda.datatypes.NullableTimeDataType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableTimestampDataType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableTimestampWithTimeZoneType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableVarCharForBitDataType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableVarcharDataType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableVarcharType;
import com.obvivio.jdbc.db2.drda.datatypes.NumericDataType;
import com.obvivio.jdbc.db2.drda.datatypes.RealType2;
import com.obvivio.jdbc.db2.drda.datatypes.RowIdDataType;
import com.obvivio.jdbc.db2.drda.datatypes.RowIdDataType2;
import com.obvivio.jdbc.db2.drda.datatypes.SmallIntDataType;
import com.obvivio.jdbc.db2.drda.datatypes.SmallIntDataType2;
import com.obvivio.jdbc.db2.drda.datatypes.StreamDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.StreamWithLengthDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.TimeDataType;
import com.obvivio.jdbc.db2.drda.datatypes.TimestampDataType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableVarBinaryType;
import com.obvivio.jdbc.db2.drda.datatypes.TimestampWithTimeZoneType;
import com.obvivio.jdbc.db2.drda.datatypes.NullableVarGraphicType;
import com.obvivio.jdbc.db2.drda.datatypes.VarCharForBitDataType;
import com.obvivio.jdbc.db2.drda.datatypes.VarLengthStreamDatatype;
import com.obvivio.jdbc.db2.drda.datatypes.RealType;
import com.obvivio.jdbc.db2.drda.datatypes.SmallIntType;
import com.obvivio.jdbc.db2.drda.datatypes.TimeType;
import com.obvivio.jdbc.db2.drda.datatypes.VarcharDataType;
import com.obvivio.jdbc.db2.drda.datatypes.VarBinaryType;
import com.obvivio.jdbc.db2.drda.datatypes.VarcharType;
import com.obvivio.jdbc.db2.drda.datatypes.VarGraphicType;
import com.obvivio.jdbc.db2.drda.datatypes.XmlDataType;
import com.obvivio.jdbc.db2.drda.datatypes.XmlVariantDataType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseDatabaseMetaData;
import com.obvivio.jdbc.db2base.ExtendedOptions;
import com.obvivio.jdbc.db2base.ExceptionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class DrdaConnection
{
  private static String footprint = "$Revision: #6 $";

  //-------------------------------------------------------------------------
  public Socket socket;
  public DrdaDssReader command;
  /**
   * Raw socketBufferSize property text, read as kilobytes; null when the property is absent.
   */
  private String bufferSizeSetting;
  /**
   * Socket send and receive buffer size in bytes: 65536 by default, otherwise the property times
   * 1024 with a floor of 32768. reconnect applies the same value to each new socket.
   */
  public int socketBufferSize;
  /**
   * Copied from the trace setting in the constructor; when true, the constructor also sets the
   * DDTDBG.PROTOCOLTRACEEBCDIC property to "true".
   */
  boolean protocolTrace;
  public ExceptionFactory exceptionFactory;
  public CcsidManager ccsidConverterFactory;
  public CcsidConverter ccsid500Converter;
  public int ccsidCurrent;
  public int ccsidUnicodeCurrent;
  public int ccsidUtf8Current;
  public String ccsidTextCurrent;
  public CcsidConverter ccsidCurrentConverter;
  public String unicodeCcsidOverride;
  public CcsidConverter unicodeCcsidConverter;
  public String utf8CcsidText;
  public CcsidConverter utf8CcsidConverter;
  public String userCcsidText;
  public CcsidConverter userCcsidConverter;
  public boolean packageCreated = false;
  public CcsidConverter fallbackConverter;
  public CcsidConverter fallbackUnicodeConverter;
  public CcsidConverter fallbackUtf8Converter;
  /**
   * CCSID chosen by initCcsid; -1 means none has been chosen, which is what lets initCcsid fall
   * back to its defaults. A value set by one call survives later calls.
   */
  public int ccsidSetting = -1;
  /**
   * unicodeCcsid, utf8Ccsid and mixedCcsid are the starting values that initCcsid copies into the
   * matching current fields, from which initDatabaseCcsids then builds converters.
   */
  public int unicodeCcsid = 1200;
  public int utf8Ccsid = 1208;
  public String serverLabel;
  public CcsidConverter ccsidConverter;
  public String unicodeCcsidText;
  public CcsidConverter unicodeConverter;
  public String utf8CcsidTextCopy;
  public CcsidConverter utf8Converter;
  /**
   * First byte of a single space as encoded by the main, unicode and utf8 converters, filled in by
   * initCcsid.
   */
  byte sbcsSpaceByte;
  byte unicodeSpaceByte;
  byte utf8SpaceByte;
  public int mixedCcsidCurrent = 1208;
  public String mixedCcsidText;
  public CcsidConverter mixedConverter;
  public int mixedCcsid = 1208;
  public String mixedCcsidTextCurrent;
  public CcsidConverter mixedCcsidConverterCurrent;
  public int transactionMode = 0;
  /**
   * -1 until the constructor sets it: 10 when no ProtocolVersion property is given, or the
   * requested value when it is 6 through 10. downgradeProtocolLevel can later lower it to 5.
   */
  public int protocolVersion = -1;
  // The SQLAM level the server answered at logon; the formats of the replies follow it.
  public int sqlamLevel = 5;
  public int pendingResultCount = 0;
  public int requestCount = 0;
  public int responseCount = 0;
  public int retryCount = 0;
  /**
   * Stays 8 unless the TCPIPLevel property parses to exactly 5; any other number leaves 8.
   */
  public int tcpipLevel = 8;
  public int sessionFlags = 0;
  public int errorCount = 0;
  /**
   * The parsed ProtocolVersion property, kept even when it is rejected; -1 if the property is
   * absent or not a number.
   */
  public int requestedProtocolVersion = -1;
  public String serverAddress = null;
  public String serverPlatform = null;
  public String databaseAlias = null;
  public String serverProductId = null;
  public String authPassword = null;
  public String serverClass = null;
  public String productPrefix = null;
  public String driverVersionCode = null;
  /**
   * Eight characters built from the first four bytes of the local address, or "7F000001" when the
   * local host cannot be resolved.
   */
  public String hostAddressHex = null;
  public String clientHeader = null;
  public String hostName = null;
  public String productIdentifier = null;
  public String clientAccountingString = null;
  public DB2ImplConnection connection;
  public boolean rowsetSupported = false;
  /**
   * Numeric code that detectServerPlatform derives from serverPlatform. It is 0 until then, and
   * with 0 every platform and version test below answers false.
   */
  public int serverPlatformCode = 0;
  public int serverVersionMajor = 0;
  public int serverVersionMinor = 0;
  public String serverVersionText;
  /**
   * Level number chosen by detectServerPlatform from platform and version; it stays 0 if no
   * version branch matched. downgradeProtocolLevel acts only on levels 7 and 8.
   */
  public int serverLevel = 0;
  /**
   * Capability flags. detectServerPlatform overwrites only the flags each branch names, so the
   * rest keep the constructor defaults. Flags the constructor leaves out, such as
   * supportsLobStreams, supportsDecfloat and supportsLobLocatorsExtended, start as false.
   */
  public boolean supportsPackages;
  public boolean supportsLongNames;
  public boolean supportsUnicodeParams;
  public boolean supportsExtendedTypes;
  public boolean supportsSectionReuse;
  public boolean supportsRowsets;
  public boolean supportsLobStreams;
  public boolean supportsSingleRowFetch;
  public boolean supportsScrollable;
  public boolean supportsBlobColumns;
  public boolean supportsLobLocators;
  public boolean supportsMultiRowInsert;
  public boolean supportsBatchedUpdates;
  public boolean supportsLargeDecimals;
  public boolean supportsExtendedCursors;
  public boolean supportsWideStrings;
  public boolean supportsFloatingPoint;
  public boolean supportsXmlColumns;
  public boolean useDefaultTimestamp;
  public boolean supportsDecfloat;
  public boolean supportsDateTimeStrings;
  public boolean supportsTimeStamps;
  public boolean supportsIdentityColumns;
  public boolean supportsRowIdColumns;
  public boolean supportsLobLocatorsExtended;
  public boolean supportsBigIntColumns;
  public WireWriter wireWriter;
  /**
   * Turns type, precision, length and scale into the single type code that getDatatype indexes by.
   */
  public DrdaConstants2 typeIndexMapper;
  public String sendStreamAsBlobSetting;
  public boolean sendStreamAsBlob;
  /**
   * Set only by detectServerPlatform in the branch for neither QAS nor QDB2: on at majors 8 and 9,
   * then off again at 9 with a minor above 5 and at 10 and later.
   */
  public boolean useCompactLobs;
  /** RDBINTTKN of ACCRDBRM: the token that interrupts this session's requests (INTRDBRQS). */
  public byte[] interruptToken;
  public DrdaEncryptor encryptor;
  public boolean closed;
  public boolean useSsl;
  // Set when the statement text travels in encrypted DSS (encryptionMethod DBEncryption).
  public boolean encryptData;
  // Set when the server frees the sections of cursors held over a commit by itself.
  public boolean autoReleasesSections;
  
  /**
   * Per-connection pool keyed by class. registerInstanceCreators supplies the factory it uses for
   * each of four classes: locator sources, both reader classes and cached results.
   */
  public UtilCacheableObjectCacheManager instanceCache =
    new UtilCacheableObjectCacheManager();

  // Datatype handlers, created on demand and indexed by type code
  private AbstractDrdaType [] datatypeCache =
    new AbstractDrdaType[208];
  
  public boolean cacheEnabled = true;

  //-------------------------------------------------------------------------
  public byte serverFamily = -1;

  // Used to encode the local IP address
  private static final char[] hexDigits = new char[] { '0', '1', '2', '3',
      '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  /**
   * Used only for the first hex digit of the address. Values 0–9 become G–P and 10–15 stay A–F, so
   * a first byte of 0x0A gives "GA" while 0xC0 gives "C0".
   */
  private static final char[] hexDigitsAlt = new char[] { 'G', 'H', 'I', 'J',
      'K', 'L', 'M', 'N', 'O', 'P', 'A', 'B', 'C', 'D', 'E', 'F' };

  //-------------------------------------------------------------------------
  /** Constructor
   * @throws SQLException */
  public DrdaConnection(
      DB2ImplConnection connection,
      String host,
      String port,
      ExceptionFactory exceptionFactory) throws SQLException
  {
    this.exceptionFactory = exceptionFactory;    

    supportsPackages = false;
    supportsLongNames = false;
    supportsUnicodeParams = false;
    supportsExtendedTypes = false;
    supportsSectionReuse = false;
    supportsRowsets = false;
    supportsSingleRowFetch = true;
    supportsScrollable = false;
    supportsIdentityColumns = false;
    supportsRowIdColumns = true;
    supportsBlobColumns = false;
    supportsLobLocators = false;
    typeIndexMapper = new DrdaConstants2(this);
    supportsBatchedUpdates = true;
    supportsLargeDecimals = false;
    supportsXmlColumns = false;
    supportsExtendedCursors = false;
    useSsl = false;
    supportsBigIntColumns = false;
    supportsWideStrings = false;
    useDefaultTimestamp = true;
    
    // Get the product identifier
    productPrefix = "DDT";
    // The version code joins the numbers as text, because the left operand is a String. For
    // example, major 4 and minor 2 give "0" + "4" + "2" + "0" = "0420".
    int driverVersion = (new BaseDatabaseMetaData(connection.baseConnection, null)).
      getDriverMajorVersion();
    int driverSubversion = (new BaseDatabaseMetaData(connection.baseConnection, null)).
      getDriverMinorVersion();
    driverVersionCode = "0" + driverVersion + driverSubversion + "0";
    // A single-digit minor gains a trailing "0": minor 2 turns "0420" into "04200", giving
    // productIdentifier "DDT04200". Minor 12 gives "04120" with no padding.
    if (driverSubversion < 10) driverVersionCode = driverVersionCode + "0";
    productIdentifier = productPrefix + driverVersionCode;
    
    try
    {
      // Format the DNS name of the local address
      InetAddress localHost = InetAddress.getLocalHost();
      hostName = localHost.getHostName();
    
      // Encode the first four address bytes into a hexadecimal string
      byte[] address = localHost.getAddress();
      char [] hexChars = new char[8];
      hexChars[0] = hexDigitsAlt[(address[0] >> 4) & 0xF];
      hexChars[1] = hexDigits[address[0] & 0xF];
      hexChars[2] = hexDigits[(address[1] >> 4) & 0xF];
      hexChars[3] = hexDigits[address[1] & 0xF];
      hexChars[4] = hexDigits[(address[2] >> 4) & 0xF];
      hexChars[5] = hexDigits[address[2] & 0xF];
      hexChars[6] = hexDigits[(address[3] >> 4) & 0xF];
      hexChars[7] = hexDigits[address[3] & 0xF];
      hostAddressHex = new String(hexChars);
    }
    catch(UnknownHostException erx)
    {
      hostName = "localhost";
      hostAddressHex = "7F000001";
    }
    
    while (hostName.length() < 18) hostName = hostName.concat(" ");
    hostName = hostName.substring(0, 18);    

    // Build the client header string
    clientHeader = productIdentifier + hostName;
    clientHeader = clientHeader.concat(
        new String(DrdaConstants.PRODUCT_TAG_BYTES, StandardCharsets.US_ASCII) + "            ");

    // Build the client accounting string
    if ((connection.accountingPrefix != null) &&
        !connection.accountingPrefix.isEmpty())
    {
      // Pads or cuts the prefix to 20 characters. The result is written back into
      // connection.accountingPrefix, so that field changes too.
      while (connection.accountingPrefix.length() < 20)
      {
        connection.accountingPrefix = connection.accountingPrefix.concat(" ");
      }
  
      connection.accountingPrefix = connection.accountingPrefix.substring(0, 20);
      // Layout: the 20-character prefix, the version code, the product identifier, a dot and the
      // eight hex address characters.
      clientAccountingString = connection.accountingPrefix + driverVersionCode +
        productIdentifier + "." + hostAddressHex;
    }
    else
    {
      // With no prefix, the product tag and twelve spaces take its place ahead of the same
      // version, product and address suffix.
      clientAccountingString = new String(DrdaConstants.PRODUCT_TAG_BYTES, StandardCharsets.US_ASCII) + 
        "            " + driverVersionCode + productIdentifier + 
        "." + hostAddressHex;
    }

    // Get the sendStreamAsBlob flag
    sendStreamAsBlobSetting = connection.connectProperties.get("sendStreamAsBlob");
  
    // sendStreamAsBlob is true only when the property is "true" in any case and
    // ExtendedOptions.available() holds. Otherwise it stays false whatever the setting.
    if (sendStreamAsBlobSetting == null)
    {
      sendStreamAsBlob = false;
    }
    else if (ExtendedOptions.available())
    {
      sendStreamAsBlob = sendStreamAsBlobSetting.equalsIgnoreCase("true");
    }
    else
    {
      sendStreamAsBlob = false;      
    }
  
    // Initialize the wire argument transform
    wireWriter = new WireWriter(this, connection);
  
    // Set the size of the communications buffer(s), given in kilobytes.
    bufferSizeSetting = connection.connectProperties.get("socketBufferSize");

    if (bufferSizeSetting == null)
    {
      socketBufferSize = 65536; 
    }
    else
    {
      // Kilobytes become bytes through the shift by 10: "128" gives 131072, while "16" gives 16384
      // and is raised to 32768. A non-numeric value throws NumberFormatException out of the
      // constructor. A value of 2097152 or more overflows to a non-positive number and is also
      // raised to 32768.
      socketBufferSize = (Integer.parseInt(bufferSizeSetting)) << 10;
      if (socketBufferSize < 32768)
      {
        socketBufferSize = 32768;
      }
    }
        
    String tcpipLevelSetting = connection.connectProperties.get("TCPIPLevel");    
    // The property is parsed a second time here; text that is not a number throws
    // NumberFormatException out of the constructor.
    if ((tcpipLevelSetting != null) && 
        (Integer.valueOf(connection.connectProperties.get("TCPIPLevel")).intValue() == 5))
    {
      tcpipLevel = 5;
    }

    String protocolVersionText = connection.connectProperties.get("ProtocolVersion");

    if (protocolVersionText == null)
    {
      protocolVersion = 10;
    }
    else
    {
      try
      {
        // Any parse failure is swallowed below. That leaves protocolVersion at -1, so the check
        // after the try reports it.
        requestedProtocolVersion = Integer.valueOf(protocolVersionText);

        switch(requestedProtocolVersion)
        {
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
            protocolVersion = requestedProtocolVersion;
            break;
            
          default:
            // NOTE: If the protocolVersion specified is not valid an exception will be thrown
        }
      }
      catch(Exception erx)
      {
       /* NOOP */
      }
  
      // Reached both for numbers outside 6–10, such as 11, and for text that is not a number. Both
      // raise error 7138 with SQLState 08001, naming the given text.
      if (protocolVersion == -1)
      {
        throw this.exceptionFactory.create(7138, 
            new String[] { protocolVersionText }, "08001");
      }
    }

    protocolTrace = connection.connectProperties.isTraceEnabled();
    if (protocolTrace == true)
    {
      connection.connectProperties.setProperty("DDTDBG.PROTOCOLTRACEEBCDIC", "true");
    }

    // See if the Secure Socket Layer is being requested.
    if (connection.connectProperties.get("encryptionMethod").equalsIgnoreCase("SSL"))
    {
      useSsl = true;
    }
  
    try
    {
      if (useSsl)
      {
        socket = SocketFactory.connectSsl(
            host, Integer.parseInt(port), connection.connectProperties.getSocketOptions());
      }
      else
      {
        socket = SocketFactory.connect(
            host, Integer.parseInt(port), connection.connectProperties.getSocketOptions());        
      }
    }
    catch(Exception erx)
    {
      // Any failure while opening, including a port string that does not parse, becomes error 6001
      // with SQLState 08001 and carries the original message.
      throw this.exceptionFactory.create(
          6001, new String[] { erx.getMessage() }, 
          "08001");
    }
          
    try
    {                 
      // Socket buffer sizes are hints to the platform. A refusal is ignored, and the session goes
      // on with whatever sizes the socket already has.
      socket.setReceiveBufferSize(socketBufferSize);
      socket.setSendBufferSize(socketBufferSize);
    }
    catch(Exception erx) { /* NOOP */ }
    
    // Assigned only after the socket is open. useLegacyCcsid, initDatabaseCcsids and
    // detectServerPlatform read this.connection, so they depend on the constructor having
    // finished.
    this.connection = connection;

    // Created with the argument 10 and the connection's CCSID policy; initCcsid and
    // initDatabaseCcsids draw every converter from it.
    ccsidConverterFactory = new CcsidManager(10,
      connection.baseConnection.getCcsidPolicy());
    rowsetSupported = connection.baseConnection.isRowsetEnabled();
    
    // Runs last, after instanceCache exists. The factories capture this object and read
    // serverFamily each time they create an instance, not at registration.
    registerInstanceCreators();
  }
  
  /**
   * Registers one factory per pooled class. Readers are built through newCommand, and locator
   * sources and cached results are built from the argument object passed to the pool.
   */
  private final void registerInstanceCreators()
  {
    final DrdaConnection connection = this;
    
    connection.instanceCache.registerCreator(
        DrdaLocatorSource.class,
        new UtilInstanceCreator<DrdaLocatorSource>()
        {
          @Override
          public DrdaLocatorSource createInstance(IUtilCacheableArgs target)
          {
            // For locator sources the pool argument must be a DrdaRequest2. Its implConnection,
            // connection, reader, writer and cursor are passed to the new source.
            DrdaRequest2 request = (DrdaRequest2) target;
           return new DrdaLocatorSource(request.implConnection, request.connection, request.reader,
            request.writer, request.cursor);
          }
        });

    connection.instanceCache.registerCreator(
        DrdaDataReader.class,
        new UtilInstanceCreator<DrdaDataReader>()
        {
          @Override
          public DrdaDataReader createInstance(IUtilCacheableArgs target)
          {
            // Built through newCommand, so the class produced follows serverFamily at that moment.
            // getCachedCommand asks for this class only when serverFamily is 0, which is when
            // newCommand yields a DrdaDataReader.
            return (DrdaDataReader) connection.newCommand();
          }
        });
    
    connection.instanceCache.registerCreator(
        DrdaDataReaderAlt.class,
        new UtilInstanceCreator<DrdaDataReaderAlt>()
        {
          @Override
          public DrdaDataReaderAlt createInstance(IUtilCacheableArgs target)
          {
            // Requested by getCachedCommand only when serverFamily is 1, the one value for which
            // newCommand builds a DrdaDataReaderAlt.
            return (DrdaDataReaderAlt) connection.newCommand();
          }
        });
    
    connection.instanceCache.registerCreator(
        DB2CachedResult.class,
        new UtilInstanceCreator<DB2CachedResult>()
        {
          @Override
          public DB2CachedResult createInstance(IUtilCacheableArgs target)
          {
            DrdaRequest2 request;
            StatementCache statementCache; 
            DrdaLocatorSource locatorSource;
            
            // Three kinds of argument are accepted. A StatementCache returns its own cached
            // result, while a DrdaLocatorSource or DrdaRequest2 gets a new DB2CachedResult over
            // it. In each case an SQLException yields null instead of propagating, so callers of
            // acquire must allow for null.
            if (target instanceof StatementCache)
            {
              statementCache = (StatementCache) target;
              
              try
              {
                return statementCache.getCachedResult();
              }
              catch(SQLException erx)
              {
                return null;
              }
            }
            else if (target instanceof DrdaLocatorSource)
            {
              locatorSource = (DrdaLocatorSource) target;
              
              try
              {
                return new DB2CachedResult(locatorSource, locatorSource.connection);
              }
              catch(SQLException erx)
              {
                return null;
              }
            }
            else
            {
              // Any argument that is neither of the two types above reaches this cast and throws
              // ClassCastException.
              request = (DrdaRequest2) target;
    
              try
              {
                return new DB2CachedResult(request, request.connection);
              }
              catch(SQLException erx)
              {
                return null;
              }
            }
          }
        });
  }

  /**
   * Closes the old socket, ignoring errors from that close, and opens a new one to the host and
   * port stored on the connection. SSL is chosen the same way as in the constructor, and a useSsl
   * already true stays true. Only the socket is replaced; no request is sent here.
   */
  public void reconnect() throws SQLException
  {
    if (socket != null)
    {
      try { socket.close(); } catch(Exception erx) { };
      socket = null;
    }
    
    // See if the Secure Socket Layer is being requested.
    if (connection.connectProperties.get("encryptionMethod").equalsIgnoreCase("SSL"))
    {
      useSsl = true;
    }
    
    try
    {
      if (useSsl)
      {
        socket = SocketFactory.connectSsl(
          connection.host, Integer.parseInt(connection.port),
          connection.connectProperties.getSocketOptions());
      }
      else
      {
        socket = SocketFactory.connect(
          connection.host, Integer.parseInt(connection.port),
          connection.connectProperties.getSocketOptions());        
      }
    }
    catch(Exception erx)
    {
      throw exceptionFactory.create(
          6001, new String[] { erx.getMessage() }, 
          "08001");
    }
  
    // Applies the buffer size computed in the constructor, ignoring a refusal as before.
    try
    {                 
      socket.setReceiveBufferSize(socketBufferSize);
      socket.setSendBufferSize(socketBufferSize);
    }
    catch(Exception erx) { /* NOOP */ }
  }

  // Takes a reader from the instance cache for known server families
  public DrdaDssReader getCachedCommand()
  {
    // Before detectServerClass runs, serverFamily is -1, so the final branch returns a new
    // DrdaDataReader that was not taken from the pool.
    if (serverFamily == 0)
      return instanceCache.acquire(DrdaDataReader.class, null);
    else if (serverFamily == 1)
      return instanceCache.acquire(DrdaDataReaderAlt.class, null);
    else return new DrdaDataReader(ccsid500Converter, this);
  }
  
  public void cacheCommand(DrdaDssReader command)
  {
    instanceCache.release(command);
  }
  
  /**
   * Any serverFamily other than 1, including -1 before detection, yields a DrdaDataReader. Both
   * readers get ccsid500Converter, which stays null until initCcsid assigns it.
   */
  public DrdaDssReader newCommand()
  {
    if (serverFamily == 1)
      return new DrdaDataReaderAlt(ccsid500Converter, this);
    else
      return new DrdaDataReader(ccsid500Converter, this);
  }

  /**
   * Same class choice as newCommand, but the reader starts over argBuffer at initialStart. A
   * DbUtilException from building it is rethrown as an SQLException through exceptionFactory.
   */
  public DrdaDssReader createCommand(BlobBuffer argBuffer, int initialStart) throws SQLException
  {
    try
    {    
      if (serverFamily == 1)
      {
        return new DrdaDataReaderAlt(argBuffer, initialStart, ccsid500Converter, this);
      }
      else
        return new DrdaDataReader(argBuffer, initialStart, ccsid500Converter, this);
    }
    catch(DbUtilException dbException)
    {
      throw exceptionFactory.wrap(dbException);
    }
  }

  /**
   * Chooses the main CCSID from the hint, the legacy setting or a default. It then loads the fixed
   * unicode, utf8 and mixed converters and seeds the current CCSID fields. A DbUtilException from
   * any converter other than the hinted one is wrapped and thrown.
   */
  public void initCcsid(int ccsidHint) throws SQLException
  {
    String tempCcsid;
    
    try
    {
      // The converter for CCSID 500 is loaded whatever the hint is; the readers built by
      // newCommand and createCommand are given it.
      ccsid500Converter =
        ccsidConverterFactory.getConverter(Integer.toString(500));

      // -1 means there is no hint. A supported hint becomes ccsidSetting; for example, a hint of
      // 1252 loads that converter and sets ccsidSetting to 1252.
      if (ccsidHint != -1)
      {
        tempCcsid = Integer.toString(ccsidHint);
      
        try
        {
          ccsidConverter = ccsidConverterFactory.getConverter(tempCcsid);
          ccsidSetting = ccsidHint;
        }
        catch(DbUtilException dbException)
        {
          // Unsupported CCSID: warn and fall back
          String [] args = { tempCcsid };
          // An unsupported hint adds warning 7136 naming it and falls back to 1208, so session
          // setup continues.
          connection.warnings.add(7136, args);
          ccsidConverter = ccsidConverterFactory.getConverter(
            Integer.toString(1208));
          ccsidSetting = 1208;
        }
      }
    
      // Still -1 only when no hint was given and no earlier call chose a value. The legacy setting
      // then picks 1208, and otherwise 1252 is used.
      if (ccsidSetting == -1)
      {
        if (useLegacyCcsid())
        {
          ccsidConverter =
            ccsidConverterFactory.getConverter(Integer.toString(1208));
          ccsidSetting = 1208;
        }
        else
        {
          ccsidConverter = ccsidConverterFactory.getConverter("1252");
          ccsidSetting = 1252;
        }
      }
    
      // Converters for unicodeCcsid, utf8Ccsid and mixedCcsid, which are 1200, 1208 and 1208
      // unless changed before this call.
      unicodeCcsidText = Integer.toString(unicodeCcsid);
      unicodeConverter =
        ccsidConverterFactory.getConverter(unicodeCcsidText);
      utf8CcsidTextCopy = Integer.toString(utf8Ccsid);
      utf8Converter =
        ccsidConverterFactory.getConverter(utf8CcsidTextCopy);
      mixedCcsidText = Integer.toString(mixedCcsid);
      mixedConverter =
        ccsidConverterFactory.getConverter(mixedCcsidText);
      
      // Seeds the current values that initDatabaseCcsids reads. Changing these fields between the
      // two calls changes which converters that method builds.
      ccsidCurrent = ccsidSetting;
      ccsidUnicodeCurrent = unicodeCcsid;
      ccsidUtf8Current = utf8Ccsid;
      mixedCcsidCurrent = mixedCcsid;

      final String space = " ";
      // Only the first encoded byte is kept, so for a converter that encodes a space in more than
      // one byte, the remaining bytes are dropped.
      sbcsSpaceByte = ccsidConverter.encode(space)[0];
      unicodeSpaceByte = unicodeConverter.encode(space)[0];
      utf8SpaceByte = utf8Converter.encode(space)[0];
    }
    catch(DbUtilException dbException)
    {
      throw exceptionFactory.wrap(dbException);
    }
  }

  /**
   * Builds converters for the current CCSIDs and must follow initCcsid. Before initCcsid,
   * ccsidCurrent is 0, so the main converter name would be "0" unless codePageOverride is set.
   */
  public void initDatabaseCcsids() throws SQLException
  {
    try
    {
      // A non-null codePageOverride is used as the converter name as given, in place of
      // ccsidCurrent.
      if (connection.codePageOverride != null)
        ccsidTextCurrent = connection.codePageOverride;
      else
        ccsidTextCurrent = Integer.toString(ccsidCurrent);
      
      ccsidCurrentConverter =
        ccsidConverterFactory.getConverter(ccsidTextCurrent);
      
      // A current unicode CCSID of 1382 is swapped for the converter "1383"; every other value is
      // used as it is.
      if (ccsidUnicodeCurrent == 1382)
      {
        unicodeCcsidOverride = "1383";
      }
      else
      {
        unicodeCcsidOverride =
          Integer.toString(ccsidUnicodeCurrent);
      }
    
      unicodeCcsidConverter =
        ccsidConverterFactory.getConverter(unicodeCcsidOverride);
      utf8CcsidText =
        Integer.toString(ccsidUtf8Current);
      utf8CcsidConverter =
        ccsidConverterFactory.getConverter(utf8CcsidText);
      mixedCcsidTextCurrent =
        Integer.toString(mixedCcsidCurrent);
      mixedCcsidConverterCurrent =
        ccsidConverterFactory.getConverter(mixedCcsidTextCurrent);    
    
      // The 65535 character set applies only when it is non-empty. Otherwise both user fields are
      // set to null, so users of userCcsidConverter must check for null.
      if ((connection.charSetFor65535 != null) &&
          (connection.charSetFor65535.length() != 0))
      {
        userCcsidText = connection.charSetFor65535;
        userCcsidConverter =
          ccsidConverterFactory.getConverter(userCcsidText);
      }
      else
      {
        userCcsidText = null;
        userCcsidConverter = null;
      }
    }
    catch(DbUtilException dbException)
    {
      throw exceptionFactory.wrap(dbException);
    }
  }

  /**
   * Lowers protocolVersion to 5 only for serverLevel 7 or 8. detectServerPlatform assigns those
   * levels to majors 6 and 7 outside the QAS and QDB2 branches, so this must run after it; every
   * other level is left untouched.
   */
  public void downgradeProtocolLevel() throws SQLException
  {
    if ((serverLevel == 7) || (serverLevel == 8))
    {
      protocolVersion = 5;
    }
  }

  /**
   * Reads this.connection, so it only works once the constructor has assigned that field.
   */
  public boolean useLegacyCcsid()
  {
    return connection.isLegacyCcsidEnabled();
  }

  public void detectServerPlatform()
  {
    // Refreshed first because serverPlatform is read right after; a null serverPlatform would
    // throw NullPointerException at the first comparison.
    connection.refreshServerInfo();
    
    if (serverPlatform.equalsIgnoreCase("QDB2/NT"))
    {
      serverPlatformCode = 1;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/LINUX"))
    {
      serverPlatformCode = 4;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/LINUXX8664"))
    {
      serverPlatformCode = 9;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/LINUX390"))
    {
      serverPlatformCode = 7;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/6000") ||
      serverPlatform.equalsIgnoreCase("QDB2/AIX64"))
    {
      serverPlatformCode = 2;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/SUN"))
    {
      serverPlatformCode = 5;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2/HPUX"))
    {
      serverPlatformCode = 6;
    }
    else if (serverPlatform.equalsIgnoreCase("QDB2"))
    {
      serverPlatformCode = 3;
    }
    else if (serverPlatform.equalsIgnoreCase("QAS"))
    {
      serverPlatformCode = 8;
    }
    else
    {
      serverPlatformCode = 1;
    }

    // The server class is mapped only once; a family set earlier is kept.
    if (serverFamily == -1)
    {
      detectServerClass();
    }

    // Code 8 comes only from "QAS". Major 5 splits by minor: 5.1 gives level 2, 5.2 gives 3, 5.3
    // gives 11 and any other minor gives 12. Major 6 gives 15, and 7 or later gives 16. A major
    // below 5 matches no branch and leaves serverLevel unchanged.
    if (serverPlatformCode == 8)
    {
      supportsSingleRowFetch = false;
      supportsLobStreams = true;
      
      if (serverVersionMajor == 5)
      {
        supportsFloatingPoint = false;
        
        if (serverVersionMinor == 1)
        {
          serverLevel = 2;
          supportsSectionReuse = true;
          supportsBatchedUpdates = false;
          supportsExtendedCursors = true;
        }
        else if (serverVersionMinor == 2)
        {
          serverLevel = 3;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsPackages = true;
          supportsIdentityColumns = true;
          supportsSectionReuse = true;
          supportsBatchedUpdates = true;
          supportsExtendedCursors = true;
        }
        else if (serverVersionMinor == 3)
        {
          serverLevel = 11;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsPackages = true;
          supportsIdentityColumns = true;
          supportsSectionReuse = true;
          supportsRowIdColumns = true;
          supportsBlobColumns = true;
          supportsDecfloat = true;
          supportsDateTimeStrings = true;
          supportsTimeStamps = true;
          supportsExtendedTypes = true;
          supportsBatchedUpdates = true;
          supportsExtendedCursors = true;
          supportsWideStrings = true;
        }
        else
        {
          serverLevel = 12;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsPackages = true;
          supportsIdentityColumns = true;
          supportsSectionReuse = true;
          supportsRowIdColumns = true;
          supportsBlobColumns = true;
          supportsDecfloat = true;
          supportsDateTimeStrings = true;
          supportsTimeStamps = true;
          supportsExtendedTypes = true;
          supportsBatchedUpdates = true;
          supportsLobLocators = true;
          supportsLobLocatorsExtended = true;
          supportsExtendedCursors = true;
          supportsWideStrings = true;
        }
      }
      else if (serverVersionMajor == 6)
      {
        serverLevel = 15;
        supportsFloatingPoint = false;
        supportsLongNames = true;
        supportsUnicodeParams = true;
        supportsPackages = true;
        supportsIdentityColumns = true;
        supportsSectionReuse = true;
        supportsRowIdColumns = true;
        supportsBlobColumns = true;
        supportsDecfloat = true;
        supportsDateTimeStrings = true;
        supportsTimeStamps = true;
        supportsExtendedTypes = true;
        supportsBatchedUpdates = true;
        supportsLobLocators = true;
        supportsLobLocatorsExtended = true;
        supportsExtendedCursors = true;
        supportsLargeDecimals = true;
        supportsWideStrings = true;
      }
      else if (serverVersionMajor >= 7)
      {
        serverLevel = 16;
        supportsFloatingPoint = true;
        supportsLongNames = true;
        supportsUnicodeParams = true;
        supportsPackages = true;
        supportsIdentityColumns = true;
        supportsSectionReuse = true;
        supportsRowIdColumns = true;
        supportsBlobColumns = true;
        supportsDecfloat = true;
        supportsDateTimeStrings = true;
        supportsTimeStamps = true;
        supportsExtendedTypes = true;
        supportsBatchedUpdates = true;
        supportsLobLocators = true;
        supportsLobLocatorsExtended = true;
        supportsExtendedCursors = true;
        supportsLargeDecimals = true;
        supportsWideStrings = true;
      }
      // Applied after the version branches, so extended types are on for every QAS server whatever
      // its version.
      supportsExtendedTypes = true;
    }
    else
    {
      // Code 3 comes only from "QDB2". Majors 6, 7, 8 and 9 give levels 5, 6, 10 and 14. The final
      // else catches every other major, both below 6 and 10 or above, and gives level 17 with
      // floating point on.
      if (serverPlatformCode == 3)
      {
        supportsPackages = true;
        supportsLongNames = true;
        supportsSectionReuse = true;
        supportsLobStreams = true;
        supportsExtendedCursors = true;
        supportsFloatingPoint = false;
        
        if (serverVersionMajor == 6)
        {
          serverLevel = 5;
          useDefaultTimestamp = false;
        }
        else if (serverVersionMajor == 7)
        {
          serverLevel = 6;
          useDefaultTimestamp = false;
        }
        else if (serverVersionMajor == 8)
        {
          serverLevel = 10;
          supportsScrollable = true;
          useDefaultTimestamp = false;
          supportsIdentityColumns = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobLocators = true;
          supportsWideStrings = false;
        }
        else if (serverVersionMajor == 9)
        {
          serverLevel = 14;
          supportsScrollable = true;
          useDefaultTimestamp = false;
          supportsIdentityColumns = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobLocators = true;
          supportsLargeDecimals = true;
          supportsXmlColumns = true;
          supportsBigIntColumns = true;
          supportsWideStrings = false;
        }
        else
        {
          supportsFloatingPoint = true;
          serverLevel = 17;
          supportsScrollable = true;
          supportsIdentityColumns = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobLocators = true;
          supportsLargeDecimals = true;
          supportsXmlColumns = true;
          supportsBigIntColumns = true;
          supportsWideStrings = false;
        }
      }
      else
      {
        // Only this branch calls prepareSession, and it does so before any flag for these
        // platforms is set.
        connection.prepareSession();
        supportsFloatingPoint = false;
        
        // Levels in this branch: major 6 gives 7, 7 gives 8, 8 gives 9, 9 gives 13, and 10 or
        // later gives 18. Below 6, serverLevel stays as it was.
        if (serverVersionMajor == 6)
        {
          serverLevel = 7;
        }
        else if (serverVersionMajor == 7)
        {
          serverLevel = 8;
          supportsLobStreams = true;
          supportsExtendedCursors = true;
        }
        else if (serverVersionMajor == 8)
        {
          serverLevel = 9;
          supportsPackages = true;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobStreams = true;
          supportsSingleRowFetch = false;
          supportsBlobColumns = true;
          supportsLobLocators = true;
          useCompactLobs = true;
          supportsLobLocatorsExtended = true;
          supportsExtendedCursors = true;
          supportsWideStrings = true;
        }
        else if (serverVersionMajor == 9)
        {
          serverLevel = 13;
          supportsPackages = true;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobStreams = true;
          supportsSingleRowFetch = false;
          supportsBlobColumns = true;
          supportsLobLocators = true;
          useCompactLobs = true;
          supportsLobLocatorsExtended = true;
          supportsExtendedCursors = true;
          // Minor thresholds: 9.5 adds identity and BIGINT columns but keeps compact LOBs on. 9.7
          // and above also turn compact LOBs off and floating point on.
          if (serverVersionMinor >= 5)
          {
            supportsIdentityColumns = true;
            supportsBigIntColumns = true;
          }
          if (serverVersionMinor > 5)
          {
            useCompactLobs = false;
            supportsFloatingPoint = true;
          }
          supportsWideStrings = true;
        }
        else if (serverVersionMajor >= 10)
        {
          serverLevel = 18;
          supportsPackages = true;
          supportsLongNames = true;
          supportsUnicodeParams = true;
          supportsExtendedTypes = true;
          supportsRowsets = true;
          supportsLobStreams = true;
          supportsSingleRowFetch = false;
          supportsBlobColumns = true;
          supportsLobLocators = true;
          // useCompactLobs is set true here and false a few lines below, so its final value for
          // major 10 and later is false.
          useCompactLobs = true;
          supportsLobLocatorsExtended = true;
          supportsExtendedCursors = true;
          supportsIdentityColumns = true;
          supportsBigIntColumns = true;
          useCompactLobs = false;
          supportsFloatingPoint = true;
          supportsWideStrings = true;
        }
      }
    }
  }

  /**
   * "QTDSQL370", "QTDSQL400" and "QTDSQLASC" map to family 0. "QTDSQLX86", "QTDSQLVAX" and any
   * other string map to 1. A null serverClass throws NullPointerException.
   */
  public void detectServerClass()
  {
    if (serverClass.equalsIgnoreCase("QTDSQL370"))
    {
      serverFamily = 0;
    }
    else if (serverClass.equalsIgnoreCase("QTDSQL400"))
    {
      serverFamily = 0;
    }
    else if (serverClass.equalsIgnoreCase("QTDSQLX86"))
    {
      serverFamily = 1; 
    }
    else if (serverClass.equalsIgnoreCase("QTDSQLASC"))
    {
      serverFamily = 0;
    }
    else if (serverClass.equalsIgnoreCase("QTDSQLVAX"))
    {
      serverFamily = 1;
    }
    else
    {
      serverFamily = 1;                                      
    }
  }
  
  public Socket getSocket()
  {
    return socket;
  }
  
  /**
   * Closes the socket but, unlike reconnect, leaves the field pointing at it; an IOException from
   * close is ignored.
   */
  public void closeSocket()
  {
    try
    {
      socket.close();
    }
    catch(IOException erx) 
    {
      // NOOP
    }
  }

  /**
   * True for codes 1, 2, 4, 5, 6, 7 and 9. False for 3 ("QDB2"), 8 ("QAS") and 0 before detection.
   */
  public boolean isOpenPlatform()
  {
    return ((serverPlatformCode == 2) ||
        (serverPlatformCode == 6) ||
        (serverPlatformCode == 4) ||
        (serverPlatformCode == 7) ||
        (serverPlatformCode == 9) ||
        (serverPlatformCode == 1) ||
        (serverPlatformCode == 5));
  }

  /**
   * Every supportsVxRy test first requires an open platform. For example, 9.7 and 10.1 pass and
   * 9.5 fails, while a "QDB2" server at 11.1 fails because isOpenPlatform is false.
   */
  public boolean supportsV9R7()
  {
    return (isOpenPlatform() &&
      ((serverVersionMajor > 9) || ((serverVersionMajor == 9) && (serverVersionMinor >= 7))));
  }

  public boolean supportsV9R5()
  {
    return (isOpenPlatform() &&
      ((serverVersionMajor > 9) || ((serverVersionMajor == 9) && (serverVersionMinor >= 5))));
  }

  public boolean supportsV9R0()
  {
    return (isOpenPlatform() && (serverVersionMajor >= 9));
  }
  
  /**
   * Same pattern as the tests above: a higher major passes whatever its minor, and an equal major
   * needs a minor at or above the threshold. So 8.2 and 9.0 pass, while 8.1 fails.
   */
  public boolean supportsV8R2()
  {
    return (isOpenPlatform() &&
      ((serverVersionMajor > 8) || ((serverVersionMajor == 8) && (serverVersionMinor >= 2))));
  }
  
  public boolean supportsV8R0()
  {
    return (isOpenPlatform() && (serverVersionMajor >= 8));
  }
  
  public boolean supportsV7R0()
  {
    return (isOpenPlatform() && (serverVersionMajor >= 7));
  }
  
  /**
   * Unlike the supportsVxRy tests, this checks code 3 directly rather than calling isOpenPlatform,
   * which is false for that code.
   */
  public boolean isLuwV9OrLater()
  {
    return ((serverPlatformCode == 3) && (serverVersionMajor >= 9));
  }

  /**
   * True only for code 3, which detectServerPlatform assigns to "QDB2".
   */
  public boolean isLuw()
  {
    if (serverPlatformCode == 3)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public boolean isQasPlatform()
  {
    return (serverPlatformCode == 8);
  }

  /**
   * z/OS servers without 31-digit decimals (supportsLargeDecimals) are not sent DECPRC 31.
   */
  public boolean isRestrictedServer()
  {
    // Only meaningful after detectServerPlatform. For code 3, supportsLargeDecimals is set only at
    // major 9 and in the final else branch, so majors 6, 7 and 8 answer true.
    return (serverPlatformCode == 3) && !supportsLargeDecimals;
  }
  
  /**
   * Lazily builds one handler per type code and reuses it for this connection. Codes must lie in
   * 0–207, the cache size; others throw ArrayIndexOutOfBoundsException. A code createDatatype does
   * not know returns null, is not cached, and is tried again on the next call.
   */
  public AbstractDrdaType getDatatype(int typeCode)
  {
    if (datatypeCache[typeCode] == null)
    {
      datatypeCache[typeCode] = createDatatype(typeCode);
    }
    
    return datatypeCache[typeCode];
  }

  /**
   * Collapses the four descriptors into a single code through typeIndexMapper, then goes through
   * the same cache, so equal codes share one handler.
   */
  public AbstractDrdaType getDatatypeByIndices(
      int typeCode, int precision, int length, int scale)
  {
    return getDatatype(
      typeIndexMapper.mapTypeIndex(typeCode, precision, length, scale));
  }
  
  /**
   * Each handler receives this connection. Handlers exist only for codes 2–5, 10–17, 22–23, 30–43,
   * 48–65, 182–183, 186–187 and 192–207. Every other code falls to default and yields null.
   */
  private final AbstractDrdaType createDatatype(int typeCode)
  {
    AbstractDrdaType datatype = null;

    switch(typeCode)
    {
      case 2:
        datatype = new IntegerType(this);
        break;

      case 3:
        datatype = new SmallIntType(this);
        break;

      case 4:
        datatype = new SmallIntDataType(this);
        break;

      case 5:
        datatype = new SmallIntDataType2(this);
        break;

      case 10:
        datatype = new DoubleType(this);
        break;

      case 11:
        datatype = new DoubleType2(this);
        break;

      case 12:
        datatype = new RealType(this);
        break;

      case 13:
        datatype = new RealType2(this);
        break;

      case 14:
        datatype = new DecimalType2(this);
        break;

      case 15:
        datatype = new BooleanType2(this);
        break;

      case 16:
        datatype = new NumericDataType(this);
        break;

      case 17:
        datatype = new DecimalType(this);
        break;

      case 22:
        datatype = new BigIntType(this);
        break;

      case 23:
        datatype = new StreamDatatype(this);
        break;

      case 30:
        datatype = new RowIdDataType(this);
        break;

      case 31:
        datatype = new RowIdDataType2(this);
        break;

      case 32:
        datatype = new DrdaDateType(this);
        break;

      case 33:
        datatype = new DateType(this);
        break;

      case 34:
        datatype = new TimeDataType(this);
        break;

      case 35:
        datatype = new NullableTimeDataType(this);
        break;

      case 36:
        datatype = new TimestampDataType(this);
        break;

      case 37:
        datatype = new NullableTimestampDataType(this);
        break;

      case 38:
        datatype = new CharForBitType(this);
        break;

      case 39:
        datatype = new VarLengthStreamDatatype(this);
        break;

      case 40:
        datatype = new VarCharForBitDataType(this);
        break;

      case 41:
        datatype = new NullableVarCharForBitDataType(this);
        break;

      case 42:
        datatype = new LongVarBitType(this);
        break;

      case 43:
        datatype = new LongVarBitType2(this);
        break;

      case 48:
        datatype = new FixedChar(this);
        break;

      case 49:
        datatype = new CharType(this);
        break;

      case 50:
        datatype = new VarcharDataType(this);
        break;

      case 51:
        datatype = new NullableVarcharDataType(this);
        break;

      case 52:
        datatype = new LongVarcharDatatype(this);
        break;

      case 53:
        datatype = new LongVarcharDatatype2(this);
        break;

      case 54:
        datatype = new GraphicType(this);
        break;

      case 55:
        datatype = new GraphicType2(this);
        break;

      case 56:
        datatype = new VarGraphicType(this);
        break;

      case 57:
        datatype = new NullableVarGraphicType(this);
        break;

      case 58:
        datatype = new LongVargraphicDatatype(this);
        break;

      case 59:
        datatype = new LongVargraphicDatatype2(this);
        break;

      case 60:
        datatype = new NullableFixedChar(this);
        break;

      case 61:
        datatype = new BooleanType(this);
        break;

      case 62:
        datatype = new VarcharType(this);
        break;

      case 63:
        datatype = new NullableVarcharType(this);
        break;

      case 64:
        datatype = new LongVarCharType(this);
        break;

      case 65:
        datatype = new LongVarCharType2(this);
        break;

      case 182:
        datatype = new TimestampWithTimeZoneType(this);
        break;

      case 183:
        datatype = new NullableTimestampWithTimeZoneType(this);
        break;

      case 186:
        datatype = new DecFloatType(this);
        break;

      case 187:
        datatype = new DecFloatType2(this);
        break;

      case 192:
        datatype = new BinaryType(this);
        break;

      case 193:
        datatype = new StreamWithLengthDatatype(this);
        break;

      case 194:
        datatype = new VarBinaryType(this);
        break;

      case 195:
        datatype = new NullableVarBinaryType(this);
        break;

      case 196:
        datatype = new XmlVariantDataType(this);
        break;

      case 197:
        datatype = new LongVarcharType(this);
        break;

      case 198:
        datatype = new XmlDataType(this);
        break;

      case 199:
        datatype = new LongVarcharType2(this);
        break;

      case 200:
        datatype = new BlobType(this);
        break;

      case 201:
        datatype = new ClobDatatype(this);
        break;

      case 202:
        datatype = new ClobType(this);
        break;

      case 203:
        datatype = new ClobType2(this);
        break;

      case 204:
        datatype = new DbClobType(this);
        break;

      case 205:
        datatype = new TimeType(this);
        break;

      case 206:
        datatype = new LongVarBinary(this);
        break;

      case 207:
        datatype = new LongVarBinaryType(this);
        break;

      default:
        break;
    }
    
    return datatype;
  }
}

// EOF
