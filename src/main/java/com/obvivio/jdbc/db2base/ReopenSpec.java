package com.obvivio.jdbc.db2base;

/**
 * The state a result source needs to resume a cursor after it was reopened: how many rows it had
 * already delivered and whether the cursor is held over commit. Made by
 * AbstractCachedResult.getReopenSpec.
 */
public class ReopenSpec
{
    // rows already taken from the source before it was reopened
    public final int rowsDelivered;

    public final boolean holdCursor;

    public ReopenSpec(int rowsDelivered, boolean holdCursor)
    {
        this.rowsDelivered = rowsDelivered;
        this.holdCursor = holdCursor;
    }
}
