package com.obvivio.jdbc.db2;

import com.obvivio.db2util.IUtilCacheableArgs;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2base.ResultHolder;

import java.sql.SQLException;

/**
 * The results of one statement: the holder its DB2CachedResults are bound to. It hands out the
 * result for the statement's request and keeps a result that was given back for reuse. It is
 * also the key the driver's instance cache builds a DB2CachedResult from.
 */
public class StatementCache extends ResultHolder implements IUtilCacheableArgs
{
    public DrdaConnection driver;

    // the request whose cursor the results read
    public DrdaRequest2 request;

    // the result handed out last
    public DB2CachedResult lastResult;

    // every result of the current execution when it returned more than one
    public DB2CachedResult[] resultSets;

    // a result given back by recycle, reused by the next getCachedResult
    private DB2CachedResult spare;

    public StatementCache(DB2ImplConnection connection, DrdaConnection driver, DrdaRequest2 request)
    {
        super(connection);
        this.driver = driver;
        this.request = request;
    }

    /**
     * A result bound to this holder, reading the cursor of request: the recycled one when there
     * is one, else a new one.
     */
    public DB2CachedResult getCachedResult() throws SQLException
    {
        DB2CachedResult r = spare;
        spare = null;

        if (r == null)
            r = new DB2CachedResult(request, driver);
        else
            r.activate(request);

        r.bind(this);
        lastResult = r;
        return r;
    }

    /** Takes back a result of this holder; it is detached and kept for reuse. */
    public void recycle(DB2CachedResult r)
    {
        r.reset();
        spare = r;
    }
}
