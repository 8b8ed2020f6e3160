/*
 * Implements ILog by comparing each record level with a changeable threshold and handing records
 * that pass, named after the logger, to one handler.
 */
package mirevel.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 把不低于其级别的日志交给 handler; 只有带参数时才用 String.format 格式化
 */
public class TdLogger implements ILog {

	private final String name;

	/**
	 * Not final, because setLogLevel replaces it using Loggers.toLevel names.
	 */
	private Level level;

	private final Handler handler;

	public TdLogger(String name, Level level, Handler handler) {
		this.name = name;
		this.level = level;
		this.handler = handler;
	}

	public void setLogLevel(String level) {
		this.level = Loggers.toLevel(level);
	}

	@Override
	public void info(String fmt, Object... args) {
		log(Level.INFO, null, fmt, args);
	}

	@Override
	public void debug(String fmt, Object... args) {
		log(Level.FINE, null, fmt, args);
	}

	@Override
	public void error(String fmt, Object... args) {
		log(Level.SEVERE, null, fmt, args);
	}

	@Override
	public void error(Throwable e, String fmt, Object... args) {
		log(Level.SEVERE, e, fmt, args);
	}

	private void log(Level recordLevel, Throwable e, String fmt, Object[] args) {
		// Compares java.util.logging int values: with threshold INFO (800), debug at FINE (500) is
		// dropped while error at SEVERE (1000) passes.
		if (recordLevel.intValue() < level.intValue()) {
			return;
		}
		// Without args, fmt is used as is, so a lone % is printed as written; with args, a pattern
		// that does not fit them throws from String.format.
		LogRecord record = new LogRecord(recordLevel, args == null || args.length == 0 ? fmt : String.format(fmt, args));
		record.setLoggerName(name);
		record.setThrown(e);
		handler.publish(record);
	}
}
