// Stand-in for the host platform: provides data and metadata to a Qing analysis dashboard.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingData getData(String paramString, int paramInt1, int paramInt2);

    QingMeta getMeta(String paramString);
}
