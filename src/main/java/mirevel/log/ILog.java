/*
 * Logging contract; in TdLogger, fmt is a String.format pattern applied only when args are given.
 */
package mirevel.log;

public interface ILog {

	void info(String fmt, Object... args);

	void debug(String fmt, Object... args);

	void error(String fmt, Object... args);

	void error(Throwable e, String fmt, Object... args);
}
