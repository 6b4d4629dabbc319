// Stand-in for the host platform: a page of Qing analysis data.
package kd.bos.entity.qing;

public class QingData {
}
