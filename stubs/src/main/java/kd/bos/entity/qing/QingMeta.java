// Stand-in for the host platform: the columns of Qing analysis data.
package kd.bos.entity.qing;

public class QingMeta {
}
