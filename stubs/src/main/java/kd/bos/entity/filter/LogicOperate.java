// Stand-in for the host platform: how two filters are joined.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND, OR
}
