package com.obvivio.db2util;

/**
 * An object that UtilCacheableObjectCacheManager keeps for reuse. The cache calls these hooks as
 * the object moves in and out of the pool.
 */
public interface IUtilCacheable
{
    /** Called when the cache hands out a pooled instance again, with the caller's arguments. */
    void activate(IUtilCacheableArgs args);

    /** Called when the instance is given back to the cache. */
    void passivate(IUtilCacheableArgs args);

    /** Called when the cache drops the instance instead of keeping it. */
    void destroy(IUtilCacheableArgs args);

    /** Tells the instance whether it belongs to a cache. */
    void setCacheable(boolean cacheable);
}
