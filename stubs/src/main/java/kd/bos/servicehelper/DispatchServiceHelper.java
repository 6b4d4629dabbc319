// Stand-in for the host platform: calls micro-services in-process by reflection, and external
// (ISC) APIs by HTTP POST to the URL set in the system property isc.api.<number>.
package kd.bos.servicehelper;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Calls method of the service class kd.<cloud>.<app>.mservice.<service>Impl. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke("kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl", methodName, params);
    }

    /** Calls method of the service class <factoryPrefix>.<service>Impl. */
    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName,
                                       Object... params) {
        // The appId is ignored in this stub, which builds the class name from the prefix alone;
        // the platform uses the appId to route the call to that app's service.
        return invoke(factoryPrefix + "." + serviceName + "Impl", methodName, params);
    }

    /** POSTs the params as JSON to the URL configured for the API number and returns the reply text. */
    public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params) {
        String url = System.getProperty("isc.api." + apiNumber);
        if (url == null || url.isBlank()) {
            throw new KDBizException("External API \"" + apiNumber + "\" of app \"" + appId
                    + "\" is not configured (system property isc.api." + apiNumber + ").");
        }
        int timeout = 60_000;
        Object paramMap = params == null ? null : params.get("paramMap");
        if (paramMap instanceof Map && ((Map<?, ?>) paramMap).get("timeout") instanceof Number) {
            timeout = ((Number) ((Map<?, ?>) paramMap).get("timeout")).intValue();
        }
        try {
            return HttpClientUtils.postAppJson(url, new HashMap<>(), params, timeout, timeout);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("isc.invoke", "External API %s failed: %s"), apiNumber, e.getMessage());
        }
    }

    private static Object invoke(String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Object service = SERVICES.get(className);
        if (service == null) {
            SERVICES.putIfAbsent(className, create(className));
            service = SERVICES.get(className);
        }
        Method method = findMethod(service.getClass(), methodName, args);
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("service.invoke", "%s.%s failed"), className, methodName);
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("service.invoke", "%s.%s is not accessible"), className, methodName);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e, new ErrorCode("service.notfound", "Service %s not found."), className);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("service.create", "Service %s cannot be created."), className);
        }
    }

    /** The public method of that name whose parameters accept the arguments; the most specific one wins. */
    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        Method best = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || !accepts(m.getParameterTypes(), args)) {
                continue;
            }
            if (best == null || moreSpecific(m.getParameterTypes(), best.getParameterTypes())) {
                best = m;
            }
        }
        if (best == null) {
            throw new KDBizException(new IllegalArgumentException(name),
                    new ErrorCode("service.method", "Service %s has no method %s for %s argument(s)."),
                    cls.getName(), name, args.length);
        }
        return best;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = wrap(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean moreSpecific(Class<?>[] a, Class<?>[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!wrap(b[i]).isAssignableFrom(wrap(a[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        return MethodType.methodType(type).wrap().returnType();
    }
}
