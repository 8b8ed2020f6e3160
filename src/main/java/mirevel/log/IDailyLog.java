/*
 * A log that can also create per-message loggers; LogFactory's DailyLog implements it.
 */
package mirevel.log;

public interface IDailyLog {

	TdLogger createMsgLogger(String name, String level);
}
