/*
 * Wraps a DRDA locator source as a cached JDBC result and manages its lifecycle from acquisition
 * to release. A source is obtained from the connection's instance cache by the request
 * constructor, bind or activate, or it is passed in directly. advance and fetchRows then read
 * through it, and fetchRows chains any CLOB or BLOB that is not yet loaded. closeCursor finishes
 * pending commands, loads the chained lobs, and then either closes the cursor or commits. It
 * returns the source, and this object when its use count is zero, to the instance cache. reset and
 * activate restore the fields so a pooled instance can serve another request.
 */
package com.obvivio.jdbc.db2;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaCursor;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2base.AbstractCachedResult;
import com.obvivio.jdbc.db2base.AbstractLob;
import com.obvivio.jdbc.db2base.ColumnInfoSet;
import com.obvivio.jdbc.db2base.FetchResult;
import com.obvivio.jdbc.db2base.LobDescriptor;
import com.obvivio.jdbc.db2base.ReopenSpec;
import com.obvivio.jdbc.db2base.ResultHolder;

import com.obvivio.db2util.IUtilCacheable;
import com.obvivio.db2util.IUtilCacheableArgs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Cached wrapper around a DRDA result set.
 */
public class DB2CachedResult extends AbstractCachedResult implements
        IUtilCacheable
{
    private static String footprint = "$Revision: #7 $";

    // drda result set. will be closed eventually.
    public  DrdaLocatorSource resultSet;

    /**
     * Once set, advance returns false without touching the source, and closeCursor skips all of
     * its close work.
     */
    boolean closed;
    
    /**
     * Only reopen sets this to true; the constructors, reset and activate clear it.
     */
    boolean executed;

    com.obvivio.jdbc.db2.drda.DrdaConnection driver;

    /**
     * Built lazily by getColumns and cleared by closeCursor, reset and activate, so the next call
     * rebuilds it from the current source.
     */
    ColumnInfoSet columns;

    // keep a chain of clobs that are not loaded yet.
    LobLocator<DB2Clob> lobHead;
    
    /**
     * Head of the chain of BlobLocators fetched before they were loaded; closeCursor walks it
     * through getParent.
     */
    LobLocator<BlobLocator> blobHead;

    public DB2CachedResult(DrdaRequest2 req, com.obvivio.jdbc.db2.drda.DrdaConnection driver)
            throws SQLException
    {
        // The source comes from the connection's instance cache keyed by the request; columns
        // stays null so getColumns builds it on first use.
        resultSet = driver.instanceCache.acquire(DrdaLocatorSource.class, req);
        closed = false;
        executed = false;
        this.driver = driver;
    }

    public DB2CachedResult(DrdaLocatorSource r,
            com.obvivio.jdbc.db2.drda.DrdaConnection driver) throws SQLException
    {
        resultSet = r;
        closed = false;
        executed = false;
        this.driver = driver;
        columns = null;
    }

    String cursorName = null;

    /**
     * reset sets rowIndex and rowCount back to 0 and firstRow and lastRow back to -1; getRowCount
     * reads the source's count, not rowCount.
     */
    int rowIndex;

    int rowCount = 0;

    int firstRow = -1;

    int lastRow = -1;

    public DB2CachedResult() throws SQLException
    {
        // A bare instance starts closed, so advance returns false and closeCursor skips its close
        // work until reset or activate clears the flag.
        closed = true;
    }

    @Override
    public void closeCursor() throws SQLException
    {
        // Cleared before any step that can throw, so a failed close still forces getColumns to
        // rebuild.
        columns = null;
        try
        {
            // This is the same state 3 to state 1 transition with end of data that advance makes,
            // so it is applied even on an already closed result.
            if (resultSet != null
                    && resultSet.currentCommand != null
                    && resultSet.currentCommand.state == 3)
            {
                resultSet.currentCommand.state = 1;
                resultSet.endOfData = true;
            }

            // The block runs once per open result, because closed is set after it and the next
            // call skips it.
            if (!closed)
            {
                // block till all work is done
                resultSet.drain();

                // An incomplete primary command is aborted, and its remaining replies are
                // processed into the warnings.
                if (!resultSet.currentCommand.isComplete())
                {
                    resultSet.abort();
                    resultSet.process(super.warnings);
                }

                // finish the secondary command as well
                if (resultSet.secondaryCommand != null
                        && !resultSet.secondaryCommand.isComplete())
                {
                    // process works on currentCommand, so the secondary command is swapped in for
                    // its replies and the primary is restored afterwards; otherwise the close
                    // below would act on the secondary.
                    resultSet.abort();
                    resultSet.currentCommand = resultSet.secondaryCommand;
                    resultSet.process(super.warnings);
                    resultSet.currentCommand = resultSet.primaryCommand;
                }

                // Each chain is walked from its head through getParent, loading every link in
                // order before the cursor is closed or left open.
                if (resultSet.cursorOpen)
                {
                    // ensure clobs are in memory
                    DB2Clob temp = lobHead == null ? null : lobHead.getSelf();

                    while (temp != null)
                    {
                        temp.ensureLoaded();
                        temp = temp.getParent();
                    }

                    // ensure blobs are in memory
                    BlobLocator t = blobHead == null ? null : blobHead.getSelf();
                    
                    while (t != null)
                    {
                        t.ensureLoaded();
                        t = t.getParent();
                    }

                    // With V8R0 support and more than one result set on the holder, the cursor
                    // stays open; otherwise the close is sent, its reply awaited and processed.
                    if (driver.supportsV8R0() &&
                            super.holder != null
                            && ((StatementCache) super.holder).resultSets != null
                            && ((StatementCache) super.holder).resultSets.length > 1)
                    {
                        // multiple result sets. keep it open
                    }
                    else
                    {
                        // close the cursor
                        resultSet.sendClose(super.warnings, super.holdCursor);
                        // block till all work is done
                        resultSet.awaitReply();
                        
                        resultSet.process(super.warnings);
                    }
                }
                else if (driver.connection.autoCommitOn
                        && driver.connection.commitOnClose
                        && driver.connection.transactionOpen)
                {
                    // The commit is skipped when the holder has more than one result set, matching
                    // the keep-open case above.
                    if (super.holder == null
                            || ((StatementCache) super.holder).resultSets == null
                            || ((StatementCache) super.holder).resultSets.length <= 1)
                    {
                        driver.connection.commitWork();
                    }
                }

                // The secondary command is returned to the driver and cleared, so it is not handed
                // back twice.
                if (resultSet.secondaryCommand != null)
                {
                    // hand the secondary command back to the driver
                    driver.cacheCommand(resultSet.secondaryCommand);
                    resultSet.secondaryCommand = null;
                }

                // return the drda result set to the cache
                if (resultSet != null)
                {
                    // After release the field is nulled; bind acquires a fresh source when it
                    // finds none.
                    if (resultSet instanceof DrdaLocatorSource)
                        driver.instanceCache.release(resultSet);
                    resultSet = null;
                }

                // put us in the pool too
                if (super.useCount == 0)
                    driver.instanceCache.release(this);
            }

            // Set on every path that does not throw, including calls on an already closed result.
            closed = true;
        }
        catch (com.obvivio.db2util.DbUtilException de)
        {
            // Utility-layer failures surface as SQLExceptions built by the connection's factory.
            throw driver.exceptionFactory.wrap(de);
        }
    }

    @Override
    public void markClosed()
    {
        closed = true;
    }

    @Override
    public boolean advance(int rowsToSkip)
            throws SQLException
    {
        // already closed, just return
        if (closed)
            return false;

        // reset the last response flag
        resultSet.lastResponse = false;

        // first try next pending response
        if (resultSet.readNextResponse(super.warnings))
            return true;

        // Reached only when no pending response was read; the source is marked exhausted only if
        // it is buffered and the current command still has data left in its segment.
        resultSet.setExhausted(resultSet.isBuffered()
                && resultSet.currentCommand.remainingInSegment() > 0);

        // State 3 is the sync point; it is turned into state 1 with end of data set, as
        // closeCursor also does.
        if (resultSet.currentCommand.state == 3)
        {
            // sync point reached, we now have eod
            resultSet.currentCommand.state = 1;
            resultSet.endOfData = true;
        }

        return false;
    }

    @Override
    public FetchResult fetchRows(int maxRows, int bufferHint)
            throws SQLException
    {
        // get the data
        FetchResult rval = resultSet.fetch(maxRows, super.warnings);

        // remember lobs that are not loaded yet, so that they can be loaded
        // before the cursor is closed.
        if (bufferHint == 20)
        {
            // With hint 20 an unloaded DB2Clob value is chained, and with hint 19 an unloaded
            // BlobLocator; other hints chain nothing.
            Object temp = rval.getValue();
            if (temp instanceof DB2Clob)
            {
                DB2Clob clob = (DB2Clob) temp;
                if (!clob.isLoaded())
                {
                    // The first unloaded clob becomes the head, and later ones go to the end of
                    // the chain through attach. The head itself is never attached to itself,
                    // because that would make its parent itself and closeCursor's walk would never
                    // end.
                    if (lobHead == null)
                        lobHead = clob;
                    else
                        if (lobHead != clob.asLocator())
                            lobHead.attach(clob);
                }
            }
        }
        else if (bufferHint == 19)
        {
            Object temp = rval.getValue();
            if (temp instanceof BlobLocator)
            {
                BlobLocator blob = (BlobLocator) temp;
                if (!blob.isLoaded())
                {
                    // The same chaining rule as for clobs, kept in a separate chain.
                    if (blobHead == null)
                        blobHead = blob;
                    else
                        if (blobHead != blob.asLocator())
                            blobHead.attach(blob);
                }
            }
        }
        
        return rval;
    }

    public void reopen(BlobBuffer positionHint, long sizeHint, ReopenSpec ps,
            DrdaCursor tobj, boolean hadBufferedLobs)
            throws SQLException
    {
        executed = true;
        // The new reader uses the position hint and the size cast to int.
        DrdaDssReader temp = driver.createCommand(positionHint, (int) sizeHint);
        // The new source takes its connections and writer from the previous one, so resultSet must
        // be non-null before reopen.
        resultSet = new DrdaLocatorSource(resultSet.implConnection,
                resultSet.connection,
                temp, resultSet.writer, tobj);

        resultSet.applyReopenSpec(ps);
        resultSet.restarted = true;
        resultSet.reopened = true;
        resultSet.resumed = true;
        // closeCursor later loads lobs and sends a close only when cursorOpen is true, so this
        // decides whether the reopened cursor gets closed explicitly.
        resultSet.cursorOpen = hadBufferedLobs;
        resultSet.cursorMode = 0;
        // Replies for the reopened cursor are processed at once, collecting warnings.
        resultSet.process(super.warnings);
    }

    /**
     * Built once and cached until closeCursor, reset or activate clears it. No descriptors
     * give an empty set.
     */
    public ColumnInfoSet getColumns()
    {
        if (columns == null)
        {
            columns = new ColumnInfoSet();

            int len = 0;
            if (resultSet.columnDescriptors != null)
                len = resultSet.columnDescriptors.length;

            for (int i = 0; i < len; i++)
            {
                ColumnInfo info = new ColumnInfo();

                com.obvivio.jdbc.db2.drda.DrdaStatement stmt = resultSet.columnDescriptors[i];
                // fillColumnInfo runs first and the assignments below override its values. It
                // needs holder bound to a DB2ImplConnection, so bind must precede getColumns.
                DrdaConstants2.fillColumnInfo(info, stmt,
                        ((DB2ImplConnection) super.holder.connection).resultsetMetaDataOptions);
                info.streamed = stmt.isStreamed;
                info.precision = stmt.dataType.precisionValue;
                info.columnName = stmt.columnName;
                info.nullable = stmt.dataType.nullable ? 1 : 0;
                info.variableLength = stmt.dataType.variableLength;
                info.schemaName = stmt.schemaName;
                info.packageName = stmt.packageName;
                info.textConverter = stmt.textConverter;
                info.sqlText = stmt.sqlText;
                info.collationName = stmt.collationName;
                info.cursorName = stmt.cursorName;

                // Columns with sqlType 40 or 31 get scale 1. All others take the type's scale.
                if (stmt.dataType.sqlType != 40
                        && stmt.dataType.sqlType != 31)
                    info.scale = stmt.dataType.scale;
                else
                    info.scale = 1;

                // Locators are flagged only for protocol versions below 7 with extended locator
                // support; otherwise useLocators keeps ColumnInfo's default.
                if (driver.protocolVersion < 7)
                    if (driver.supportsLobLocatorsExtended)
                        info.useLocators = true;

                columns.add(info);
            }
        }

        return columns;
    }
    
    // deserialization routines
    @Override
    public LobDescriptor readBlob(RandomAccessFile stream)
            throws SQLException, IOException
    {
        return BlobLocator.readFrom(stream, driver.connection);
    }

    /**
     * x must be a BlobLocator, or the cast throws ClassCastException.
     */
    @Override
    public void writeBlob(RandomAccessFile rs, LobDescriptor x)
            throws SQLException, IOException
    {
        ((BlobLocator) x).writeTo(rs);
    }
    
    @Override
    public AbstractLob readClob(RandomAccessFile rs)
    throws SQLException, IOException
    {
        // readFrom reads what DB2Clob.writeTo writes: the updatable flag, the length in bytes (10
        // chars give 20) and the data, decoded as UTF-16BE into a new buffer holder.
        return DB2Clob.readFrom(rs, driver.connection);
    }
    
    @Override
    public void writeClob(RandomAccessFile rs, AbstractLob x)
    throws SQLException, IOException
    {
        ((DB2Clob) x).writeTo(rs);
    }
    
    @Override
    public int getRowCount() throws SQLException
    {
        return resultSet.rowCount;
    }

    @Override
    public int getCursorType()
    {
        // 1 is returned only for a scrollable source with sensitivity -1; every other case gives
        // 2.
        if (resultSet.isScrollable() && resultSet.sensitivity == -1)
            return 1;
        else
            return 2;
    }

    @Override
    public void bind(ResultHolder p)
    {
        // The superclass binds first; a source is acquired only when none is present, so p must be
        // a StatementCache whose driver and request are set.
        super.bind(p);
        if (resultSet == null)
        {
            StatementCache h = (StatementCache) p;

            resultSet = h.driver.instanceCache.acquire(
                    DrdaLocatorSource.class, h.request);
        }
    }

    @Override
    public void reset()
    {
        if (super.holder != null)
        {
            // The holder's references to this result are cleared before the holder link is
            // dropped.
            StatementCache c = (StatementCache) super.holder;
            c.lastResult = null;
            c.resultSets = null;
            super.holder = null;
        }

        super.reset();

        this.blobHead = null;
        lobHead = null;
        columns = null;

        rowIndex = 0;
        super.rowPosition = 0;
        super.holdCursor = false;
        executed = false;
        // closed is cleared so a pooled instance can run the full closeCursor again; bind or
        // activate must supply a new source because resultSet is nulled below.
        closed = false;

        super.currentRow = -1;
        rowCount = 0;
        resultSet = null;

        lastRow = -1;
        firstRow = -1;
    }

    public void destroy(IUtilCacheableArgs p)
    {
        ((StatementCache) super.holder).recycle(this);
    }

    public void activate(IUtilCacheableArgs p)
    {
        // reset runs first so no state from the previous use survives.
        reset();

        // The driver is taken from p's connection. A locator source is used as the source itself,
        // while any other request gets a freshly acquired source.
        com.obvivio.jdbc.db2.drda.DrdaConnection h = ((DrdaProtocolBase) p).connection;

        // initialize
        if (!(p instanceof DrdaLocatorSource))
        {
            // Any argument that is not a locator source must be a DrdaRequest2, or the cast
            // throws.
            DrdaRequest2 t = (DrdaRequest2) p;
            resultSet = h.instanceCache.acquire(
                    DrdaLocatorSource.class, t);
        }
        else
            resultSet = (DrdaLocatorSource) p;

        closed = false;
        executed = false;
        driver = h;
        columns = null;
    }

    /**
     * passivate, onRestore and setCacheable do no work here.
     */
    public void passivate(IUtilCacheableArgs p)
    {
    }

    public void onRestore(IUtilCacheableArgs p)
    {
    }

    public void setCacheable(boolean b)
    {
    }
}
