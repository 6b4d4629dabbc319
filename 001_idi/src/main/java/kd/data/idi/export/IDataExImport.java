/*
 * Defines how one entity's data is exported as a key-prefixed Base64 string and imported back.
 * exportToString writes getKey followed by the serialized loadData output. importString checks and
 * strips that prefix, hands the rest to parseImport (which in DynamicExImport calls deSerialize),
 * and turns failures into business exceptions.
 */
package kd.data.idi.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 导出引入接口
 */
public interface IDataExImport {

    /**
     * 需要导入导出的元数据的标识key
     *
     * @return 元数据标识key
     */
    String getKey();

    /**
     * 导入的错误提示，默认key，可不重写返回提示文件名+单据名称
     *
     * @return 提示
     */
    default String getTip() {
        return this.getKey();
    }

    /**
     * 加载当前元数据的数据
     *
     * @return DynamicObjects
     */
    Object loadData();

    /**
     * 将加载的数据序列化并加上标识key
     *
     * @return 带标识key的序列化字符串
     */
    default String exportToString() {
        // With no data the output is the key alone, which importString accepts and passes on as an
        // empty string.
        Object obj = loadData();
        if (obj != null)
            return this.getKey() + SerializationUtils.serializeToBase64(obj);
        return this.getKey();
    }

    /**
     * 校验指定的字符串并保存
     *
     * @param dynBase64 解析成字符串
     */
    default void importString(String dynBase64) {
        // The key is a plain prefix: for key k and input kABC, parseImport receives ABC. Input
        // that does not start with the key is rejected.
        if (dynBase64.startsWith(this.getKey())) {
            try {
                parseImport(dynBase64.substring(this.getKey().length()));
            } catch (KDBizException ex) {
                throw ex;
            } catch (KDException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception ex) {
                String error = ResManager.loadKDString("解析导入文件发生错误:", "IDataExImport_1", "data-idi-core");
                SchemaExecutorLogger.error(error + getTip(), ex);
                throw new KDBizException(ResManager.loadKDString("无法解析引入的文件，请检查文件内容是否被修改过。",
                        "IDataExImport_0", "data-idi-core"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("无法解析引入的文件，请检查文件内容是否被修改过。",
                    "IDataExImport_0", "data-idi-core"));
        }

    }

    /**
     * 根据解析Base64的方式校验指定的字符串并保存
     *
     * @param dynBase64 解析字符串,通过{@code deSerialize}的方式将字符串解析成对象
     */
    void parseImport(String dynBase64);

    /**
     * 反序列化
     *
     * @param dynBase64 序列化Base64,字符串
     * @return 加载的数据对象
     */
    default <T> T deSerialize(String dynBase64) {
        // The result type is set by the caller's target type, so a payload of another type fails
        // with a cast error where the caller assigns it, and importString's generic handler
        // catches that error.
        return SerializationUtils.deSerializeFromBase64(dynBase64);
    }

    /**
     * 保存操作后的处理动作
     *
     * @param success 是否保存成功
     * @param source  保存之后的数据
     */
    default void afterExecuteSave(boolean success, DynamicObject source) {
    }
}
