/*
 * Stores short-lived strings in an application cache and hands out a local memory cache for check
 * data. Every key is prefixed with the current account id, so tenants that share the cache never
 * read each other's entries. put, get and del all build their keys through makeCacheKey, so a
 * value is found only under the same schema id and data key pair it was stored with.
 */
package kd.data.idi.engine;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;

/**
 * 校验规则引擎的cache
 */
public class CacheManager {

    /**
     * 本地内存缓存的名称
     */
    private static final String IDI_CHECK = "IDI_CHECK";

    /**
     * 获取LocalCache对象
     */
    private static IAppCache getLocalCache() {
        return AppCache.get("kd.data.idi.engine.CacheManager");
    }

    /**
     * 缓存是多租户的，所以需要每个租户每个 不同Key来存储
     *
     * @param key 缓存类型
     * @param val 类型下的唯一标识
     */
    public static String makeCacheKey(final String key, final String val) {
        final String acctId = CacheKeyUtil.getAcctId();
        // For account A, key s1 and value d1, the result is "A.data-idi.s1.d1".
        return acctId + ".data-idi." + key + "."+ val;
    }

    /**
     * 将数据放到缓存中
     */
    public static void put(final String schemaId, final String dataKey, final String strData) {
        // This short form of put uses a fixed timeout of 300, in the same unit as the timeOut
        // argument of the other put.
        getLocalCache().put(makeCacheKey(schemaId, dataKey), strData, 60 * 5);
    }

    /**
     * 从缓存中获取数据
     */
    public static String get(final String schemaId, final String dataKey) {
        return getLocalCache().get(makeCacheKey(schemaId, dataKey), String.class);
    }

    /**
     * 从缓存中删除数据
     */
    public static void del(final String schemaId, final String dataKey) {
        getLocalCache().remove(makeCacheKey(schemaId, dataKey));
    }

    /**
     * 保存数据到缓存
     *
     * @param timeOut 过期时间
     */
    public static void put(final String schemaId, final String dataKey, final String strData, int timeOut) {
        getLocalCache().put(makeCacheKey(schemaId, dataKey), strData, timeOut);
    }

    public static LocalMemoryCache getLocalMemoryCache(){
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1200);
        info.setMaxMemSize(10000);
        LocalMemoryCache localMemoryCache = CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), IDI_CHECK, info);
        return localMemoryCache;
    }
}
