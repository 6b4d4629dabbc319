/*
 * Reads system parameters from the idi_param_config table by param_key and caches each value as a
 * string in the "param" region of CacheManager. A missing parameter is cached as the marker
 * "<null>", so later lookups return null or the caller's default without querying again. Typed
 * getters parse the cached string, and the timeout and count getters wrap getInt with fixed
 * defaults.
 */
package kd.data.idi.engine;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <pre>
 * 系统参数
 * </pre>
 *
 */
public class ParamFactory {

    /**
     * Returns null for a missing parameter. Otherwise it returns the stored value's toString,
     * which is also what later calls read back from the cache.
     */
    public static String getString(String key) {
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return null;
            }
            return cacheParamVal;
        }

        Object paramVal = innerGet(key);

        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return null;
        } else {
            String valStr = paramVal.toString();
            CacheManager.put("param", key, valStr);
            return valStr;
        }

    }

    /**
     * If several rows share the key, the loop keeps the last row's value. The DataSet is closed by
     * try-with-resources even if iteration throws.
     */
    private static Object innerGet(String key) {
        QFilter filter = new QFilter("param_key", "=", key);
        Object paramValue = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("innerGet", "idi_param_config",
            "param_key,param_val", new QFilter[]{filter}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    paramValue = row.get("param_val");
                }
            }
        }

        return paramValue;
    }

    /**
     * Only the exact string "true" counts as true, so "TRUE" or "1" return false rather than the
     * default. The default applies only when the parameter is absent.
     */
    public static boolean getBoolean(String key, boolean defaultVal) {
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return defaultVal;
            }
            return "true".equals(cacheParamVal);
        }

        Object paramVal = innerGet(key);

        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        } else {
            CacheManager.put("param", key, paramVal.toString());
            return "true".equals(paramVal);
        }

    }

    /**
     * A stored value that is not an integer makes Integer.parseInt throw NumberFormatException.
     * Because the string is cached before parsing, the same exception recurs on later calls.
     */
    public static int getInt(String key, int defaultVal) {
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return defaultVal;
            }
            return Integer.parseInt(cacheParamVal);
        }

        Object paramVal = innerGet(key);

        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        } else {
            CacheManager.put("param", key, paramVal.toString());
            return Integer.parseInt(paramVal.toString());
        }
    }
    public static int getTimeOut() {
        return getInt("timeout", 5000);
    }
    public static int getReadTimeOut() {
        // 默认180秒
        return getInt("readtimeout", 180000);
    }
    /**
     * Unlike the getters, this queries the table directly, without the cache, and returns the
     * whole row including param_desc.
     */
    public static DynamicObject getParam(String key) {
        QFilter filter = new QFilter("param_key", "=", key);
        return QueryServiceHelper.queryOne("idi_param_config", "param_key,param_desc,param_val", new QFilter[]{filter});
    }

    public static int getNumbAll() {
        return getInt("numb_all", 500);
    }

    public static int getNumbClassification() {
        return getInt("numb_classification", 50);
    }
}
