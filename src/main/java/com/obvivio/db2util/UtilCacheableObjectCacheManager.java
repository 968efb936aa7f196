package com.obvivio.db2util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Pool of reusable objects keyed by class. acquire hands out a pooled instance (activated with
 * the caller's arguments) or has the registered creator build one; release puts it back
 * (passivated), up to a fixed number per class, and destroys the rest.
 */
public class UtilCacheableObjectCacheManager
{
    // instances kept per class
    private static final int MAX_POOLED = 16;

    private final Map<Class<?>, UtilInstanceCreator<?>> creators =
            new HashMap<Class<?>, UtilInstanceCreator<?>>();

    private final Map<Class<?>, ArrayDeque<Object>> pools = new HashMap<Class<?>, ArrayDeque<Object>>();

    public UtilCacheableObjectCacheManager()
    {
    }

    public synchronized <T> void registerCreator(Class<T> type, UtilInstanceCreator<T> creator)
    {
        creators.put(type, creator);
    }

    /**
     * A pooled instance of type, or a new one from its creator. The result is null when no
     * creator is registered or the creator returns null.
     */
    public <T> T acquire(Class<T> type, IUtilCacheableArgs args)
    {
        Object pooled;
        UtilInstanceCreator<?> creator;
        synchronized (this)
        {
            ArrayDeque<Object> pool = pools.get(type);
            pooled = pool == null ? null : pool.poll();
            creator = creators.get(type);
        }
        if (pooled != null)
        {
            if (pooled instanceof IUtilCacheable)
                ((IUtilCacheable) pooled).activate(args);
            return type.cast(pooled);
        }
        if (creator == null)
            return null;
        T created = type.cast(creator.createInstance(args));
        if (created instanceof IUtilCacheable)
            ((IUtilCacheable) created).setCacheable(true);
        return created;
    }

    /**
     * Passivates obj and gives it back to the pool of its class. An object of a class without a
     * creator, or one that would overfill the pool, is destroyed instead.
     */
    public void release(Object obj)
    {
        if (obj == null)
            return;
        if (obj instanceof IUtilCacheable)
            ((IUtilCacheable) obj).passivate(null);
        boolean kept = false;
        synchronized (this)
        {
            Class<?> type = poolClass(obj.getClass());
            if (type != null)
            {
                ArrayDeque<Object> pool = pools.get(type);
                if (pool == null)
                {
                    pool = new ArrayDeque<Object>();
                    pools.put(type, pool);
                }
                // released twice: it is already waiting in the pool
                if (pool.contains(obj))
                    return;
                kept = pool.size() < MAX_POOLED;
                if (kept)
                    pool.push(obj);
            }
        }
        if (!kept && obj instanceof IUtilCacheable)
            ((IUtilCacheable) obj).destroy(null);
    }

    // the registered class obj belongs to (its own class or the nearest registered superclass),
    // or null
    private Class<?> poolClass(Class<?> c)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            if (creators.containsKey(k))
                return k;
        }
        return null;
    }
}
