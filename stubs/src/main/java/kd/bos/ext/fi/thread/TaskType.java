// Stand-in for the host platform: the kinds of pooled tasks; each kind has its own thread pool.
package kd.bos.ext.fi.thread;

public enum TaskType {
    IDI_AI_TASK,
    IDI_COURIER_TASK,
    IDI_DECISION_TASK
}
