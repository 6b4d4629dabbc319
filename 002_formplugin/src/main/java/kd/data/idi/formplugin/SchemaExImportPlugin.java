/*
 * Imports decision schemas from an uploaded file and exports selected schemas to a downloadable
 * file, each behind a permission check on the schema entity. Toolbar uploads reach upload, which
 * parses and saves the first file, and afterUpload then refreshes the list. The schemaexport
 * operation builds the export content in beforeDoOperation and stores it as a temporary file. It
 * then records permission details for that file id in a shared distributed cache and starts the
 * download.
 */
package kd.data.idi.formplugin;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.idi.export.schema.SchemaExportBuilder;
import kd.data.idi.export.schema.SchemaImportParser;

/**
 * 方案导出导入插件类。
 */
public class SchemaExImportPlugin extends AbstractListPlugin implements UploadListener {
    /**
     * Shared by every instance of the plugin; holds the permission record for each exported temp
     * file.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    private static final Log logger = LogFactory.getLog(SchemaExImportPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Without the import permission the upload is cancelled and nothing is parsed.
        if (!checkPermission("3N/DXHVZMCPJ")) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("无“决策方案”的“引入数据”权限，请联系管理员。", "SchemaExImportPlugin_0", "data-idi-core", new Object[0]));
            return;
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is imported.
        String url = (String) urls[0];
        // The parser reads the file at the URL and saves the schemas; its OperationResult decides
        // whether a success toast or the detailed result is shown.
        OperationResult save = SchemaImportParser.create(url).executeSave();
        if (save.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("引入数据成功。", "SchemaExImportPlugin_1", "data-idi-core", new Object[0]));
        } else {
            this.getView().showOperationResult(save);
        }
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        BillList billlist = this.getControl("billlistap");
        // Refreshes the grid so newly imported schemas appear.
        billlist.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Other operations pass through untouched.
        if ("schemaexport".equals(operate.getOperateKey())) {
            if (!checkPermission("3N/DZ+1EYTQB")) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager
                        .loadKDString("无“决策方案”的“引出数据”权限，请联系管理员。", "SchemaExImportPlugin_2", "data-idi-core", new Object[0]));
                return;
            }
            try {
                // Exports the primary keys of the rows selected in the list.
                Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
                String url = exportSysDynamicObjectFile(primaryKeyValues);
                this.getView().download(url);
            } catch (Exception ex) {
                logger.info("schema export error", ex);
                this.getView().showTipNotification(ex.getMessage());
                args.setCancel(true);
            }
        }
    }


    private Boolean checkPermission(String perItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The permission service takes the application's primary key, so the form's app id is
        // first resolved through the metadata cache.
        String appPk = AppMetadataCache.getAppInfo(appId).getId();
        return PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), appPk, "idi_schema", perItemId);
    }

    /**
     * 导出系统内置动态表。
     *
     * @param primaryKeyValues the primary key values
     * @return 临时文件下载地址
     */
    public String exportSysDynamicObjectFile(Object[] primaryKeyValues) {
        SchemaExportBuilder exportBuilder = new SchemaExportBuilder(primaryKeyValues);
        // The built content is encoded as UTF-8 and saved to the temp file cache under the
        // builder's file name, which returns a full download URL.
        String url = CacheFactory.getCommonCacheFactory()
                .getTempFileCache()
                .saveAsFullUrl(exportBuilder.getExportFileName(), exportBuilder.build().getBytes(StandardCharsets.UTF_8), 60);
        // The temp file's id is read back from the URL's id parameter and used as the key for the
        // cache entry.
        String tempFileId = UrlUtil.getParam(url, "id");
        // 记录权限校验信息
        Map<String, Object> refEntityMap = new HashMap<>(3);
        refEntityMap.put("appId", "idi");
        refEntityMap.put("entityNum", "idi_schema");
        refEntityMap.put("permissionItemId", "3N/DZ+1EYTQB");
        // Records app, entity and export permission item under the file id, with an expiry
        // argument of 7200 compared with the 60 given to the temp file.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
        return url;
    }

}
