/*
 * Static logging front end for the engine. Info messages are written only while the debug flag set
 * in SchemaExecutor.buildContextCore is on, and they carry the current parallel run's trace id
 * when there is one. Error messages are always logged, without the trace id.
 */
package kd.data.idi.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;

/**
 * 运行logger
 */
public class SchemaExecutorLogger {

	/**
	 * Shared by every thread, so whichever context was built last decides whether info messages
	 * appear.
	 */
	protected static boolean isDebug = false;
	
	private static Log logger = LogFactory.getLog(SchemaExecutorLogger.class);

	//---------------追加traceID--------------
	private static final String traceMsg = "----traceId=%s----";

	/**
	 * Formats with String.format only when arguments are given, so a message containing a literal
	 * percent sign and no arguments is logged as is. A newline is put in front of each entry.
	 */
	public static void info(String s, Object... param) {
		if(isDebug) {
			String newMesg = appendTraceId(s);
			if (param != null && param.length > 0) {
				logger.info(String.format("\n" + newMesg, param));
			} else {
				logger.info("\n" + newMesg);
			}
		}
	}

	/**
	 * Returns null unless the context from SchemaContext.get() on this thread is a
	 * SchemaParallelContext, so sequential runs log without a trace id.
	 */
	public static String getTraceId() {
		String traceId = null;
		//本次线程或者流程线程
		SchemaContext sc = SchemaContext.get();
		if(sc instanceof SchemaParallelContext){
			traceId = ((SchemaParallelContext)sc).getTraceId();
		}
		return traceId;
	}

	private static String appendTraceId(String s) {
		String traceId = getTraceId();
		return StringUtils.isEmpty(traceId) ? s :
				s + String.format(traceMsg,traceId);
	}

	public static void error(String message){
		logger.error(message);
	}

	public static void error(Throwable ex) {
		logger.error(ex.getMessage(), ex);
	}

	public static void error(String message, Throwable ex) {
		logger.error(message, ex);
	}

	public static void error(String message, Object... other) {
		logger.error(message, other);
	}
}
