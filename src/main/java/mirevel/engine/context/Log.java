/*
 * Logs through the ILog in the current context: one seeded in the top frame wins, otherwise the
 * DynObject chain supplies it, such as the console logger ServerImpl registers.
 */
package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * 写到当前上下文的 ILog
 */
public class Log {

	public static void seed(ILog log) {
		Context.seed(ILog.class, log);
	}

	public static void info(String fmt, Object... args) {
		Context.getInstance(ILog.class).info(fmt, args);
	}

	public static void error(String fmt, Object... args) {
		Context.getInstance(ILog.class).error(fmt, args);
	}

	public static void error(Throwable e, String fmt, Object... args) {
		Context.getInstance(ILog.class).error(e, fmt, args);
	}
}
