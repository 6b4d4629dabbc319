/*
 * Imports decision schemes from an uploaded text file held in the temp file cache. The file is
 * read as UTF-8 lines, and a new global id is generated for each line to serve as the primary
 * keys. Each line is then fed, in order, to the matching export/import item.
 */
package kd.data.idi.export.schema;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.export.DynamicExImport;

import org.apache.commons.io.IOUtils;

public class SchemaImportParser extends SchemaExImportProcessor {

    public static SchemaImportParser create(String url) {
        List<String> dataList = parseTemplateFile(url);
        // One id per line, so the key count equals the line count, blank lines included.
        long[] ids = DB.genGlobalLongIds(dataList.size());
        Object[] primaryKeyValues = new Object[dataList.size()];
        for (int i = 0; i < ids.length; i++) {
            primaryKeyValues[i] = ids[i];
        }
        return new SchemaImportParser(dataList, primaryKeyValues);
    }


    public SchemaImportParser(List<String> dataList, Object[] primaryKeyValues) {
        super(primaryKeyValues);
        //按行把文件内容导入对应的导入导出项
        for (int i = 0; i < exImportList.size(); i++) {
            // Lines beyond the number of items are ignored, and items beyond the number of lines
            // receive no data.
            if (dataList.size() > i) {
                DynamicExImport item = exImportList.get(i);
                item.importString(dataList.get(i));
            }
        }
    }


    public static List<String> parseTemplateFile(String url) {
        InputStream in = null;
        try {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            in = tempFileCache.getInputStream(url);
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
                SchemaExecutorLogger.error("parseTemplateFile error", e);
                // Any read failure is logged and reported as a localised error asking for the file
                // to be chosen again. The finally block closes the stream, and
                // IOUtils.closeQuietly also tolerates a stream that was never opened.
                throw new KDBizException(ResManager.loadKDString("解析文件发生错误，请重新选择。", "SchemaImportParser_0", "data-idi-core",
                        new Object[0]));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
