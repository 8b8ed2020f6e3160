/*
 * Holds the shared one-line formatter and the level-name parsing; consoleLogger builds a TdLogger
 * whose ConsoleHandler writes to System.err.
 */
package mirevel.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Loggers {

	/** 一条日志一行: 时间 级别 [日志名] 内容, 有异常时跟着堆栈 */
	static final Formatter LINE = new Formatter() {
		@Override
		public String format(LogRecord record) {
			StringWriter out = new StringWriter();
			// The record's millis feed both %1$tF and %1$tT, giving the date and time before the
			// level, the bracketed logger name and the message.
			out.write(String.format("%1$tF %1$tT %2$s [%3$s] %4$s%n", record.getMillis(), record.getLevel(),
					record.getLoggerName(), record.getMessage()));
			if (record.getThrown() != null) {
				record.getThrown().printStackTrace(new PrintWriter(out));
			}
			return out.toString();
		}
	};

	public static Level toLevel(String level) {
		// Names are trimmed and upper-cased: DEBUG gives FINE, WARN gives WARNING, ERROR gives
		// SEVERE; anything else goes to Level.parse, so info gives INFO and an unknown name throws
		// IllegalArgumentException.
		switch (level.trim().toUpperCase()) {
		case "DEBUG":
			return Level.FINE;
		case "WARN":
			return Level.WARNING;
		case "ERROR":
			return Level.SEVERE;
		default:
			return Level.parse(level.trim().toUpperCase());
		}
	}

	public static ILog consoleLogger(String name, String level) {
		ConsoleHandler handler = new ConsoleHandler();
		// The handler lets all levels through, leaving the filtering to the TdLogger threshold.
		handler.setLevel(Level.ALL);
		handler.setFormatter(LINE);
		return new TdLogger(name, toLevel(level), handler);
	}
}
