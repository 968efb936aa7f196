package com.obvivio.db2util;

/**
 * Arguments handed to the cache's creators and to the IUtilCacheable hooks (for example the
 * request an object is acquired for).
 */
public interface IUtilCacheableArgs
{
}
