package kd.data.idi.dataconverter;

/**
 * 数据转换接口
 * @param <S> 原始数据对象
 * @param <T> 转换后结果对象
 * @param <R> 规则或配置对象
 */
public interface IIDIDataConverter<S,T,R> {
    /**
     * 数据转换方法
     */
    public T convertObject(S data,R obj);
}
