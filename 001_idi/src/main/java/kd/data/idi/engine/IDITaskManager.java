/*
 * Thin wrappers that hand work to ThreadService under three IDI task types. AI tasks are submitted
 * without a request context. Courier tasks, which fetch bill data, return a Future and carry the
 * given RequestContext. Decision tasks run with no Future and also carry the RequestContext.
 */
package kd.data.idi.engine;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

/**
 * 向基建定义的几个执行线程池提交任务
 *
 */
public class IDITaskManager {

    /**
     * 提交AI任务
     */
    public static <T> Future<T> submitAI(Callable<T> task) {
        return ThreadService.submit(task, TaskType.IDI_AI_TASK);
    }

    /**
     * 获取单据数据的task，同时传递RequestContext
     *
     */
    public static <T> Future<T> submitCourier(Callable<T> task, RequestContext requestContext) {
        return ThreadService.submit(task, TaskType.IDI_COURIER_TASK, requestContext);
    }

    /**
     * 执行决策的task，同时传递RequestContext
     *
     */
    public static void executeDecision(Runnable task, RequestContext requestContext) {
        ThreadService.execute(task, TaskType.IDI_DECISION_TASK, requestContext);
    }
}
