/*
 * Runs a batch of courier lookups in parallel and collects one DynamicObject per lookup. query
 * builds one API adapter and one URL parameter, then wraps each CourierParam in a CourierQueryTask
 * and submits it through IDITaskManager. Each task installs the caller's contexts on its worker
 * thread, calls the API and parses the reply. query then waits on each future in turn, and turns
 * any failure or timeout into an error record.
 */
package kd.data.idi.engine.courier.service;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.IDITaskManager;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 快递查询实现类
 *
 */
public class CourierServiceImpl implements ICourierService {

    /**
     * Returns null, not an empty list, when params is null or empty. Results come out in reverse
     * input order, because futures are pushed onto the front of the deque and popped from the
     * front. Lookups that parse to null add nothing, so the list can be shorter than params.
     */
    @Override
    public List<DynamicObject> query(List<CourierParam> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        int size = params.size();
        List<DynamicObject> result = new ArrayList<>(size);
        // Both contexts are captured here on the calling thread, so that each task can install
        // them on the worker thread that runs it.
        RequestContext context = RequestContext.get();
        SchemaContext sc = SchemaContext.get();

        IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment = new CourierLogisticsApiAbutmentImpl();
        UrlParam urlParam = courierLogisticsApiAbutment.getUrlParam("KDGJ", null);
        SchemaExecutorLogger.info("param for execute query :" + params);
        long beginTime = System.currentTimeMillis();
        Deque<Future<DynamicObject>> futureList = new LinkedBlockingDeque<>(params.size());
        // Maps each future back to its CourierParam, so that a failed lookup still yields an error
        // record naming its input.
        Map<Future<DynamicObject>, CourierParam> futureMap = new HashMap<>(params.size());

        for (CourierParam param : params) {
            CourierQueryTask courierTask =
                new CourierQueryTask(param, urlParam, context, courierLogisticsApiAbutment,sc);
            Future<DynamicObject> future = IDITaskManager.submitCourier(courierTask, context);
            futureList.push(future);
            futureMap.put(future, param);
        }
        Future<DynamicObject> checkFuture;
        while (!futureList.isEmpty() && (checkFuture = futureList.pop()) != null) {
            try {
                // The 30-second limit counts from when this get starts. All tasks were submitted
                // first, so later futures may already be done.
                DynamicObject data = checkFuture.get(30, TimeUnit.SECONDS);
                if (data != null) {
                    result.add(data);
                }
            } catch (Exception e) {
                // Cancelling with interruption stops a timed-out lookup from running on.
                checkFuture.cancel(true);
                SchemaExecutorLogger.error(e);
                CourierParam param = futureMap.get(checkFuture);
                DynamicObject error = null;
                String errorMessage = e.getMessage();
                // Keeps only the first 255 characters, so a 300-character message keeps characters
                // 0 to 254; a null message stays null.
                errorMessage = errorMessage != null && errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage;
                error = CourierLogisticParser.createError(errorMessage, param);
                result.add(error);
            }
        }
        SchemaExecutorLogger.info("cost time:" + (System.currentTimeMillis() - beginTime));
        return result;
    }

    /**
     * Runs one lookup on a worker thread; every task in a batch shares the same adapter and URL
     * parameter.
     */
    protected static class CourierQueryTask implements Callable<DynamicObject> {

        private CourierParam param;
        private UrlParam urlParam;
        private RequestContext taskContext;
        private IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment;
        private SchemaContext schemaContext;
        public CourierQueryTask(CourierParam param, UrlParam urlParam, RequestContext taskContext,
            IExternalApiAbutment<CourierParam, DynamicObject> courierLogisticsApiAbutment,SchemaContext schemaContext) {
            this.param = param;
            this.urlParam = urlParam;
            this.taskContext = taskContext;
            this.courierLogisticsApiAbutment = courierLogisticsApiAbutment;
            this.schemaContext = schemaContext;
        }

        @Override
        public DynamicObject call() throws Exception {
            // Set before the try and removed in finally, so the worker thread drops the schema
            // context whether the call succeeds or throws.
            SchemaContext.create(schemaContext);
            DynamicObject result = null;
            try {
                RequestContext.copyAndSet(taskContext);
                final String content = courierLogisticsApiAbutment.apiAction(urlParam, param);
                result = courierLogisticsApiAbutment.parseResult(content, param);
            } catch (Exception e) {
                // Rethrowing makes the future fail, and query then turns that failure into an
                // error record.
                SchemaExecutorLogger.error(e);
                throw e;
            } finally {
                SchemaContext.remove();
            }
            return result;
        }

    }
}
