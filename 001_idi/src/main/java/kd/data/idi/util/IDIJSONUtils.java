package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON helpers used for configs, results and caches. Output is plain JSON without "$ref"
 * references, since front ends read it as it is and an object may appear in several places
 * (a decision inside its schema and inside its result); null values are left out.
 */
public class IDIJSONUtils {

    private IDIJSONUtils() {
        // do nothing
    }

    public static String toJsonString(Object obj) {
        // With detection off, a shared object is written in full at each place. An object graph
        // that holds a real cycle would recurse without end.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Returns null for null or blank input.
     */
    public static <T> T cast(String json, Class<T> clazz) {
        // Whitespace-only input counts as blank.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * Returns an empty list for null or blank input.
     */
    public static <T> List<T> jsonCastToList(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<T> list = JSON.parseArray(json, clazz);
        // parseArray can return null, for example for the text "null". An empty list is returned
        // instead.
        return list == null ? new ArrayList<>() : list;
    }
}
